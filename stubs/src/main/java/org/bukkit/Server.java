// Stand-in for the Bukkit server API.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * This is a concrete class here, where Bukkit's Server is an interface implemented by the server
 * software.
 */
public class Server {
  private final SimpleCommandMap commandMap = new SimpleCommandMap();
  private final SimplePluginManager pluginManager = new SimplePluginManager(commandMap);
  private final ServicesManager servicesManager = new ServicesManager();

  public SimplePluginManager getPluginManager() {
    return pluginManager;
  }

  public ServicesManager getServicesManager() {
    return servicesManager;
  }

  public boolean dispatchCommand(CommandSender sender, String commandLine) {
    return commandMap.dispatch(sender, commandLine);
  }

  /** Loads the plug-in jars in plugins/, then runs each console line as a command until input ends. */
  public static void main(String[] args) throws Exception {
    System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
    Logger logger = Logger.getLogger("Server");
    Server server = new Server();
    Bukkit.setServer(server);
    File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
    for (File jar : jars == null ? new File[0] : jars) {
      try {
        URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, Server.class.getClassLoader());
        PluginDescriptionFile description;
        try (InputStream stream = loader.findResource("plugin.yml").openStream()) {
          description = new PluginDescriptionFile(stream);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File("plugins", description.getName()));
        plugin.onLoad();
        // Each jar is enabled right after its own onLoad, where Bukkit runs onLoad for every
        // plug-in before enabling any.
        plugin.onEnable();
        logger.info("Enabled " + description.getName());
      } catch (Exception e) {
        logger.severe("Could not load " + jar + ": " + e);
      }
    }
    CommandSender console = System.out::println;
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = input.readLine()) != null; ) {
      if (!line.isBlank() && !server.dispatchCommand(console, line.trim())) {
        console.sendMessage("Unknown command: " + line.trim());
      }
    }
  }
}

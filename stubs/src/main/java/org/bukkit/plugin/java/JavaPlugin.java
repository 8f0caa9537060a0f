// Stand-in for the Bukkit server API.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
  private Server server;
  private PluginDescriptionFile description;
  private File dataFolder;

  /** How the server hands a plug-in what it runs with, before onLoad. */
  public void init(Server server, PluginDescriptionFile description, File dataFolder) {
    this.server = server;
    this.description = description;
    this.dataFolder = dataFolder;
  }

  @Override
  public String getName() {
    return description.getName();
  }

  public Logger getLogger() {
    // Returns the JDK logger named after the plug-in, where Bukkit gives a PluginLogger that
    // prefixes messages with the plug-in name.
    return Logger.getLogger(getName());
  }

  public File getDataFolder() {
    return dataFolder;
  }

  public Server getServer() {
    return server;
  }

  public void onLoad() {
  }

  public void onEnable() {
  }

  public void onDisable() {
  }
}

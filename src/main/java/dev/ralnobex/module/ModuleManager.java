/*
 * Loads module jars from a folder under the plugin's data folder, creates each jar's main class as
 * named in its module.yml, and tracks modules in three maps keyed by the module's getName(): every
 * loaded module, the enabled ones and the disabled ones. The constructor reads the server's
 * command map by reflection, creates the folder, then loadModules loads the jars and enables what
 * loaded. A loaded module starts in the disabled map; enableModule registers its commands and
 * moves it to the enabled map, and disableModule moves it back and unregisters its listeners and
 * services. A later module with an existing name replaces the earlier entry.
 */
package dev.ralnobex.module;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModuleManager {
  /**
   * Owning plugin, used for logging, the data folder and the server's services manager.
   */
  JavaPlugin plugin;
  /**
   * Loaded modules that are not enabled; every newly loaded module lands here first.
   */
  private ConcurrentHashMap<String, Module> disabledModules = new ConcurrentHashMap<>();
  private ConcurrentHashMap<String, Module> enabledModules = new ConcurrentHashMap<>();
  /**
   * Every loaded module, enabled or not; no code here removes entries, so disabling a module
   * leaves it in getModules.
   */
  private ConcurrentHashMap<String, Module> modules = new ConcurrentHashMap<>();

  /**
   * Stays null if the reflective lookup fails, and enableModule then skips command registration.
   */
  private CommandMap commandMap;
  private File moduleDir;

  public ModuleManager(JavaPlugin plugin, String moduleDir) {
    this.plugin = plugin;
    try {
      // Reads SimplePluginManager's private commandMap field from the server's plugin manager; if
      // that manager is not a SimplePluginManager, field.get throws and the catch only logs a
      // warning.
      Field field = SimplePluginManager.class.getDeclaredField("commandMap");
      field.setAccessible(true);
      this.commandMap = (CommandMap) field.get(Bukkit.getPluginManager());
      field.setAccessible(false);
    } catch (Exception e) {
      plugin.getLogger().warning("[Module Manager] Could not get command map");
    }
    // The folder must be set before loadModules runs, since loadModules lists its jars.
    this.createModuleDir(moduleDir);
    this.loadModules();
  }

  /**
   * Uses a folder named modules inside the plugin's data folder.
   */
  public ModuleManager(JavaPlugin plugin) {
    this(plugin, "modules");
  }

  private void createModuleDir(@NotNull String moduleDir) {
    // With data folder path D and name modules, the folder is D followed by the platform separator
    // and modules.
    this.moduleDir = new File(plugin.getDataFolder().getPath() + File.separator + moduleDir);
    if (this.moduleDir.exists()) return;
    // mkdirs also creates any missing parent folders; the message is logged only when it reports
    // creating them.
    if (this.getModuleFolder().mkdirs()) {
      plugin.getLogger().info("Created Module Parent Directory.");
    }
  }

  /**
   * This method will allow manual loading of a class.
   */
  public <T extends Module> void loadModuleFromClass(@NotNull String name, Class<T> clazz) {
    // Needs a no-argument constructor; the module enters the maps only after init and onLoad
    // return, so any exception leaves it out of every map, and it stays disabled until
    // enableModule or enableModules is called.
    try {
      //instantiate the class, do nothing else.
      T loadedModule = clazz.getDeclaredConstructor().newInstance();
      //set the plugin, the name and the module manager
      loadedModule.init(plugin, name, this);
      // If building a description from getModuleFile throws, the error is dropped and the module
      // loads without a description.
      try {
        //set the description of the module
        PluginDescriptionFile description = new PluginDescriptionFile(loadedModule.getModuleFile());
        loadedModule.setDescription(description);
      } catch (Exception ignored) {
      }
      //finish loading the module
      loadedModule.onLoad();
      //for now put it in the disabled modules
      disabledModules.put(loadedModule.getName(), loadedModule);
      modules.put(loadedModule.getName(), loadedModule);
    } catch (Exception e) {
      plugin.getLogger().warning("Could not load module: " + name + " with class " + clazz);
      e.printStackTrace();
    }
  }


  /**
   * Same steps as loadModuleFromClass, but marks the module as jar-loaded and first sets the
   * description parsed from the jar's module.yml.
   */
  private <T extends Module> void loadJarModule(@NotNull String name, Class<T> clazz, PluginDescriptionFile descriptionFile) {
    try {
      //instantiate the class, do nothing else.
      T loadedModule = clazz.getDeclaredConstructor().newInstance();
      loadedModule.init(plugin, name, this);
      loadedModule.setJarLoaded(true);
      loadedModule.setDescription(descriptionFile);

      // When getModuleFile yields a readable description it replaces the one from the jar;
      // otherwise the jar's description stays.
      try {
        //set the description of the module
        PluginDescriptionFile description = new PluginDescriptionFile(loadedModule.getModuleFile());
        loadedModule.setDescription(description);
      } catch (Exception ignored) {
      }

      loadedModule.onLoad();
      //for now put it in the disabled modules
      disabledModules.put(loadedModule.getName(), loadedModule);
      modules.put(loadedModule.getName(), loadedModule);
    } catch (Exception e) {
      plugin.getLogger().warning("Could not load module: " + name + " with class " + clazz);
      e.printStackTrace();
    }
  }

  /**
   * Loads every jar in the module folder and enables the loaded modules.
   */
  public void loadModules() {
    //don't try to load modules if there is no directory
    if (this.getModuleFolder() == null) return;

    //try to load classes
    for (File file : Objects.requireNonNull(getModuleFolder().listFiles((dir, name) -> name.endsWith(".jar"))))
      loadModuleJar(file);

    // Enables every module in the disabled map, including ones added earlier through
    // loadModuleFromClass or disabled before this call.
    this.enableModules();
  }

  /**
   * Reads module.yml from the jar, loads the class it names as main through a class loader for
   * that jar alone, and passes it to loadJarModule; a missing or invalid module.yml, or a class
   * that fails to load, is logged and the jar is skipped.
   */
  protected void loadModuleJar(File file) {
    PluginDescriptionFile moduleDesc = null;
    try (JarFile jar = new JarFile(file)) {
      JarEntry entry = jar.getJarEntry("module.yml");
      if (entry == null) {
        // Thrown so the shared catch handles it; moduleDesc stays null and the jar is skipped
        // below.
        throw new InvalidDescriptionException(new FileNotFoundException("Jar does not contain module.yml"));
      }

      // Parsed inside the try because closing the JarFile also closes the streams read from it.
      InputStream stream = jar.getInputStream(entry);

      moduleDesc = new PluginDescriptionFile(stream);
    } catch (InvalidDescriptionException | IOException e) {
      e.printStackTrace();
    }

    //cancel if for some reason the description is still null
    if (moduleDesc == null) {
      plugin.getLogger().warning("Could not load module.yml from file: " + file + " skipping this module...");
      return;
    }

    try {
      // The loader's parent is the manager's own class loader, so module classes can see the
      // plugin's classes; Class.forName with true runs the main class's static initializers, and a
      // main class that is not a Module fails with a ClassCastException inside loadJarModule,
      // which logs it.
      URL fileURL = file.toURI().toURL();

      //get the class loader of this object, the url of the class we want to load, and the classloader this class used
      ClassLoader jarLoader = new URLClassLoader(new URL[]{fileURL}, this.getClass().getClassLoader());
      //load the class

      Class<Module> clazz = (Class<Module>) Class.forName(moduleDesc.getMain(), true, jarLoader);

      //init and assign variables, put it in the management system.
      loadJarModule(moduleDesc.getName(), clazz, moduleDesc);
    } catch (Exception e) {
      //print error
      plugin.getLogger().severe("Could not load " + moduleDesc.getMain());

      //printout the stacktrace, might as well do it.
      e.printStackTrace();
    }
  }

  /**
   * Iterating the concurrent map while enableModule removes entries is allowed, since its
   * iterators do not throw on concurrent change.
   */
  public void enableModules() {
    for (Module m : disabledModules.values()) {
      this.enableModule(m);
    }
  }

  /**
   * Does not check that the module is enabled; commands registered by enableModule stay in the
   * command map. On an exception the module is set enabled again, but map moves already done are
   * not undone.
   */
  public void disableModule(@NotNull Module module) {
    try {
      this.plugin.getLogger().info("Disabling " + module.getName() + "...");
      module.setEnabled(false);

      this.enabledModules.remove(module.getName());
      this.disabledModules.put(module.getName(), module);

      HandlerList.unregisterAll(module);
      //unregister the services registered with the module as owner.
      plugin.getServer().getServicesManager().unregisterAll(module);

      this.plugin.getLogger().info("Disabled " + module.getName());
    } catch (Exception e) {
      this.plugin.getLogger().info("Could not disable " + module.getName());
      //restore the enabled state
      module.setEnabled(true);
      e.printStackTrace();
    }
  }

  /**
   * Looks only in the enabled map, so a disabled or unknown name just logs a warning.
   */
  public void disableModule(@NotNull String name) {
    Module module = this.getEnabledModule(name);
    if (module == null) {
      plugin.getLogger().warning("Cannot disable module named: " + name);
      return;
    }
    this.disableModule(module);
  }

  /**
   * Same weakly consistent iteration as enableModules while disableModule removes entries.
   */
  public void disableModules() {
    for (Module m : this.enabledModules.values())
      disableModule(m);
  }

  /**
   * Registers the commands from the module's command definitions, using the module name as the
   * fallback prefix, then marks it enabled and moves it to the enabled map; if loading or
   * registering commands throws, it stays disabled and in the disabled map.
   */
  public void enableModule(@NotNull Module module) {
    try {
      plugin.getLogger().info("Enabling " + module.getName() + "...");
      //register the commands before!

      List<Command> moduleCommands = ModuleCommandYamlLoader.loadCommands(module);
      // Without a command map the module is still enabled, only with no commands registered.
      if (getCommandMap() != null) {
        plugin.getLogger().info("Registering commands for " + module.getName());
        this.getCommandMap().registerAll(module.getName(), moduleCommands);
      }

      //enable the module
      module.setEnabled(true);

      //add to our enabled modules and remove it from our disabled modules.
      enabledModules.put(module.getName(), module);
      // The module is added to the enabled map before leaving the disabled one, so it is always in
      // at least one of them.
      disabledModules.remove(module.getName());

      plugin.getLogger().info("Enabled " + module.getName());
    } catch (Exception e) {
      plugin.getLogger().warning("Could not enable " + module.getName());
      //ensure that the module is set disabled if any exceptions occurred.
      module.setEnabled(false);
      e.printStackTrace();
    }
  }

  /**
   * Looks only in the disabled map, so an enabled or unknown name just logs a warning.
   */
  public void enableModule(@NotNull String name) {
    Module module = this.getDisabledModule(name);
    if (module == null) {
      this.plugin.getLogger().warning("Cannot enable module named: " + name);
      return;
    }
    this.enableModule(module);
  }

  @Nullable
  public Module getEnabledModule(String name) {
    return this.enabledModules.get(name);
  }

  /**
   * Matches by name, so it returns whichever disabled module holds that name, not necessarily this
   * instance.
   */
  @Nullable
  public Module getDisabledModule(Module module) {
    return this.disabledModules.get(module.getName());
  }

  @Nullable
  public Module getDisabledModule(String name) {
    return this.disabledModules.get(name);
  }

  /**
   * Also matches by name rather than by instance.
   */
  public boolean hasDisabledModule(Module module) {
    return this.disabledModules.get(module.getName()) != null;
  }

  public boolean hasDisabledModule(String name) {
    return this.getDisabledModule(name) != null;
  }

  /**
   * Disables and then enables an enabled module, which reads its command definitions and registers
   * them again; a module whose name is not in the enabled map is refused with a warning.
   */
  public void reloadModule(@NotNull Module module) {
    //ensure it's enabled
    if (getEnabledModule(module.getName()) == null) {
      plugin.getLogger().warning("Cannot reload module named: " + module.getName() + " it is disabled.");
      return;
    }
    this.disableModule(module);
    this.enableModule(module);
  }

  public void reloadModule(@NotNull String name) {
    Module module = this.getEnabledModule(name);
    if (module == null) {
      this.plugin.getLogger().warning("Cannot reload module named: " + name + " it is disabled.");
      return;
    }
    this.reloadModule(module);
  }

  public boolean hasEnabledModule(Module module) {
    return this.getEnabledModule(module.getName()) != null;
  }

  public boolean hasEnabledModule(String name) {
    return this.getEnabledModule(name) != null;
  }

  /**
   * Null when the reflective lookup in the constructor failed.
   */
  protected CommandMap getCommandMap() {
    return this.commandMap;
  }

  @NotNull
  public List<Module> getModules() {
    // Copies the values into a new list, so callers get a read-only snapshot that later loads or
    // state changes do not alter; order follows the hash map, not load order.
    return Collections.unmodifiableList(new ArrayList<>(this.modules.values()));
  }

  /**
   * Set by createModuleDir during construction.
   */
  public File getModuleFolder() {
    return moduleDir;
  }

  @NotNull
  public List<Module> getEnabledModules() {
    return Collections.unmodifiableList(new ArrayList<>(this.enabledModules.values()));
  }

  @NotNull
  public List<Module> getDisabledModules() {
    return Collections.unmodifiableList(new ArrayList<>(this.disabledModules.values()));
  }
}

/*
 * Keeps a module's owning plug-in, name, manager and parsed module.yml, and turns enable and
 * disable requests into calls of its lifecycle hooks. Until init runs, getPlugin, getName and
 * getModuleManager answer null. Within this class, only setEnabled calls onEnable and onDisable,
 * and only when the state really changes. Subclasses override the empty hooks.
 */
package dev.ralnobex.module;

import java.io.InputStream;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The class every module extends. The manager creates it with its no-argument constructor.
 */
public abstract class Module implements Plugin {
  private JavaPlugin plugin;
  private String name;
  private ModuleManager moduleManager;
  private PluginDescriptionFile description;
  private boolean jarLoaded;
  private boolean enabled;

  public void init(JavaPlugin plugin, String name, ModuleManager moduleManager) {
    this.plugin = plugin;
    this.name = name;
    this.moduleManager = moduleManager;
  }

  public JavaPlugin getPlugin() {
    return plugin;
  }

  @Override
  public String getName() {
    return name;
  }

  public ModuleManager getModuleManager() {
    return moduleManager;
  }

  public PluginDescriptionFile getDescription() {
    return description;
  }

  public void setDescription(PluginDescriptionFile description) {
    this.description = description;
  }

  public boolean isJarLoaded() {
    return jarLoaded;
  }

  public void setJarLoaded(boolean jarLoaded) {
    this.jarLoaded = jarLoaded;
  }

  /**
   * The module.yml resource as this module's class loader sees it, or null where there is none.
   */
  public InputStream getModuleFile() {
    // The subclass's loader is used, so a module class loaded from its own jar can see that jar's
    // module.yml; under the usual parent-first lookup, a module.yml visible to a parent loader is
    // returned first.
    return getClass().getClassLoader().getResourceAsStream("module.yml");
  }

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * On a change of state, records it and runs onEnable or onDisable.
   */
  public void setEnabled(boolean enabled) {
    // Returning early keeps a repeated call from running a hook twice; disabling alpha twice gives
    // one disable event.
    if (this.enabled == enabled) return;
    // The flag is set before the hook runs, so isEnabled already reports the new state inside
    // onEnable and onDisable.
    this.enabled = enabled;
    if (enabled) {
      onEnable();
    } else {
      onDisable();
    }
  }

  public void onLoad() {
  }

  public void onEnable() {
  }

  public void onDisable() {
  }

  /**
   * Runs one of this module's module.yml commands; false sends the command's usage.
   */
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    // With this default of false, every command of a module that does not override it answers with
    // its usage, when one is set.
    return false;
  }
}

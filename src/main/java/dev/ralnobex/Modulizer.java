/*
 * On enable, builds a ModuleManager, whose constructor loads and enables module jars.
 */
package dev.ralnobex;

import dev.ralnobex.module.ModuleManager;

import org.bukkit.plugin.java.JavaPlugin;

public class Modulizer extends JavaPlugin {

  @Override
  public void onEnable() {

    new ModuleManager(this);
  }
}

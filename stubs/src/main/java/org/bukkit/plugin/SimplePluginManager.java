// Stand-in for the Bukkit server API.
package org.bukkit.plugin;

import org.bukkit.command.CommandMap;

public class SimplePluginManager {
  private final CommandMap commandMap;

  public SimplePluginManager(CommandMap commandMap) {
    this.commandMap = commandMap;
  }
}

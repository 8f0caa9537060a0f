// Stand-in for the Bukkit server API.
package org.bukkit.plugin;

/** The stand-in runs no services, so there are none to drop. */
public class ServicesManager {
  public void unregisterAll(Plugin plugin) {
  }
}

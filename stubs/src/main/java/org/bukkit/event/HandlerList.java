// Stand-in for the Bukkit server API.
package org.bukkit.event;

import org.bukkit.plugin.Plugin;

/** The stand-in runs no events, so there are no listeners to drop. */
public class HandlerList {
  public static void unregisterAll(Plugin plugin) {
  }
}

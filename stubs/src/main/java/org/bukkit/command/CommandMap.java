// Stand-in for the Bukkit server API.
package org.bukkit.command;

import java.util.List;

public interface CommandMap {
  void registerAll(String fallbackPrefix, List<Command> commands);

  boolean dispatch(CommandSender sender, String commandLine);
}

// Stand-in for the Bukkit server API.
package org.bukkit.command;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimpleCommandMap implements CommandMap {
  private final Map<String, Command> knownCommands = new ConcurrentHashMap<>();

  /** Each command under its name, its aliases and fallbackPrefix:name; a taken label keeps its first command. */
  @Override
  public void registerAll(String fallbackPrefix, List<Command> commands) {
    for (Command command : commands) {
      knownCommands.putIfAbsent(command.getName(), command);
      command.getAliases().forEach(alias -> knownCommands.putIfAbsent(alias, command));
      knownCommands.putIfAbsent(fallbackPrefix + ":" + command.getName(), command);
    }
  }

  /** Runs the command found under the first word with the rest as args; false for an unknown label. */
  @Override
  public boolean dispatch(CommandSender sender, String commandLine) {
    String[] words = commandLine.split(" ");
    // Labels are matched with the case as typed, where Bukkit lowercases the first word before the
    // lookup.
    Command command = knownCommands.get(words[0]);
    if (command == null) return false;
    command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    return true;
  }
}

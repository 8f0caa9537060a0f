// Stand-in for the Bukkit server API.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
  private final String name;
  private final String usageMessage;
  private final List<String> aliases;

  /**
   * The description argument is dropped here, where Bukkit's Command keeps it for getDescription.
   */
  protected Command(String name, String description, String usageMessage, List<String> aliases) {
    this.name = name;
    this.usageMessage = usageMessage;
    this.aliases = aliases;
  }

  public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

  public String getName() {
    return name;
  }

  public String getUsage() {
    return usageMessage;
  }

  public List<String> getAliases() {
    return aliases;
  }
}

/*
 * Builds one Command per key of a module's parsed commands section. Each command's execute refuses
 * while the module is disabled, otherwise hands over to the module's onCommand, and sends the
 * usage when that returns false. A module without a description yields an empty list.
 */
package dev.ralnobex.module;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginDescriptionFile;

public class ModuleCommandYamlLoader {

  /**
   * One command per entry of the module's module.yml commands, each running the module's
   * onCommand while the module is enabled.
   */
  @SuppressWarnings("unchecked")
  public static List<Command> loadCommands(Module module) {
    List<Command> commands = new ArrayList<>();
    PluginDescriptionFile description = module.getDescription();
    if (description == null) return commands;
    for (Map.Entry<String, Map<String, Object>> entry : description.getCommands().entrySet()) {
      // A command key with no body, like the test's "alphanone:", parses to null; an empty map is
      // used instead, so description, usage and aliases fall to their defaults.
      Map<String, Object> values = entry.getValue() == null ? Map.of() : entry.getValue();
      Object aliases = values.getOrDefault("aliases", List.of());
      commands.add(new Command(entry.getKey(), values.getOrDefault("description", "").toString(),
          values.getOrDefault("usage", "").toString(),
          aliases instanceof List ? (List<String>) aliases : List.of(aliases.toString())) {
        @Override
        public boolean execute(CommandSender sender, String commandLabel, String[] args) {
          if (!module.isEnabled()) {
            sender.sendMessage("Module " + module.getName() + " is disabled.");
          } else if (!module.onCommand(sender, this, commandLabel, args) && !getUsage().isEmpty()) {
            // This runs only when onCommand answers false and a usage exists; <command> becomes
            // the label as typed, so "alpha:alphacmd" with no args sends "/alpha:alphacmd <who>".
            sender.sendMessage(getUsage().replace("<command>", commandLabel));
          }
          return true;
        }
      });
    }
    return commands;
  }
}

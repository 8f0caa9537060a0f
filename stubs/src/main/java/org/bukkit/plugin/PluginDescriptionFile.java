// Stand-in for the Bukkit server API.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
  private final String name;
  private final String main;
  private final Map<String, Map<String, Object>> commands;

  @SuppressWarnings("unchecked")
  public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
    Map<String, Object> map;
    try {
      map = (Map<String, Object>) new Yaml().load(stream);
    } catch (RuntimeException e) {
      throw new InvalidDescriptionException(e);
    }
    // Only name and main are required here; Bukkit also rejects a missing version and a name with
    // characters outside its allowed set.
    if (map == null || map.get("name") == null || map.get("main") == null) {
      throw new InvalidDescriptionException(new IllegalArgumentException("name and main must be set"));
    }
    name = map.get("name").toString();
    main = map.get("main").toString();
    commands = map.get("commands") == null ? Map.of() : (Map<String, Map<String, Object>>) map.get("commands");
  }

  public String getName() {
    return name;
  }

  public String getMain() {
    return main;
  }

  public Map<String, Map<String, Object>> getCommands() {
    return commands;
  }
}

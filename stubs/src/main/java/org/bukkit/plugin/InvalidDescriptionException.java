// Stand-in for the Bukkit server API.
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {
  public InvalidDescriptionException(Throwable cause) {
    super(cause);
  }
}

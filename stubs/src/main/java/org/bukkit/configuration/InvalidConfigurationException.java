// Stand-in for the Paper server API (stubs/): only the members that VeilCollector calls.
package org.bukkit.configuration;

/** Thrown when a configuration's text is not valid YAML, or its top level is not a map. */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}

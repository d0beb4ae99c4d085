// Stand-in for the Paper server API (stubs/): only the members that VeilCollector calls.
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    boolean isEnabled();
}

// Stand-in for the Paper server API (stubs/): only the members that VeilCollector calls.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancelled);
}

// Stand-in for the Paper server API (stubs/): only the members that VeilCollector calls.
package org.bukkit.command;

public interface CommandSender {
    String getName();

    void sendMessage(String message);

    boolean hasPermission(String permission);
}

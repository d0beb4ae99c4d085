// Stand-in for the Paper server API (stubs/): only the members that VeilCollector calls.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends Entity, CommandSender {
}

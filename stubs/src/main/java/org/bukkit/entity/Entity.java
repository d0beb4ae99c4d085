// Stand-in for the Paper server API (stubs/): only the members that VeilCollector calls.
package org.bukkit.entity;

import java.util.UUID;

public interface Entity {
    UUID getUniqueId();
}

/*
 * Builds chat messages by adding a configurable prefix and translating '&' color codes, then sends
 * them to a command sender.
 */
package com.branovo.veilcollector.paper.command;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class MessageFormatter {
  private final JavaPlugin plugin;

  public MessageFormatter(JavaPlugin plugin) {
    this.plugin = plugin;
  }

  public void send(CommandSender recipient, String text) {
    recipient.sendMessage(format(text));
  }

  public String format(String text) {
    // Read from the plugin config on each call, not cached.
    String prefix =
        plugin.getConfig().getString("messages.prefix", "&8[&bVeilCollector&8] &r");
    return ChatColor.translateAlternateColorCodes('&', prefix + text);
  }
}

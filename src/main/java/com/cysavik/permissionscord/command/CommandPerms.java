/*
 * Shows the player who runs perms the groups stored for their UUID, falling back to default when
 * none are stored, and then each permission the proxy reports for them. Only players can use it,
 * and a storage error ends the command after one message.
 */
package com.cysavik.permissionscord.command;

import com.cysavik.permissionscord.db.DatabaseException;
import com.cysavik.permissionscord.db.PCordDB;
import com.cysavik.permissionscord.localization.LocalizationManager;

import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class CommandPerms extends Command {
    public CommandPerms() {
        // Registered under the name perms with its own permission node and no aliases.
        super("perms", "permissionscord.command.perms");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // The lookup below needs a UUID, which only a ProxiedPlayer provides.
        if(!(sender instanceof ProxiedPlayer)) {
            sender.sendMessage(LocalizationManager.getLocalizationManager().COMMAND_PLAYER_ONLY);
            return;
        }
        ProxiedPlayer p = (ProxiedPlayer) sender;
        StringBuilder sgroups = new StringBuilder();
        List<String> groups;
        try {
            groups = PCordDB.getDatabase().getUserGroups(p.getUniqueId().toString());
        } catch (DatabaseException e) {
            sender.sendMessage(LocalizationManager.getLocalizationManager().DB_ERROR_MESSAGE);
            e.printStackTrace();
            return;
        }
        // Adding default when the list is empty means the builder always holds at least one ", ",
        // so the substring below never goes out of range.
        if(groups.isEmpty()) groups.add("default");
        for(String s : groups) sgroups.append(s).append(", ");
        sender.sendMessage(new ComponentBuilder(
                String.format(LocalizationManager.getLocalizationManager().GROUPS_PLAYER_HAS, sgroups
                        .substring(0, sgroups.length() - 2)))
                .color(ChatColor.GOLD).create());
        // These are the permissions the proxy reports for the player, not the stored group data.
        for(String s : p.getPermissions()) sender.sendMessage(new ComponentBuilder("- " + s).color(ChatColor.BLUE)
                .create());
    }
}

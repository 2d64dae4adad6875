/*
 * Removes node args[1] from group args[0] in the database and from online players. Affected
 * players are members of the group, or every player when it is "default".
 * PermissionManager.callEvent is raised for each affected player. Only the group's existence is
 * checked; removeGroupPerm and the confirmation run whether or not the group held the node.
 */
package com.cysavik.permissionscord.command.group;

import com.cysavik.permissionscord.command.PCordSubcommand;
import com.cysavik.permissionscord.db.DatabaseException;
import com.cysavik.permissionscord.db.PCordDB;
import com.cysavik.permissionscord.localization.LocalizationManager;
import com.cysavik.permissionscord.permission.PermissionManager;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class RemoveGroupPerm implements PCordSubcommand {

    @Override
    public void execute(CommandSender sender, String... args) {
        try {
            if (!PCordDB.getDatabase().getGroupList().contains(args[0])) {
                sender.sendMessage(new ComponentBuilder(String.format(LocalizationManager.getLocalizationManager().GROUP_NONEXISTENT, args[0])).color(ChatColor.RED).create());
                return;
            }
            // The stored node is removed first, and then the loop clears it from players who are
            // online now.
            PCordDB.getDatabase().removeGroupPerm(args[0], args[1]);
            for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers()) {
                if (args[0].equalsIgnoreCase("default") || PCordDB.getDatabase().getUserGroups(p.getUniqueId().toString()).contains(args[0])) {
                    // The node is cleared from the player directly. Nothing here applies stored
                    // permissions again afterward, so a grant of the same node from another source
                    // is not restored by this command.
                    PermissionManager.removePermission(p, args[1]);
                    PermissionManager.callEvent(p);
                }
            }
            // The format receives the node first and the group second.
            sender.sendMessage(new TextComponent(String.format(LocalizationManager.getLocalizationManager().GROUP_PERM_REMOVED, args[1], args[0])));
        } catch (DatabaseException e) {
            sender.sendMessage(LocalizationManager.getLocalizationManager().DB_ERROR_MESSAGE);
            e.printStackTrace();
        }
    }

}

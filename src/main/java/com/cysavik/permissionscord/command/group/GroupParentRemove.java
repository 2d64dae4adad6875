/*
 * Unlinks parent group args[1] from group args[0] in the database and withdraws the parent's
 * grants from online players. Affected players are members of args[0], or every player when
 * args[0] is "default". Withdrawal takes two steps: each positive node of the parent is set to
 * false, then the player's stored permissions are applied again. Both groups must exist before the
 * link is touched.
 */
package com.cysavik.permissionscord.command.group;

import com.cysavik.permissionscord.command.PCordSubcommand;
import com.cysavik.permissionscord.db.DatabaseException;
import com.cysavik.permissionscord.db.PCordDB;
import com.cysavik.permissionscord.localization.LocalizationManager;
import com.cysavik.permissionscord.permission.PermissionManager;

import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class GroupParentRemove implements PCordSubcommand {

    @Override
    public void execute(CommandSender sender, String... args) {
        try {
            if (!PCordDB.getDatabase().getGroupList().contains(args[0])) {
                sender.sendMessage(new ComponentBuilder(String.format(LocalizationManager.getLocalizationManager().GROUP_NONEXISTENT, args[0])).color(ChatColor.RED).create());
                return;
            }
            if (!PCordDB.getDatabase().getGroupList().contains(args[1])) {
                sender.sendMessage(new ComponentBuilder(String.format(LocalizationManager.getLocalizationManager().GROUP_NONEXISTENT, args[1])).color(ChatColor.RED).create());
                return;
            }
            // The database link is removed before setStoredPermissions runs below, so that call
            // works from the updated data.
            PCordDB.getDatabase().groupParentRemove(args[0], args[1]);
            // The parent's nodes are read once and reused for every matching player.
            List<String> perms = PCordDB.getDatabase().getGroupPerms(args[1]);
            for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers()) {
                if (PCordDB.getDatabase().getUserGroups(p.getUniqueId().toString()).contains(args[0]) || args[0].equalsIgnoreCase("default")) {
                    for (String s : perms) {
                        // Positive nodes are set to false rather than removed; for example,
                        // "fly.use" becomes setPermission("fly.use", false). Nodes starting with
                        // "-" are skipped, because GroupParentAdd only ever applied them as
                        // denials.
                        if (!s.startsWith("-")) p.setPermission(s, false);
                    }
                    // Nodes that the player's other groups or their own still grant are set again
                    PermissionManager.setStoredPermissions(p);
                }
            }
            sender.sendMessage(new TextComponent(String.format(LocalizationManager.getLocalizationManager().GROUP_PARENT_REMOVED, args[1], args[0])));
        } catch (DatabaseException e) {
            sender.sendMessage(LocalizationManager.getLocalizationManager().DB_ERROR_MESSAGE);
            e.printStackTrace();
        }
    }

}

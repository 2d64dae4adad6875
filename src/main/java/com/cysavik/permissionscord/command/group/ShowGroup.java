/*
 * Shows an existing group's direct permission nodes and its parents, each list under its own
 * localized header. Both lists are read before anything is sent. A database failure therefore
 * gives the sender only the error message, never partial output.
 */
package com.cysavik.permissionscord.command.group;

import com.cysavik.permissionscord.command.PCordSubcommand;
import com.cysavik.permissionscord.db.DatabaseException;
import com.cysavik.permissionscord.db.PCordDB;
import com.cysavik.permissionscord.localization.LocalizationManager;

import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.TextComponent;

public class ShowGroup implements PCordSubcommand {

    @Override
    public void execute(CommandSender sender, String... args) {
        try {
            if (!PCordDB.getDatabase().getGroupList().contains(args[0])) {
                sender.sendMessage(new ComponentBuilder(String.format(LocalizationManager.getLocalizationManager().GROUP_NONEXISTENT, args[0])).color(ChatColor.RED).create());
                return;
            }
            // Stored order is kept, and negated nodes are shown with their leading "-".
            List<String> permissions = PCordDB.getDatabase().getGroupPerms(args[0]);
            List<String> parents = PCordDB.getDatabase().getGroupParents(args[0]);
            // The title line is formatted with the group name.
            sender.sendMessage(new TextComponent(String.format(LocalizationManager.getLocalizationManager().GROUP_PERM_DATA, args[0])));
            sender.sendMessage(LocalizationManager.getLocalizationManager().PERMISSIONS);
            for (String s : permissions) {
                sender.sendMessage(new TextComponent(" - " + s));
            }
            sender.sendMessage(LocalizationManager.getLocalizationManager().PARENTS);
            // Only direct parents are listed; the parents of those parents are not looked up here.
            for (String s : parents) {
                sender.sendMessage(new TextComponent(" - " + s));
            }
        } catch (DatabaseException e) {
            sender.sendMessage(LocalizationManager.getLocalizationManager().DB_ERROR_MESSAGE);
            e.printStackTrace();
        }
    }

}

/*
 * Creates a group named args[0] in the database. If that name is already listed, it refuses with a
 * red localized message. Only stored data changes; no online player's permissions are touched
 * here.
 */
package com.cysavik.permissionscord.command.group;

import com.cysavik.permissionscord.command.PCordSubcommand;
import com.cysavik.permissionscord.db.DatabaseException;
import com.cysavik.permissionscord.db.PCordDB;
import com.cysavik.permissionscord.localization.LocalizationManager;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.TextComponent;

public class CreateGroup implements PCordSubcommand {

    @Override
    public void execute(CommandSender sender, String... args) {
        try {
            // Checking the list first keeps duplicate names out, because createGroup runs only
            // when the name is absent.
            if (PCordDB.getDatabase().getGroupList().contains(args[0])) {
                sender.sendMessage(new ComponentBuilder(String.format(LocalizationManager.getLocalizationManager().GROUP_EXISTS, args[0])).color(ChatColor.RED).create());
                return;
            }
            PCordDB.getDatabase().createGroup(args[0]);
            sender.sendMessage(new TextComponent(String.format(LocalizationManager.getLocalizationManager().GROUP_CREATED, args[0])));
        } catch (DatabaseException e) {
            // On a database failure the sender gets the localized error and the stack trace is
            // printed to standard error.
            sender.sendMessage(LocalizationManager.getLocalizationManager().DB_ERROR_MESSAGE);
            e.printStackTrace();
        }
    }

}

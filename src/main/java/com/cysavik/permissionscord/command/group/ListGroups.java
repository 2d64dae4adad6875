/*
 * Sends a localized header and then one " - name" line for each group in the database. Any args
 * passed in are ignored.
 */
package com.cysavik.permissionscord.command.group;

import com.cysavik.permissionscord.command.PCordSubcommand;
import com.cysavik.permissionscord.db.DatabaseException;
import com.cysavik.permissionscord.db.PCordDB;
import com.cysavik.permissionscord.localization.LocalizationManager;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;

public class ListGroups implements PCordSubcommand {

    @Override
    public void execute(CommandSender sender, String... args) {
        try {
            // The header is sent before the database is read, so on failure the sender sees the
            // header followed by the error message.
            sender.sendMessage(LocalizationManager.getLocalizationManager().GROUPS);
            for (String s : PCordDB.getDatabase().getGroupList()) {
                sender.sendMessage(new TextComponent(" - " + s));
            }
        } catch (DatabaseException e) {
            sender.sendMessage(LocalizationManager.getLocalizationManager().DB_ERROR_MESSAGE);
            e.printStackTrace();
        }
    }

}

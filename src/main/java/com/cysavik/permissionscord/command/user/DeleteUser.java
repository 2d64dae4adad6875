/*
 * Deletes a player's stored permission data, with the player given by name or id. On the proxy's
 * async scheduler it resolves the argument to an id, deletes that user in the database and
 * confirms to the sender. No PermissionManager call is made here, so permissions already applied
 * to an online player are left as they are.
 */
package com.cysavik.permissionscord.command.user;

import com.cysavik.permissionscord.PermissionsCordMain;
import com.cysavik.permissionscord.command.PCordSubcommand;
import com.cysavik.permissionscord.db.DatabaseException;
import com.cysavik.permissionscord.db.PCordDB;
import com.cysavik.permissionscord.localization.LocalizationManager;
import com.cysavik.permissionscord.mcuuid.UUIDManager;

import java.io.IOException;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;

public class DeleteUser implements PCordSubcommand {

    @Override
    public void execute(CommandSender s, String... args) {
        // The lookup and the delete can block, so both run on the async scheduler rather than the
        // calling thread.
        ProxyServer.getInstance().getScheduler().runAsync(PermissionsCordMain.getInstance(), () -> {
            String id;
            try {
                // Resolves args[0] to an id. The same three exceptions as in the other user
                // commands map to the lookup-error, not-found and bad-UUID messages, and each
                // returns before any database call.
                id = UUIDManager.getInstance().getId(args[0]);
            } catch (IOException e1) {
                s.sendMessage(LocalizationManager.getLocalizationManager().UUID_ERROR_MESSAGE);
                e1.printStackTrace();
                return;
            } catch (ArrayIndexOutOfBoundsException e1) {
                s.sendMessage(LocalizationManager.getLocalizationManager().UUID_NOT_FOUND);
                return;
            } catch (IllegalArgumentException e1) {
                s.sendMessage(LocalizationManager.getLocalizationManager().BAD_UUID);
                return;
            }
            try {
                // A DatabaseException sends the generic database error and stops, so no
                // confirmation is sent.
                PCordDB.getDatabase().deleteUser(id);
            } catch (DatabaseException e) {
                s.sendMessage(LocalizationManager.getLocalizationManager().DB_ERROR_MESSAGE);
                e.printStackTrace();
                return;
            }
            // The confirmation names the player as typed in args[0], not the resolved id.
            s.sendMessage(new TextComponent(String.format(LocalizationManager.getLocalizationManager().USER_DELETED, args[0])));
        });
    }

}

/*
 * Shows a player's stored direct permissions and groups to the sender, with the player given by
 * name or id. On the async scheduler it resolves the id, then fetches both lists before sending
 * anything. A header follows, then each entry on its own " - " line under localized section
 * titles.
 */
package com.cysavik.permissionscord.command.user;

import com.cysavik.permissionscord.PermissionsCordMain;
import com.cysavik.permissionscord.command.PCordSubcommand;
import com.cysavik.permissionscord.db.DatabaseException;
import com.cysavik.permissionscord.db.PCordDB;
import com.cysavik.permissionscord.localization.LocalizationManager;
import com.cysavik.permissionscord.mcuuid.UUIDManager;

import java.io.IOException;
import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;

public class ShowUser implements PCordSubcommand {

	@Override
	public void execute(CommandSender s, String... args) {
		ProxyServer.getInstance().getScheduler().runAsync(PermissionsCordMain.getInstance(), () -> {
			String id;
			// Both lists start as null and are assigned only inside the try. Every path that
			// leaves them null returns before they are read.
			List<String> permissions = null;
			List<String> groups = null;
			try {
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
				// Both lists are loaded before any output, so a failure in either sends only the
				// error message and no partial listing.
				permissions = PCordDB.getDatabase().getUserPerms(id);
				groups = PCordDB.getDatabase().getUserGroups(id);
			} catch (DatabaseException e) {
				s.sendMessage(LocalizationManager.getLocalizationManager().DB_ERROR_MESSAGE);
				e.printStackTrace();
				return;
			}
			s.sendMessage(new TextComponent(String.format(LocalizationManager.getLocalizationManager().USER_DATA, args[0])));
			s.sendMessage(LocalizationManager.getLocalizationManager().PERMISSIONS);
			// An empty list prints only its section title. Only the user's own nodes are listed
			// here, not those inherited through groups.
			for (String permission : permissions) {
				s.sendMessage(new TextComponent(" - " + permission));
			}
			s.sendMessage(LocalizationManager.getLocalizationManager().GROUPS);
			// These are the groups stored for the user directly; parent groups are not expanded
			// here.
			for (String group : groups) {
				s.sendMessage(new TextComponent(" - " + group));
			}
		});
	}
	
}

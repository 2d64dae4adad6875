/*
 * Adds a player, given by name or id, to an existing group. If the player is online, the
 * permissions of that group and of its ancestors up to ten levels are applied live. On the async
 * scheduler it checks the group exists, resolves the id, writes the membership and then updates
 * the online player. A single outer catch turns any database failure into the generic database
 * error.
 */
package com.cysavik.permissionscord.command.user;

import com.cysavik.permissionscord.PermissionsCordMain;
import com.cysavik.permissionscord.command.PCordSubcommand;
import com.cysavik.permissionscord.db.DatabaseException;
import com.cysavik.permissionscord.db.PCordDB;
import com.cysavik.permissionscord.localization.LocalizationManager;
import com.cysavik.permissionscord.mcuuid.UUIDManager;
import com.cysavik.permissionscord.permission.PermissionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class UserGroupAdd implements PCordSubcommand {

	@Override
	public void execute(CommandSender s, String... args) {
		ProxyServer.getInstance().getScheduler().runAsync(PermissionsCordMain.getInstance(), () -> {
			try {
				// The group is checked first, so an unknown group is rejected without any UUID
				// lookup. args[1] must be present.
				if (!PCordDB.getDatabase().getGroupList().contains(args[1])) {
					s.sendMessage(new ComponentBuilder(String.format(LocalizationManager.getLocalizationManager().GROUP_NONEXISTENT, args[1])).color(ChatColor.RED).create());
					return;
				}
				String id;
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
				// The membership is stored whether or not the player is online. Only the live
				// update below depends on being online.
				PCordDB.getDatabase().userGroupAdd(id, args[1]);
				// UUID.fromString needs the id as a UUID string. getPlayer gives null for an
				// offline player, which skips the live update.
				ProxiedPlayer p = ProxyServer.getInstance().getPlayer(UUID.fromString(id));
				if (p != null) {
					for (String s1 : PCordDB.getDatabase().getGroupPerms(args[1])) PermissionManager.setPermission(p, s1);
					Set<String> groups = new HashSet<>();
					groups.add(args[1]);
					// Resolve parent groups up to ten levels deep
					for (int i = 0; i < 10; ++i) {
						// Iterating over a copy lets groups grow inside the loop without a
						// ConcurrentModificationException. Ten passes reach ancestors up to ten
						// levels above args[1].
						for (String str : new ArrayList<>(groups)) {
							groups.addAll(PCordDB.getDatabase().getGroupParents(str));
						}
					}
					// The set still contains args[1], so the permissions of the added group are
					// applied a second time along with those of each ancestor.
					for (String s1 : groups)
						for (String s2 : PCordDB.getDatabase().getGroupPerms(s1))
							PermissionManager.setPermission(p, s2);
					// The event is fired once, after every permission is set.
					PermissionManager.callEvent(p);
				}
				s.sendMessage(new TextComponent(String.format(LocalizationManager.getLocalizationManager().USER_GROUP_ADDED, args[1], args[0])));
			} catch (DatabaseException e) {
				s.sendMessage(LocalizationManager.getLocalizationManager().DB_ERROR_MESSAGE);
				e.printStackTrace();
			}
		});
	}

}

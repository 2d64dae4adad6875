/*
 * Replaces a player's stored groups with a single named group, running the whole job as a task on
 * the proxy scheduler. It checks that the group exists and resolves args[0] to an id through
 * UUIDManager. If that player is online, it removes the nodes of each current group and its
 * ancestors, then sets the nodes of the new group and its ancestors. Only after that is the change
 * written to the database and the stored permissions re-applied. Each lookup or database failure
 * ends the task with its own message to the sender.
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

public class UserGroupSet implements PCordSubcommand {

	/**
	 * args[0] is the name or id handed to UUIDManager and args[1] the group name; execute returns
	 * at once, and every reply reaches the sender from the scheduled task.
	 */
	@Override
	public void execute(CommandSender sender, String... args) {
		
		ProxyServer.getInstance().getScheduler().runAsync(PermissionsCordMain.getInstance(), () -> {
			
			try {
				// List.contains matches exactly, so a group name differing only in case is
				// reported as nonexistent.
				if(!PCordDB.getDatabase().getGroupList().contains(args[1])) {
					sender.sendMessage(new ComponentBuilder(String.format(LocalizationManager.getLocalizationManager().GROUP_NONEXISTENT, args[1])).color(ChatColor.RED).create());
					return;
				}
				
				String id;
				
				// Each lookup failure maps to a different message: IOException to a lookup error
				// with a printed stack trace, ArrayIndexOutOfBoundsException to not found, and
				// IllegalArgumentException to a bad id.
				try {
					id = UUIDManager.getInstance().getId(args[0]);
				}catch (IOException e) {
					sender.sendMessage(LocalizationManager.getLocalizationManager().UUID_ERROR_MESSAGE);
					e.printStackTrace();
					return;
				}catch (ArrayIndexOutOfBoundsException e) {
					sender.sendMessage(LocalizationManager.getLocalizationManager().UUID_NOT_FOUND);
					return;
				}catch (IllegalArgumentException e) {
					sender.sendMessage(LocalizationManager.getLocalizationManager().BAD_UUID);
					return;
				}
				
				// getPlayer gives null when the player is not connected, and then only the
				// database row is changed.
				ProxiedPlayer p = ProxyServer.getInstance().getPlayer(UUID.fromString(id));
				
				if(p != null) {
					
					for(String s : PCordDB.getDatabase().getUserGroups(id)) {
						
						for(String st : PCordDB.getDatabase().getGroupPerms(s)) {
							PermissionManager.removePermission(p, st);
						}
						
						// Ten rounds of adding each member's parents reach ancestors up to ten
						// levels away, and the Set keeps cycles from repeating. For example, vip
						// with parent member, whose parent is default, gains member in round 1 and
						// default in round 2. Iterating over a copy lets addAll grow the set
						// during the loop.
						Set<String> groups = new HashSet<>();
						groups.add(s);
						for(int i = 0; i < 10; i++) {
							for(String st : new ArrayList<>(groups)) {
								groups.addAll(PCordDB.getDatabase().getGroupParents(st));
							}
						}
						
						for(String st : groups) {
							for(String str : PCordDB.getDatabase().getGroupPerms(st)) {
								PermissionManager.removePermission(p, str);
							}
						}
						
						groups.clear();
						
						// The same set is refilled with the new group, so its ancestors' nodes are
						// granted again after each old group's removal pass.
						groups.add(args[1]);
						for(int i = 0; i < 10; i++) {
							for(String st : new ArrayList<>(groups)) {
								groups.addAll(PCordDB.getDatabase().getGroupParents(st));
							}
						}
						
						for(String st : groups) {
							for(String str : PCordDB.getDatabase().getGroupPerms(st)) {
								PermissionManager.setPermission(p, str);
							}
						}
						
					}
					
					// The new group's own nodes are also set here, even when the user had no
					// current groups and the loop above did nothing.
					for(String s : PCordDB.getDatabase().getGroupPerms(args[1])) {
						PermissionManager.setPermission(p, s);
					}
					
				}
				
				// The in-memory changes above are already applied by this point; the stored group
				// is written only now.
				PCordDB.getDatabase().userGroupSet(id, args[1]);
				// With the group stored, its parents' nodes and those still granted some other way are set
				if(p != null) PermissionManager.setStoredPermissions(p);
				sender.sendMessage(new TextComponent(String.format(LocalizationManager.getLocalizationManager().USER_GROUP_SET, args[0], args[1])));
				
			} catch (DatabaseException e) {
				sender.sendMessage(LocalizationManager.getLocalizationManager().DB_ERROR_MESSAGE);
				e.printStackTrace();
				return;
			}
			
		});
		
	}
	
}

package com.cysavik.permissionscord.permission;

import com.cysavik.permissionscord.db.DatabaseException;
import com.cysavik.permissionscord.db.PCordDB;
import com.cysavik.permissionscord.event.PermissionUpdateEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * Applies permission nodes to online players: a node written "-node" sets node false, any other
 * node sets it true. The forms that take a UUID do nothing while that player is offline; login
 * applies the stored permissions then.
 */
public class PermissionManager {

	public static void setPermission(ProxiedPlayer p, String permission) {
		if (permission.startsWith("-")) p.setPermission(permission.substring(1), false);
		else p.setPermission(permission, true);
	}

	public static void setPermission(String id, String permission) {
		ProxiedPlayer p = online(id);
		if (p != null) setPermission(p, permission);
	}

	/**
	 * Takes a plain node away; a "-node" is left alone.
	 */
	public static void removePermission(ProxiedPlayer p, String permission) {
		if (!permission.startsWith("-")) p.setPermission(permission, false);
	}

	public static void removePermission(String id, String permission) {
		ProxiedPlayer p = online(id);
		if (p != null) removePermission(p, permission);
	}

	/**
	 * Sets again every stored permission of the player, in the order login sets them: those of
	 * their groups (default when none) and the groups those inherit (ten levels), then their own.
	 * Called after nodes were taken away, so that nodes still granted some other way come back.
	 */
	public static void setStoredPermissions(ProxiedPlayer p) throws DatabaseException {
		String id = p.getUniqueId().toString();
		Set<String> groups = new HashSet<>(PCordDB.getDatabase().getUserGroups(id));
		if (groups.isEmpty()) groups.add("default");
		for (int i = 0; i < 10; i++) {
			for (String group : new ArrayList<>(groups)) groups.addAll(PCordDB.getDatabase().getGroupParents(group));
		}
		for (String group : groups) {
			for (String permission : PCordDB.getDatabase().getGroupPerms(group)) setPermission(p, permission);
		}
		for (String permission : PCordDB.getDatabase().getUserPerms(id)) setPermission(p, permission);
	}

	/**
	 * Fires a PermissionUpdateEvent for the player, for other plugins to hear.
	 */
	public static void callEvent(ProxiedPlayer p) {
		ProxyServer.getInstance().getPluginManager().callEvent(new PermissionUpdateEvent(p));
	}

	public static void callEvent(String id) {
		ProxiedPlayer p = online(id);
		if (p != null) callEvent(p);
	}

	private static ProxiedPlayer online(String id) {
		return ProxyServer.getInstance().getPlayer(UUID.fromString(id));
	}

}

package com.cysavik.permissionscord.permission;

import com.cysavik.permissionscord.event.PermissionUpdateEvent;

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

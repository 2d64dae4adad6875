package com.cysavik.permissionscord.event;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Event;

/**
 * This class represents a permission update event 
 * 
 * @see net.md_5.bungee.api.plugin.Event
 *
 */
public class PermissionUpdateEvent extends Event {
	
	private volatile ProxiedPlayer player;
	
	public PermissionUpdateEvent(ProxiedPlayer player) {
		this.player = player;
	}
	
	public synchronized ProxiedPlayer getPlayer() {
		return player;
	}

}

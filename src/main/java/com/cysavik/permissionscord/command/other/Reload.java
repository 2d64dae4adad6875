/*
 * Reloads the configuration, reopens the permission database from it, then recomputes the
 * permissions of every online player. The order is fixed: the configuration is read first, the old
 * database is closed, and a new SQL or YAML database is installed. Each player's groups, their
 * ancestors up to ten levels, the group permissions and the player's own permissions are then
 * applied. The locale file is reloaded last, so every message sent earlier in this method uses the
 * previous locale.
 */
package com.cysavik.permissionscord.command.other;

import com.cysavik.permissionscord.PermissionsCordMain;
import com.cysavik.permissionscord.command.PCordSubcommand;
import com.cysavik.permissionscord.db.DatabaseException;
import com.cysavik.permissionscord.db.PCordDB;
import com.cysavik.permissionscord.db.SQLDatabase;
import com.cysavik.permissionscord.db.YAMLDatabase;
import com.cysavik.permissionscord.filemanagers.ConfigurationManager;
import com.cysavik.permissionscord.localization.LocalizationFileManager;
import com.cysavik.permissionscord.localization.LocalizationManager;
import com.cysavik.permissionscord.permission.PermissionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.config.Configuration;

public class Reload implements PCordSubcommand {

	/**
	 * The locale file manager is passed in at construction and reused on each reload to re-read
	 * the locale file.
	 */
	private LocalizationFileManager lfm;
	
	public Reload(LocalizationFileManager localizationFileManager) {
		lfm = localizationFileManager;
	}

	@Override
	public void execute(CommandSender s, String... args) {
		ConfigurationManager cm = PermissionsCordMain.getInstance().getConfigurationManager();
		// The configuration is reloaded before it is read, so the database settings below come
		// from the file on disk.
		cm.reloadConfig();
		Configuration c = cm.getConfig();
		try {
			// Any failure while closing the old database is ignored, so a reload still goes ahead.
			PCordDB.getDatabase().close();
		} catch (DatabaseException e1) {}
		try {
			// sql.enabled chooses the backend. The SQL constructor takes the port as a string, so
			// the int setting is converted with Integer.toString.
			PCordDB.setDatabase(cm.getConfig().getBoolean("sql.enabled")
			? new SQLDatabase(c.getString("sql.address"), Integer.toString(c.getInt("sql.port")), c.getString("sql.database"), c.getString("sql.user"), c.getString("sql.password"), c.getString("sql.prefix"))
			: new YAMLDatabase());
		} catch (ClassNotFoundException e1) {
			// Each failure branch messages the sender only if it is a player. The console always
			// gets the text and a stack trace. Then it returns before players are refreshed or the
			// locale is reloaded.
			if (s instanceof ProxiedPlayer)
				s.sendMessage(new ComponentBuilder(LocalizationManager.getLocalizationManager().NODRIVER).color(ChatColor.RED).create());
			System.err.println(LocalizationManager.getLocalizationManager().NODRIVER);
			e1.printStackTrace();
			return;
		} catch (SQLException e1) {
			if (s instanceof ProxiedPlayer)
				s.sendMessage(new ComponentBuilder(LocalizationManager.getLocalizationManager().SQL_CONNECT_ERROR).color(ChatColor.RED).create());
			System.err.println(LocalizationManager.getLocalizationManager().SQL_CONNECT_ERROR);
			e1.printStackTrace();
			return;
		} catch (DatabaseException e1) {
			if (s instanceof ProxiedPlayer)
				s.sendMessage(new ComponentBuilder(LocalizationManager.getLocalizationManager().YAML_CREATE_ERROR).color(ChatColor.RED).create());
			System.err.println(LocalizationManager.getLocalizationManager().YAML_CREATE_ERROR);
			e1.printStackTrace();
			return;
		}
		for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers()) {
			try {
				List<String> permissions = new ArrayList<>();
				List<String> parents = new ArrayList<>();
				// A set holds the player's direct groups, and the parents found below are merged
				// into it.
				Set<String> groups = new HashSet<>(PCordDB.getDatabase().getUserGroups(p.getUniqueId().toString()));
				// Resolve parent groups up to ten levels deep
				for (int i = 0; i < 10; i++) {
					for (String str : groups) {
						parents.addAll(PCordDB.getDatabase().getGroupParents(str));
					}
					groups.addAll(parents);
				}
				for (String str : groups) {
					permissions.addAll(PCordDB.getDatabase().getGroupPerms(str));
				}
				// The user's own permissions are appended after all the group permissions, and
				// every entry is applied in that order.
				permissions.addAll(PCordDB.getDatabase().getUserPerms(p.getUniqueId().toString()));
				for (String str : permissions) {
					PermissionManager.setPermission(p, str);
				}
				// The event is fired once per player, after all of that player's permissions are
				// set.
				PermissionManager.callEvent(p);
			} catch (DatabaseException e) {
				String variableerror = String.format(LocalizationManager.getLocalizationManager().PERMISSION_REFRESH_ERROR, p.getName());
				s.sendMessage(new ComponentBuilder(variableerror).color(ChatColor.RED).create());
				System.err.println(variableerror);
				e.printStackTrace();
				// A database failure affects only this player. The sender and the console are
				// told, and the loop moves on to the next player.
				continue;
			}
		}
		// The locale file is re-read first, and a new LocalizationManager is then built from it
		// using the reloaded locale setting.
		this.lfm.reloadLocaleFile(cm.getConfig().getString("locale"));
		new LocalizationManager(cm.getConfig().getString("locale"), this.lfm);
		s.sendMessage(LocalizationManager.getLocalizationManager().RELOADED);
	}

}

/*
 * Keeps the permission groups as a YAML configuration read from groups.yml in the permissions
 * folder under the plugin's data folder, loaded lazily on first access and cached in one shared
 * field. Reads go through getGroups, which loads on demand; reloadGroups replaces the cached tree
 * from disk, saveGroups writes it back, and saveDefaultGroups copies the bundled groups.yml
 * resource out only when no file exists. Every I/O failure surfaces as a DatabaseException, and
 * all methods synchronize on the manager so load, save and reload don't interleave.
 */
package com.cysavik.permissionscord.filemanagers;

import com.google.common.io.ByteStreams;
import com.cysavik.permissionscord.PermissionsCordMain;
import com.cysavik.permissionscord.db.DatabaseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * This class manages the permissions groups
 * 
 *
 */
public class YAMLGroupManager {

	private volatile PermissionsCordMain plugin;

	public YAMLGroupManager(PermissionsCordMain p) {
		this.plugin = p;
	}

	/**
	 * Null until the first successful load; a failed load leaves it null, so the next getGroups
	 * call tries again.
	 */
	private volatile Configuration groups = null;

	/**
	 * Return the group file
	 * 
	 * @return Configuration file
	 */
	public synchronized Configuration getGroups() throws DatabaseException {
		if (groups == null) reloadGroups();
		return groups;
	}

	/**
	 * Reload, or load if needed, the group file
	 */
	public synchronized void reloadGroups() throws DatabaseException {
		try {
			groups = ConfigurationProvider.getProvider(YamlConfiguration.class)
					.load(new File(plugin.getDataFolder() + "/permissions/", "groups.yml"));
		} catch (IOException e) {
			throw new DatabaseException(e);
		}
	}

	/**
	 * Save the group file
	 */
	public synchronized void saveGroups() throws DatabaseException {
		try {
			ConfigurationProvider.getProvider(YamlConfiguration.class)
					.save(groups, new File(plugin.getDataFolder() + "/permissions/", "groups.yml"));
		} catch (IOException e) {
			throw new DatabaseException(e);
		}
	}

	/**
	 * Save the default group file to the disk if it doesn't exist
	 */
	public synchronized void saveDefaultGroups() throws DatabaseException {
		if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdir();

		File file = new File(plugin.getDataFolder() + "/permissions/", "groups.yml");

		if (!file.exists()) {
			try {
				file.createNewFile();
				try (InputStream is = plugin.getResourceAsStream("groups.yml");
					 OutputStream os = new FileOutputStream(file)) {
					ByteStreams.copy(is, os);
				}
			} catch (IOException e) {
				throw new DatabaseException(e);
			}
		}
	}

}

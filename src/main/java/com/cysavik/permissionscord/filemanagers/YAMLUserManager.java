/*
 * Holds user permission data as a YAML configuration from users.yml in the permissions folder of
 * the plugin's data folder, cached in a single lazily loaded field. getUsers loads it on first
 * use, reloadUsers rereads the file, saveUsers writes the cached tree back over it, and
 * saveDefaultUsers copies the bundled users.yml resource into place only if the file is missing,
 * leaving an existing file untouched. I/O errors are rethrown as DatabaseException and all methods
 * lock on the manager instance.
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
 * This class manages the permissions users
 * 
 *
 */
public class YAMLUserManager {

	private volatile PermissionsCordMain plugin;

	public YAMLUserManager(PermissionsCordMain p) {
		this.plugin = p;
	}

	private volatile Configuration users = null;

	/**
	 * Return the permissions files
	 * 
	 * @return Configuration file
	 */
	public synchronized Configuration getUsers() throws DatabaseException {
		if (users == null) reloadUsers();
		return users;
	}

	/**
	 * Reload, or load if needed, the permissions file
	 */
	public synchronized void reloadUsers() throws DatabaseException {
		try {
			// Assigned only after load returns, so an IOException leaves the previous tree, or
			// null, in place.
			users = ConfigurationProvider.getProvider(YamlConfiguration.class)
					.load(new File(plugin.getDataFolder() + "/permissions/", "users.yml"));
		} catch (IOException e) {
			throw new DatabaseException(e);
		}
	}

	/**
	 * Save the permissions file
	 */
	public synchronized void saveUsers() throws DatabaseException {
		try {
			ConfigurationProvider.getProvider(YamlConfiguration.class)
					.save(users, new File(plugin.getDataFolder() + "/permissions/", "users.yml"));
		} catch (IOException e) {
			throw new DatabaseException(e);
		}
	}

	/**
	 * Save the default permissions file to the disk if it doesn't exist
	 */
	public synchronized void saveDefaultUsers() throws DatabaseException {
		if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdir();

		File file = new File(plugin.getDataFolder() + "/permissions/", "users.yml");

		if (!file.exists()) {
			try {
				// The empty file is then filled from the bundled resource; both streams are closed
				// even if the copy fails.
				file.createNewFile();
				try (InputStream is = plugin.getResourceAsStream("users.yml");
					 OutputStream os = new FileOutputStream(file)) {
					ByteStreams.copy(is, os);
				}
			} catch (IOException e) {
				throw new DatabaseException(e);
			}
		}
	}

}

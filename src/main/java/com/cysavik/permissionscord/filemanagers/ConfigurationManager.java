package com.cysavik.permissionscord.filemanagers;

import com.google.common.io.ByteStreams;
import com.cysavik.permissionscord.PermissionsCordMain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * This class manages the config files
 * 
 *
 */
public class ConfigurationManager {

	private volatile PermissionsCordMain plugin;

	public ConfigurationManager(PermissionsCordMain p) {
		this.plugin = p;
	}

	private volatile Configuration config = null;

	/**
	 * Return the config file
	 * 
	 * @return Configuration file
	 */
	public synchronized Configuration getConfig() {
		if (config == null) reloadConfig();
		return config;
	}

	/**
	 * Reload, or load if needed, the config file
	 */
	public synchronized void reloadConfig() {
		try {
			config = ConfigurationProvider.getProvider(YamlConfiguration.class)
					.load(new File(plugin.getDataFolder(), "config.yml"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Save the config file
	 */
	public synchronized void saveConfig() {
		try {
			ConfigurationProvider.getProvider(YamlConfiguration.class)
					.save(config, new File(plugin.getDataFolder(), "config.yml"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Save the default config file to the disk if it doesn't exist
	 */
	public synchronized void saveDefaultConfig() {
		if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdir();

		File file = new File(plugin.getDataFolder(), "config.yml");

		if (!file.exists()) {
			try {
				file.createNewFile();
				try (InputStream is = plugin.getResourceAsStream("config.yml");
					 OutputStream os = new FileOutputStream(file)) {
					ByteStreams.copy(is, os);
				}
			} catch (IOException e) {
				throw new RuntimeException("Unable to create config file", e);
			}
		}
	}

}

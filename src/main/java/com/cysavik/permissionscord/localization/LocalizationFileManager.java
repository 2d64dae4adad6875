/*
 * Manages the locale YAML files kept in a locale folder under the plugin's data folder.
 * saveDefaultFiles writes out each bundled default locale that is missing and replaces any on-disk
 * copy whose version key is older than the bundled version. getLocaleFile then loads one locale
 * lazily into a single cached field, falling back to the bundled first default locale when the
 * file cannot be read.
 */
package com.cysavik.permissionscord.localization;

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
 * This class manages the locale files
 * 
 *
 */
public class LocalizationFileManager {

	private volatile PermissionsCordMain plugin;

	public LocalizationFileManager(PermissionsCordMain p) {
		this.plugin = p;
	}

	private volatile Configuration config = null;
	private final String[] DEFAULT_LOCALES = {
			"en-us",
			"es-es"
	};
	/**
	 * VERSIONS[i] is the bundled version of DEFAULT_LOCALES[i], so both arrays must keep the same
	 * length and order.
	 */
	private final int[] VERSIONS = {
			1,
			1
	};

	/**
	 * Return the locale file
	 * 
	 * @return Configuration file
	 */
	public synchronized Configuration getLocaleFile(String locale) {
		// Only one locale is cached: once loaded, later calls return it even if a different locale
		// is passed.
		if (config == null) reloadLocaleFile(locale);
		return config;
	}

	/**
	 * Reload, or load if needed, the locale file
	 */
	public synchronized void reloadLocaleFile(String locale) {
		try {
			config = ConfigurationProvider.getProvider(YamlConfiguration.class)
					.load(new File(new File(plugin.getDataFolder(), "locale"), locale + ".yml"));
		} catch (IOException e) {
			// If a locale was already loaded, a failed reload keeps it rather than switching to
			// the default.
			e.printStackTrace();
			// With no locale loaded yet, the shipped default locale stands in for the missing file
			if (config == null) config = ConfigurationProvider.getProvider(YamlConfiguration.class)
					.load(plugin.getResourceAsStream(DEFAULT_LOCALES[0] + ".yml"));
		}
	}

	/**
	 * Save the default locale files to the disk if they don't exist
	 */
	public synchronized void saveDefaultFiles() {
		if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdir();

		File folder = new File(plugin.getDataFolder(), "locale");
		folder.mkdir();
		for (String locale : DEFAULT_LOCALES) {
			File file = new File(folder, String.format("%s.yml", locale));
			if (file.exists()) {
				try {
					Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
					// Recovers the locale's index so its bundled version can be looked up in
					// VERSIONS.
					int number = -1;
					for (int i = 0; i < DEFAULT_LOCALES.length; i++) {
						if (DEFAULT_LOCALES[i].equals(locale)) {
							number = i;
							break;
						}
					}
					if (number == -1) return;
					// A missing version key reads as 0, so for example a file without one is below
					// version 1 and gets replaced by the bundled copy.
					if (config.getInt("version") < VERSIONS[number]) {
						if (file.delete()) {
							file.createNewFile();
							try (InputStream is = plugin.getResourceAsStream(String.format("%s.yml", locale));
								 OutputStream os = new FileOutputStream(file)) {
								ByteStreams.copy(is, os);
							}
						}
					}
				} catch (IOException e) {
					// Errors are handled per locale, so the loop goes on with the remaining
					// locales.
					System.err.println("Unable to update locale file");
					e.printStackTrace();
				}
			} else {
				try {
					file.createNewFile();
					try (InputStream is = plugin.getResourceAsStream(String.format("%s.yml", locale));
						 OutputStream os = new FileOutputStream(file)) {
						ByteStreams.copy(is, os);
					}
				} catch (IOException e) {
					System.err.println("Unable to create locale file");
					e.printStackTrace();
				}
			}
		}
	}

}

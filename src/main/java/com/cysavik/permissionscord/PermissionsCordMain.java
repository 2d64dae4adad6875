/*
 * Bootstraps the plugin when the proxy enables it: it writes the default config and locale files,
 * upgrades an old config in place, picks SQL or YAML storage, and only then registers the perms
 * and pcord commands. A failed storage setup returns early and leaves both commands unregistered.
 * Shutdown closes whatever storage was set.
 */
package com.cysavik.permissionscord;

import com.cysavik.permissionscord.command.CommandPCord;
import com.cysavik.permissionscord.command.CommandPerms;
import com.cysavik.permissionscord.db.DatabaseException;
import com.cysavik.permissionscord.db.PCordDB;
import com.cysavik.permissionscord.db.SQLDatabase;
import com.cysavik.permissionscord.db.YAMLDatabase;
import com.cysavik.permissionscord.eventlisteners.JoinListener;
import com.cysavik.permissionscord.filemanagers.ConfigurationManager;
import com.cysavik.permissionscord.localization.LocalizationFileManager;
import com.cysavik.permissionscord.localization.LocalizationManager;

import java.sql.SQLException;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;

public class PermissionsCordMain extends Plugin {

    /**
     * Gets the configuration manager for PCord's config.yml
     *
     * @return The configuration manager
     */
    public synchronized ConfigurationManager getConfigurationManager() {
        return cm;
    }

    /**
     * Gets the PermissionsCord singleton instance
     *
     * @return The instance
     */
    public static synchronized PermissionsCordMain getInstance() {
        return instance;
    }

    /**
     * Default PermissionsCordMain constructor; registers this object as the singleton instance.
     */
    public PermissionsCordMain() { instance = this; }

    /**
     * Set in onEnable, so this is null until the proxy has enabled the plugin.
     */
    private ConfigurationManager cm = null;
    /**
     * Assigned by the constructor; volatile plus the synchronized getter let other threads see the
     * last constructed instance.
     */
    private static volatile PermissionsCordMain instance;

    @Override
    public void onEnable() {
        cm = new ConfigurationManager(this);
        // The defaults must exist on disk before getConfig is read below.
        cm.saveDefaultConfig();
        LocalizationFileManager lfm = new LocalizationFileManager(this);
        lfm.saveDefaultFiles();

        Configuration c = cm.getConfig();
        // Upgrade older config versions to the current format
        if(c.get("configVersion").equals("1.0.0")) {
            c.set("configVersion", "3");
            c.set("sql.prefix", "");
            c.set("cacheIds", true);
            c.set("locale", "en-us");
            cm.saveConfig();
        }
        else if(c.get("configVersion").equals("1.0.1")) {
            c.set("configVersion", "3");
            c.set("cacheIds", true);
            c.set("locale", "en-us");
            cm.saveConfig();
        } else if(c.get("configVersion").equals("1.0.2")) {
            c.set("configVersion", "3");
            c.set("locale", "en-us");
            cm.saveConfig();
        }

        // Built after the upgrade, so locale is present even when an older config was just
        // converted.
        new LocalizationManager(c.getString("locale"), lfm);

        getProxy().getPluginManager().registerListener(this, new JoinListener());

        try {
            // The sql.enabled flag picks the backend, and the port is read as an int and passed on
            // as a string. Every catch below prints a cause and returns, so the commands are never
            // registered when storage could not be set up.
            PCordDB.setDatabase(cm.getConfig().getBoolean("sql.enabled") ?
                    new SQLDatabase(c.getString("sql.address"), Integer.toString(c.getInt("sql.port")),
                            c.getString("sql.database"), c.getString("sql.user"), c.getString("sql.password"),
                            c.getString("sql.prefix")) :
                            new YAMLDatabase());
        } catch (ClassNotFoundException e) {
            System.err.println("PermissionsCord could not find the SQL driver class.");
            e.printStackTrace();
            return;
        } catch (SQLException e) {
            System.err.println("PermissionsCord could not connect to your SQL database. Make sure your database is " +
                    "running and the plugin is set up correctly.");
            e.printStackTrace();
            return;
        } catch (DatabaseException e) {
            System.err.println("PermissionsCord could not create permission files.");
            e.printStackTrace();
            return;
        }

        getProxy().getPluginManager().registerCommand(this, new CommandPerms());
        getProxy().getPluginManager().registerCommand(this, new CommandPCord(lfm));
    }

    @Override
    public void onDisable() {
        // The database stays null when onEnable returned before setDatabase succeeded, so there is
        // nothing to close; a failure while closing is ignored during shutdown.
        if(PCordDB.getDatabase() == null) return;
        try {
            PCordDB.getDatabase().close();
        } catch (DatabaseException ignored) { }
    }
}

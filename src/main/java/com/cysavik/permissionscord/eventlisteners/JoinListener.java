package com.cysavik.permissionscord.eventlisteners;

import com.cysavik.permissionscord.PermissionsCordMain;
import com.cysavik.permissionscord.db.DatabaseException;
import com.cysavik.permissionscord.db.PCordDB;
import com.cysavik.permissionscord.localization.LocalizationManager;
import com.cysavik.permissionscord.mcuuid.UUIDManager;
import com.cysavik.permissionscord.permission.PermissionManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

/**
 * This class handles all join events
 * 
 * @see net.md_5.bungee.api.plugin.Listener
 *
 */
public class JoinListener implements Listener {
	
	@EventHandler(priority = -128)
	public void onJoin(PostLoginEvent e) {
		// Get UUID
		String id = e.getPlayer().getUniqueId().toString();
		// Cache UUID if specified in config
		if (PermissionsCordMain.getInstance().getConfigurationManager().getConfig().getBoolean("cacheIds")) {
			UUIDManager.getInstance().cache(e.getPlayer().getName(), id);
		}
		// Set permissions
		try {
			// Get user's groups and all of those groups' inherited groups
			List<String> p = new ArrayList<>();
			Set<String> userGroups = new HashSet<String>(PCordDB.getDatabase().getUserGroups(id));
			if (userGroups.isEmpty()) userGroups.add("default");
			// Perform 10 iterations to find all inherited groups
			for (int i = 0; i < 10; i++) {
				for (String gr : new ArrayList<String>(userGroups)) {
					userGroups.addAll(PCordDB.getDatabase().getGroupParents(gr));
				}
			}
			// Get all of the groups' permissions
			for (String group : userGroups) {
				p.addAll(PCordDB.getDatabase().getGroupPerms(group));
			}
			// Finally, grab the user's permissions
			p.addAll(PCordDB.getDatabase().getUserPerms(id));
			// Set all of the user's permissions
			for (String perm : p) {
				PermissionManager.setPermission(e.getPlayer(), perm);
			}
			// Call the single event at the end of setting permissions
			PermissionManager.callEvent(e.getPlayer());
		} catch (DatabaseException DBE) {
			// Output an error if user's permissions failed to be set
			System.err.println(String.format(LocalizationManager.getLocalizationManager().LOGIN_ERROR, e.getPlayer().getName()));
			DBE.printStackTrace();
		}
	}

}

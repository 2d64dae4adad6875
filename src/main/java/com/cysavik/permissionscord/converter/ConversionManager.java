/*
 * Imports permissions from the proxy's own config.yml into the PCordDB store and then applies the
 * result to online players. convert branches on the ConversionType fixed at construction. For
 * BUNGEECORD it reads groups and their nodes, reads users and their groups, and turns user keys
 * that are not UUIDs into UUIDs through UUIDGet in batches. It writes only the groups, nodes and
 * memberships not already stored, then rebuilds each online player's nodes from their groups,
 * those groups' ancestors and their own user nodes. Each stage reports a failure and stops the
 * conversion.
 */
package com.cysavik.permissionscord.converter;

import com.cysavik.permissionscord.db.DatabaseException;
import com.cysavik.permissionscord.db.PCordDB;
import com.cysavik.permissionscord.permission.PermissionManager;
import com.cysavik.uuidget.UUIDGet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class ConversionManager {
	
	private ConversionType type;
	/**
	 * These are message templates whose %TYPE or %NAME placeholder is filled with String.replace
	 * before sending.
	 */
	private String unknowntype, starting, refresherror;
	private TextComponent noaccess, fetcherror, writeerror, success;
	
	public ConversionManager(ConversionType type) {
		this.type = type;
		unknowntype = "Unknown conversion type \"%TYPE\".";
		starting = "Starting conversion from type: %TYPE";
		refresherror = "A database exception occurred while refreshing permission data for %NAME.";
		noaccess = new TextComponent("Could not access the BungeeCord config file.");
		noaccess.setColor(ChatColor.RED);
		fetcherror = new TextComponent("An error occurred while fetching UUIDs. Conversion cancelled; your database has not been modified.");
		fetcherror.setColor(ChatColor.RED);
		writeerror = new TextComponent("A database error occurred while writing permission data.");
		writeerror.setColor(ChatColor.RED);
		success = new TextComponent("Success! Conversion complete.");
	}
	
	public void convert(CommandSender sender) {
		
		String stype = type.toString();
		switch(type) {
		
		case BUNGEECORD:
			
			// The start message goes to a player sender and always to standard output, so a
			// console sender sees it only once.
			String rstype = starting.replace("%TYPE", stype);
			if(sender instanceof ProxiedPlayer) sender.sendMessage(new TextComponent(rstype));
			System.out.println(rstype);
			
			Configuration bconfig;
			try {
				// new File("").getAbsolutePath() is the process's working directory, so this reads
				// config.yml from that directory.
				bconfig = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(new File("").getAbsolutePath() + "/config.yml"));
			} catch (IOException e) {
				if(sender instanceof ProxiedPlayer) sender.sendMessage(noaccess);
				e.printStackTrace();
				return;
			}
			HashMap<String, List<String>> hgroups = new HashMap<>();
			HashMap<String, List<String>> husers = new HashMap<>();
			
			try {
				System.out.println("Importing groups...");
				// Each key under permissions is a group name, and its value is that group's list
				// of nodes.
				for(String s : bconfig.getSection("permissions").getKeys()) {
					System.out.println("Importing permissions for group \"" + s + "\"");
					hgroups.put(s, bconfig.getStringList("permissions." + s));
				}
				
				System.out.println("Importing users...");
				List<String> fetch = new ArrayList<>();
				HashMap<String, UUID> ids = new HashMap<>();
				for(String s : bconfig.getSection("groups").getKeys()) {
					// A 36-character key is taken as a hyphenated UUID and used as the user id
					// directly; any other key is queued as a name to resolve.
					if(s.length() == 36) {
						husers.put(s, bconfig.getStringList("groups." + s));
						continue;
					}
					
					// Names are fetched in batches of at most 100, with a full batch sent before
					// the 101st name is queued. For example, 250 names give fetches of 100 and 100
					// here, and the last 50 are fetched after the loop.
					if(fetch.size() >= 100) {
						ids.putAll(UUIDGet.bulkFetch(fetch.toArray(new String[fetch.size()])));
						fetch.clear();
					}
					
					fetch.add(s);
				}
				if(fetch.size() > 0) ids.putAll(UUIDGet.bulkFetch(fetch.toArray(new String[fetch.size()])));
				// Only names that UUIDGet returned appear in ids, so unresolved names get no
				// memberships. Their group list is still read under the original name key.
				for(String s : ids.keySet()) {
					husers.put(ids.get(s).toString(), bconfig.getStringList("groups." + s));
				}
				
			} catch (IOException e) {
				// Nothing has been written to the database when this stage fails.
				sender.sendMessage(fetcherror);
				e.printStackTrace();
				return;
			}
			
			try {
				System.out.println("Writing data...");
				// The group list is read once; groups created in the loop are absent from it, but
				// each hgroups key occurs only once.
				List<String> groups = PCordDB.getDatabase().getGroupList();
				for(String s : hgroups.keySet()) {
					if(!groups.contains(s)) PCordDB.getDatabase().createGroup(s);
					List<String> groupperms = PCordDB.getDatabase().getGroupPerms(s);
					for(String perm : hgroups.get(s)) {
						if(!groupperms.contains(perm)) PCordDB.getDatabase().addGroupPerm(s, perm);
					}
				}
				
				for(String s : husers.keySet()) {
					List<String> usergroups = PCordDB.getDatabase().getUserGroups(s);
					for(String group : husers.get(s)) {
						// A membership is added only if it is not already stored, except
						// "default", which is added every time it is listed.
						if(!usergroups.contains(group) || group.equals("default")) PCordDB.getDatabase().userGroupAdd(s, group);
					}
				}
			} catch (DatabaseException e) {
				sender.sendMessage(writeerror);
				e.printStackTrace();
				return;
			}
			
			System.out.println("Applying permissions...");
			// A player with no stored groups is treated as a member of "default"; ancestors are
			// expanded for ten rounds, as in UserGroupSet.
			for(ProxiedPlayer p : ProxyServer.getInstance().getPlayers()) {
				try {
					List<String> permissions = new ArrayList<>();
					Set<String> groups = new HashSet<>(PCordDB.getDatabase().getUserGroups(p.getUniqueId().toString()));
					if(groups.isEmpty()) groups.add("default");
					for(int i = 0; i < 10; i++) {
						for(String s : new ArrayList<>(groups)) {
							groups.addAll(PCordDB.getDatabase().getGroupParents(s));
						}
					}
					for(String s : groups) {
						permissions.addAll(PCordDB.getDatabase().getGroupPerms(s));
					}
					permissions.addAll(PCordDB.getDatabase().getUserPerms(p.getUniqueId().toString()));
					
					for(String s : permissions) {
						PermissionManager.setPermission(p, s);
					}
					
					// callEvent runs only after every node for this player is set.
					PermissionManager.callEvent(p);
				} catch (DatabaseException e) {
					// The first failing player ends the conversion, so later players are not
					// refreshed and no success message is sent.
					String variableerror = refresherror.replace("%NAME", p.getName());
					sender.sendMessage(new ComponentBuilder(variableerror).color(ChatColor.RED).create());
					e.printStackTrace();
					return;
				}
			}
			sender.sendMessage(success);
			
			return;
			
		// Reached for any constant other than BUNGEECORD.
		default:
			
			String variableunknown = unknowntype.replace("%TYPE", stype);
			sender.sendMessage(new ComponentBuilder(variableunknown).color(ChatColor.RED).create());
			return;
			
		}
		
	}
	
}

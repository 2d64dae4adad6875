/*
 * Resolves player names to UUID strings by checking a name-to-ID map, then the proxy's online
 * players, then a blocking remote fetch. One shared instance, created on first request, holds the
 * map, which cache can also fill directly.
 */
package com.cysavik.permissionscord.mcuuid;

import com.cysavik.permissionscord.PermissionsCordMain;
import com.cysavik.uuidget.UUIDGet;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * Stores name-ID pairs so that player UUIDs don't have to be looked up again.
 */
public class UUIDManager {
    /**
     * Maps names to UUID text; filled by cache and by remote fetches when caching is enabled.
     */
    private HashMap<String, String> ids;

    private UUIDManager() {
        ids = new HashMap<String, String>();
    }

    /**
     * This does a <b>synchronous</b> UUID lookup
     *
     * @param name The username to fetch the ID from
     * @return The UUID of the player
     * @throws IOException                   If the lookup fails
     */
    public String getId(String name) throws IOException, ArrayIndexOutOfBoundsException, IllegalArgumentException {
        // Input of 36 characters is taken as a UUID already: fromString throws
        // IllegalArgumentException if it doesn't parse, otherwise it is returned unchanged.
        if(name.length() == 36) {
            UUID.fromString(name);
            return name;
        }
        if (ids.containsKey(name)) {
            return ids.get(name);
        } else {
            // Online players are answered by the proxy and never stored in the map.
            ProxiedPlayer p = ProxyServer.getInstance().getPlayer(name);
            if(p != null) {
                return p.getUniqueId().toString();
            } else {
                String id = UUIDGet.fetch(name).toString();
                // Only remote results are stored, and only when the config's cacheIds flag is
                // true.
                if (PermissionsCordMain.getInstance().getConfigurationManager().getConfig().getBoolean("cacheIds")) {
                    ids.put(name, id);
                }
                return id;
            }
        }
    }

    /**
     * Cache a name-ID pair
     *
     * @param name The name to cache the ID to
     * @param id   The UUID to cache
     */
    public void cache(String name, String id) {
        ids.put(name, id);
    }

    private static UUIDManager instance = null;

    public static UUIDManager getInstance() {
        if (instance == null) {
            instance = new UUIDManager();
        }
        return instance;
    }
}

/*
 * Stand-in for UUIDGet, the maker's own name-to-UUID library, whose lookup server cannot be had
 * here. It answers as an offline-mode proxy does: a name that a Minecraft account can have (3 to 16
 * letters, digits or underscores) gets the UUID of "OfflinePlayer:" + name; any other name has no
 * account.
 */
package com.cysavik.uuidget;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class UUIDGet {
    private static final Pattern ACCOUNT_NAME = Pattern.compile("[A-Za-z0-9_]{3,16}");

    /**
     * @throws ArrayIndexOutOfBoundsException if no account has that name
     */
    public static UUID fetch(String name) throws IOException {
        if (!ACCOUNT_NAME.matcher(name).matches()) throw new ArrayIndexOutOfBoundsException("No account named " + name);
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the UUID of each name that has an account; the other names are left out
     */
    public static Map<String, UUID> bulkFetch(String... names) throws IOException {
        Map<String, UUID> ids = new HashMap<>();
        for (String name : names) {
            if (ACCOUNT_NAME.matcher(name).matches()) ids.put(name, fetch(name));
        }
        return ids;
    }
}

/*
 * Loads one locale's message file and turns each message key into a ready-to-send chat object, so
 * that command and event code can fetch text without reading the file again. The constructor reads
 * every key once, through the Configuration that LocalizationFileManager returns for the locale.
 * Messages come out in one of three forms: colored component arrays, help lines that join a
 * command's syntax to its translated description, and raw strings. Construction ends by publishing
 * the new object as the shared instance that getLocalizationManager returns.
 */
package com.cysavik.permissionscord.localization;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.config.Configuration;

/**
 * Holds all message fields as finals, each set exactly once in the constructor. Callers that have
 * a reference therefore see one consistent set of messages for one locale.
 */
public class LocalizationManager {
    /*
     * Normal
     */
    public final BaseComponent[] DB_ERROR_MESSAGE;
    public final BaseComponent[] UUID_ERROR_MESSAGE;
    public final BaseComponent[] UUID_NOT_FOUND;
    public final BaseComponent[] BAD_UUID;
    public final BaseComponent[] GROUPS;
    public final BaseComponent[] PERMISSIONS;
    public final BaseComponent[] PARENTS;
    public final BaseComponent[] UNKNOWN_CONVERSION_TYPE;
    public final BaseComponent[] RELOADED;

    /*
     * Commands
     */

    public final TextComponent VIEW_HELP;
    public final TextComponent VIEW_USER;
    public final TextComponent VIEW_GROUP;
    public final TextComponent ADD_USER_PERM;
    public final TextComponent REMOVE_USER_PERM;
    public final TextComponent DELETE_USER;
    public final TextComponent CREATE_GROUP;
    public final TextComponent DELETE_GROUP;
    public final TextComponent ADD_GROUP_PERM;
    public final TextComponent REMOVE_GROUP_PERM;
    public final TextComponent SET_USER_GROUP;
    public final TextComponent ADD_USER_GROUP;
    public final TextComponent REMOVE_USER_GROUP;
    public final TextComponent SET_GROUP_PARENT;
    public final TextComponent ADD_GROUP_PARENT;
    public final TextComponent REMOVE_GROUP_PARENT;
    public final TextComponent RELOAD;
    public final TextComponent CONVERT;
    public final TextComponent LIST_GROUPS;

    /*
     * Command Errors / Admonitions
     */

    public final TextComponent COMMAND_PLAYER_ONLY;
    public final TextComponent UNKNOWN_SUBCOMMAND;
    public final TextComponent TYPE_FOR_LIST;

    /*
     * Special Messages
     */

    public final String GROUP_NONEXISTENT;
    public final String GROUP_EXISTS;
    public final String GROUP_PERM_ADDED;
    public final String GROUP_CREATED;
    public final String GROUP_DELETED;
    public final String GROUP_PARENT_ADDED;
    public final String GROUP_PARENT_REMOVED;
    public final String GROUP_PARENT_SET;
    public final String GROUP_PERM_REMOVED;
    public final String GROUP_PERM_DATA;
    public final String SUPPORTED_CONVERSION_TYPES;
    public final String NODRIVER;
    public final String SQL_CONNECT_ERROR;
    public final String YAML_CREATE_ERROR;
    public final String PERMISSION_REFRESH_ERROR;
    public final String LOGIN_ERROR;
    public final String USER_PERM_ADDED;
    public final String USER_PERM_REMOVED;
    public final String USER_DATA;
    public final String USER_GROUP_ADDED;
    public final String USER_GROUP_REMOVED;
    public final String USER_GROUP_SET;
    public final String USER_DELETED;
    public final String HELP_PAGE;
    public final String GROUPS_PLAYER_HAS;
    public final String USAGE;

    /**
     * The locale is passed straight to LocalizationFileManager, and every field is then filled
     * from the Configuration that comes back. All assignments happen before the instance is
     * published on the last line.
     */
    public LocalizationManager(String locale, LocalizationFileManager lfm) {
        Configuration c = lfm.getLocaleFile(locale);
        /*
         * Normal
         */
        DB_ERROR_MESSAGE = new ComponentBuilder(c.getString("DB_ERROR_MESSAGE")).color(ChatColor.RED).create();
        UUID_ERROR_MESSAGE = new ComponentBuilder(c.getString("UUID_ERROR_MESSAGE")).color(ChatColor.RED).create();
        UUID_NOT_FOUND = new ComponentBuilder(c.getString("UUID_NOT_FOUND")).color(ChatColor.RED).create();
        BAD_UUID = new ComponentBuilder(c.getString("BAD_UUID")).color(ChatColor.RED).create();
        // These labels take no color call, so they render in the client's default color.
        GROUPS = new ComponentBuilder(c.getString("GROUPS")).create();
        PERMISSIONS = new ComponentBuilder(c.getString("PERMISSIONS")).create();
        PARENTS = new ComponentBuilder(c.getString("PARENTS")).create();
        UNKNOWN_CONVERSION_TYPE = new ComponentBuilder(c.getString("UNKNOWN_CONVERSION_TYPE")).color(ChatColor.RED).create();
        RELOADED = new ComponentBuilder(c.getString("RELOADED")).create();

        /*
         * Commands
         */

        VIEW_HELP = new TextComponent( "/pcord help <Page>");
        VIEW_HELP.setColor(ChatColor.AQUA);
        TextComponent vh1 = new TextComponent(" - " + c.getString("VIEW_HELP"));
        vh1.setColor(ChatColor.GREEN);
        // Adding the description as an extra makes it render right after the syntax in one
        // message. The child's green color overrides the aqua it would otherwise inherit from the
        // parent.
        VIEW_HELP.addExtra(vh1);

        VIEW_USER = new TextComponent( "/pcord user <Name>");
        VIEW_USER.setColor(ChatColor.AQUA);
        TextComponent vu1 = new TextComponent(" - " + c.getString("VIEW_USER"));
        vu1.setColor(ChatColor.GREEN);
        VIEW_USER.addExtra(vu1);

        VIEW_GROUP = new TextComponent( "/pcord group <Name>");
        VIEW_GROUP.setColor(ChatColor.AQUA);
        TextComponent vg1 = new TextComponent(" - " + c.getString("VIEW_GROUP"));
        vg1.setColor(ChatColor.GREEN);
        VIEW_GROUP.addExtra(vg1);

        ADD_USER_PERM = new TextComponent("/pcord user <Name> add <Perm>");
        ADD_USER_PERM.setColor(ChatColor.AQUA);
        TextComponent aup1 = new TextComponent(" - " + c.getString("ADD_USER_PERM"));
        aup1.setColor(ChatColor.GREEN);
        ADD_USER_PERM.addExtra(aup1);

        REMOVE_USER_PERM = new TextComponent("/pcord user <Name> remove <Perm>");
        REMOVE_USER_PERM.setColor(ChatColor.AQUA);
        TextComponent rup1 = new TextComponent(" - " + c.getString("REMOVE_USER_PERM"));
        rup1.setColor(ChatColor.GREEN);
        REMOVE_USER_PERM.addExtra(rup1);

        DELETE_USER = new TextComponent("/pcord user <Name> delete");
        DELETE_USER.setColor(ChatColor.AQUA);
        TextComponent du1 = new TextComponent(" - " + c.getString("DELETE_USER"));
        du1.setColor(ChatColor.GREEN);
        DELETE_USER.addExtra(du1);

        CREATE_GROUP = new TextComponent("/pcord group <Name> create");
        CREATE_GROUP.setColor(ChatColor.AQUA);
        TextComponent cg1 = new TextComponent(" - " + c.getString("CREATE_GROUP"));
        cg1.setColor(ChatColor.GREEN);
        CREATE_GROUP.addExtra(cg1);

        DELETE_GROUP = new TextComponent("/pcord group <Name> delete");
        DELETE_GROUP.setColor(ChatColor.AQUA);
        TextComponent dg1 = new TextComponent(" - " + c.getString("DELETE_GROUP"));
        dg1.setColor(ChatColor.GREEN);
        DELETE_GROUP.addExtra(dg1);

        ADD_GROUP_PERM = new TextComponent("/pcord group <Name> add <Perm>");
        ADD_GROUP_PERM.setColor(ChatColor.AQUA);
        TextComponent agp1 = new TextComponent(" - " + c.getString("ADD_GROUP_PERM"));
        agp1.setColor(ChatColor.GREEN);
        ADD_GROUP_PERM.addExtra(agp1);

        REMOVE_GROUP_PERM = new TextComponent("/pcord group <Name> remove <Perm>");
        REMOVE_GROUP_PERM.setColor(ChatColor.AQUA);
        TextComponent rgp1 = new TextComponent(" - " + c.getString("REMOVE_GROUP_PERM"));
        rgp1.setColor(ChatColor.GREEN);
        REMOVE_GROUP_PERM.addExtra(rgp1);

        SET_USER_GROUP = new TextComponent("/pcord user <Name> group set <Group>");
        SET_USER_GROUP.setColor(ChatColor.AQUA);
        TextComponent sug1 = new TextComponent(" - " + c.getString("SET_USER_GROUP"));
        sug1.setColor(ChatColor.GREEN);
        SET_USER_GROUP.addExtra(sug1);

        ADD_USER_GROUP = new TextComponent("/pcord user <Name> group add <Group>");
        ADD_USER_GROUP.setColor(ChatColor.AQUA);
        TextComponent aug1 = new TextComponent(" - " + c.getString("ADD_USER_GROUP"));
        aug1.setColor(ChatColor.GREEN);
        ADD_USER_GROUP.addExtra(aug1);

        REMOVE_USER_GROUP = new TextComponent("/pcord user <Name> group remove <Group>");
        REMOVE_USER_GROUP.setColor(ChatColor.AQUA);
        TextComponent rug1 = new TextComponent(" - " + c.getString("REMOVE_USER_GROUP"));
        rug1.setColor(ChatColor.GREEN);
        REMOVE_USER_GROUP.addExtra(rug1);

        SET_GROUP_PARENT = new TextComponent("/pcord group <Name> parents set <Group>");
        SET_GROUP_PARENT.setColor(ChatColor.AQUA);
        TextComponent sgp1 = new TextComponent(" - " + c.getString("SET_GROUP_PARENT"));
        sgp1.setColor(ChatColor.GREEN);
        SET_GROUP_PARENT.addExtra(sgp1);

        ADD_GROUP_PARENT = new TextComponent("/pcord group <Name> parents add <Group>");
        ADD_GROUP_PARENT.setColor(ChatColor.AQUA);
        TextComponent agp2 = new TextComponent(" - " + c.getString("ADD_GROUP_PARENT"));
        agp2.setColor(ChatColor.GREEN);
        ADD_GROUP_PARENT.addExtra(agp2);

        REMOVE_GROUP_PARENT = new TextComponent("/pcord group <Name> parents remove <Group>");
        REMOVE_GROUP_PARENT.setColor(ChatColor.AQUA);
        TextComponent rgp2 = new TextComponent(" - " + c.getString("REMOVE_GROUP_PARENT"));
        rgp2.setColor(ChatColor.GREEN);
        REMOVE_GROUP_PARENT.addExtra(rgp2);

        RELOAD = new TextComponent("/pcord reload");
        RELOAD.setColor(ChatColor.AQUA);
        TextComponent r1 = new TextComponent(" - " + c.getString("RELOAD"));
        r1.setColor(ChatColor.GREEN);
        RELOAD.addExtra(r1);

        CONVERT = new TextComponent("/pcord convert <Type>");
        CONVERT.setColor(ChatColor.AQUA);
        TextComponent c1 = new TextComponent(" - " + c.getString("CONVERT"));
        c1.setColor(ChatColor.GREEN);
        CONVERT.addExtra(c1);

        LIST_GROUPS = new TextComponent("/pcord groups");
        LIST_GROUPS.setColor(ChatColor.AQUA);
        TextComponent lg1 = new TextComponent(" - " + c.getString("LIST_GROUPS"));
        lg1.setColor(ChatColor.GREEN);
        LIST_GROUPS.addExtra(lg1);

        /*
         * Command Errors / Admonitions
         */

        COMMAND_PLAYER_ONLY = new TextComponent(c.getString("COMMAND_PLAYER_ONLY"));
        // "%s" marks where the help command is inserted into the message
        String[] us = c.getString("UNKNOWN_SUBCOMMAND").split("%s");
        // The text before the first "%s" becomes the red parent. For example, "Unknown subcommand,
        // use %s to see all" splits into "Unknown subcommand, use " and " to see all", which
        // renders as red, then white "/pcord help", then red.
        UNKNOWN_SUBCOMMAND = new TextComponent(us[0]);
        UNKNOWN_SUBCOMMAND.setColor(ChatColor.RED);
        TextComponent us1 = new TextComponent("/pcord help");
        us1.setColor(ChatColor.WHITE);
        UNKNOWN_SUBCOMMAND.addExtra(us1);
        // If the message has no "%s", or "%s" is its last part, split returns a single element
        // because trailing empty pieces are dropped. The tail is then empty, and "/pcord help"
        // ends up at the end of the text. Any text after a second "%s" is not used.
        TextComponent us2 = new TextComponent(us.length > 1 ? us[1] : "");
        us2.setColor(ChatColor.RED);
        UNKNOWN_SUBCOMMAND.addExtra(us2);

        // Follows the same "%s" splitting as UNKNOWN_SUBCOMMAND, but in gold instead of red. For
        // example, "Type %s for a list" renders as gold "Type ", white "/pcord help", and gold "
        // for a list".
        String[] tfl = c.getString("TYPE_FOR_LIST").split("%s");
        TYPE_FOR_LIST = new TextComponent(tfl[0]);
        TYPE_FOR_LIST.setColor(ChatColor.GOLD);
        TextComponent tfl1 = new TextComponent("/pcord help");
        tfl1.setColor(ChatColor.WHITE);
        TYPE_FOR_LIST.addExtra(tfl1);
        TextComponent tfl2 = new TextComponent(tfl.length > 1 ? tfl[1] : "");
        tfl2.setColor(ChatColor.GOLD);
        TYPE_FOR_LIST.addExtra(tfl2);

        /*
         * Special Messages
         */

        GROUP_NONEXISTENT = c.getString("GROUP_NONEXISTENT");
        GROUP_EXISTS = c.getString("GROUP_EXISTS");
        GROUP_PERM_ADDED = c.getString("GROUP_PERM_ADDED");
        GROUP_CREATED = c.getString("GROUP_CREATED");
        GROUP_DELETED = c.getString("GROUP_DELETED");
        GROUP_PARENT_ADDED = c.getString("GROUP_PARENT_ADDED");
        GROUP_PARENT_REMOVED = c.getString("GROUP_PARENT_REMOVED");
        GROUP_PARENT_SET = c.getString("GROUP_PARENT_SET");
        GROUP_PERM_REMOVED = c.getString("GROUP_PERM_REMOVED");
        GROUP_PERM_DATA = c.getString("GROUP_PERM_DATA");
        SUPPORTED_CONVERSION_TYPES = c.getString("SUPPORTED_CONVERSION_TYPES");
        NODRIVER = c.getString("NODRIVER");
        SQL_CONNECT_ERROR = c.getString("SQL_CONNECT_ERROR");
        YAML_CREATE_ERROR = c.getString("YAML_CREATE_ERROR");
        PERMISSION_REFRESH_ERROR = c.getString("PERMISSION_REFRESH_ERROR");
        LOGIN_ERROR = c.getString("LOGIN_ERROR");
        USER_PERM_ADDED = c.getString("USER_PERM_ADDED");
        USER_PERM_REMOVED = c.getString("USER_PERM_REMOVED");
        USER_DATA = c.getString("USER_DATA");
        USER_GROUP_ADDED = c.getString("USER_GROUP_ADDED");
        USER_GROUP_REMOVED = c.getString("USER_GROUP_REMOVED");
        USER_GROUP_SET = c.getString("USER_GROUP_SET");
        USER_DELETED = c.getString("USER_DELETED");
        HELP_PAGE = c.getString("HELP_PAGE");
        GROUPS_PLAYER_HAS = c.getString("GROUPS_PLAYER_HAS");
        USAGE = c.getString("USAGE");
        // Publishing happens last, so other threads that read the volatile field never see an
        // object whose final fields are still unset. A later construction replaces the shared
        // instance for future callers, while code that already holds the old object keeps its
        // messages.
        instance = this;
    }
    /**
     * Static and volatile so that one published manager is visible across threads. It stays null
     * until the first constructor finishes.
     */
    private static volatile LocalizationManager instance;
    /**
     * Returns whichever manager was most recently constructed, or null if none has been built yet.
     * It does not create one on demand, so a LocalizationManager must be constructed before any
     * caller relies on this.
     */
    public static synchronized LocalizationManager getLocalizationManager() {
        return instance;
    }
}

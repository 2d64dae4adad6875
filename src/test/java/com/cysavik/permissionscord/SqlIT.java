/*
 * Runs the packaged plugin with SQL storage switched on and checks both what the proxy prints and
 * what lands in the tables. Each test calls sqlFolder, which drops the three tables of its prefix
 * and writes config.yml before the Host starts, so the plugin reads the SQL settings when it
 * enables. query opens a JDBC connection of its own on each call, apart from the plugin's, and is
 * used both to clear tables and to read rows back. The database is the only state the tests share,
 * and the prefixes t1_ to t4_ keep them apart.
 */
package com.cysavik.permissionscord;

import static com.cysavik.permissionscord.Host.has;
import static com.cysavik.permissionscord.Host.id;
import static com.cysavik.permissionscord.Host.lacks;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The jobs on SQL storage, on the MariaDB server that the README sets up on localhost: database,
 * user and password permissionscord. Each test uses tables of its own prefix.
 */
class SqlIT {

    /** A folder whose config.yml turns SQL storage on, with the tables of that prefix dropped. */
    private static Path sqlFolder(String name, int port, String prefix) throws Exception {
        // Dropping first means the counts and rows checked later come from this run; a table left
        // from an earlier run would otherwise satisfy the table count.
        for (String table : new String[]{"permissions", "inheritance", "groups"}) {
            query("DROP TABLE IF EXISTS `" + prefix + table + "`");
        }
        Path dir = Host.folder(name);
        // The port is a parameter so that one test can point the plugin at a port where no server
        // answers.
        Host.write(dir.resolve("plugins/Security/config.yml"), sqlConfig(port, prefix));
        return dir;
    }

    private static String sqlConfig(int port, String prefix) {
        return String.join("\n", "configVersion: '3'", "locale: en-us", "cacheIds: true", "sql:", "  enabled: true",
                "  address: localhost", "  port: " + port, "  database: permissionscord", "  user: permissionscord",
                "  password: permissionscord", "  prefix: " + prefix);
    }

    /** The rows of a query, each as its columns joined by spaces; nothing for a statement. */
    private static List<String> query(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:mysql://localhost:3306/permissionscord",
                "permissionscord", "permissionscord"); Statement s = c.createStatement()) {
            // execute returns false for a statement with no result set, such as DROP or KILL, so
            // those give an empty list.
            if (!s.execute(sql)) return rows;
            try (ResultSet rs = s.getResultSet()) {
                while (rs.next()) {
                    StringBuilder row = new StringBuilder(rs.getString(1));
                    // Column indexes start at 1, so a row with columns default,
                    // permissionscord.command.perms and GROUP becomes "default
                    // permissionscord.command.perms GROUP".
                    for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) row.append(' ').append(rs.getString(i));
                    rows.add(row.toString());
                }
            }
        }
        return rows;
    }

    @Test
    void enableCreatesThePrefixedTablesAndTheDefaultGroup() throws Exception {
        try (Host h = new Host(sqlFolder("sql-enable", 3306, "t1_"))) {
            has(h.started, "Plugins: [Security]");
            // In LIKE an underscore matches any one character, so the backslash makes it literal;
            // the three matches are the permissions, inheritance and groups tables.
            assertEquals(3, query("SHOW TABLES LIKE 't1\\_%'").size());
            assertEquals("[default permissionscord.command.perms GROUP]", query("SELECT * FROM t1_permissions").toString());
            has(h.send("pcord groups"), "Groups:\n - default\n");
        }
    }

    @Test
    void groupAndUserCommandsStoreShowAndRemoveThroughSql() throws Exception {
        try (Host h = new Host(sqlFolder("sql-commands", 3306, "t2_"))) {
            // A connection that the server dropped is opened again on the next command
            for (String thread : query("SELECT ID FROM information_schema.PROCESSLIST"
                    + " WHERE USER = 'permissionscord' AND ID <> CONNECTION_ID()")) query("KILL " + thread);
            h.send("pcord group staff create", "pcord group staff add kick.node", "pcord group staff parents set default",
                    "pcord user Max group add staff", "pcord user Max add own.node");
            has(h.send("pcord group staff"), "Permissions:\n - kick.node\nParents:\n - default\n");
            has(h.send("pcord user Max"), "Permissions:\n - own.node\nGroups:\n - staff\n");
            // Sorting on type descending puts the USER row before the GROUP row, which fixes the
            // order: Max's id inherits staff, then staff inherits default.
            assertEquals("[" + id("Max") + " staff USER, staff default GROUP]",
                    query("SELECT * FROM t2_inheritance ORDER BY type DESC").toString());
            // kick.node comes through the staff group and permissionscord.command.perms through
            // staff's parent, default, all applied at login.
            has(h.send("login Max", "chat Max perms"), "Your groups: staff", "- kick.node", "- own.node",
                    "- permissionscord.command.perms");
            h.send("pcord group staff remove kick.node", "pcord user Max remove own.node");
            // The removals reach Max while he is online, without a new login.
            lacks(h.send("chat Max perms"), "kick.node", "own.node");
            h.send("pcord user Max delete", "pcord group staff delete");
            // UNION drops duplicates, so after both deletes the only name left in any of the three
            // tables is default.
            assertEquals("[default]", query("SELECT name FROM t2_permissions UNION SELECT child FROM t2_inheritance"
                    + " UNION SELECT name FROM t2_groups").toString());
        }
    }

    @Test
    void reloadSwitchesFromYamlToSql() throws Exception {
        Path dir = sqlFolder("sql-reload", 3306, "t3_");
        // The same settings with SQL off, so the plugin starts on YAML and yamlonly is written to
        // the YAML files.
        Host.write(dir.resolve("plugins/Security/config.yml"), sqlConfig(3306, "t3_").replace("enabled: true", "enabled: false"));
        try (Host h = new Host(dir)) {
            h.send("pcord group yamlonly create");
            Host.write(dir.resolve("plugins/Security/config.yml"), sqlConfig(3306, "t3_"));
            has(h.send("pcord reload"), "Configuration reloaded.");
            String groups = h.send("pcord groups");
            has(groups, " - default");
            // Reload switches the storage but does not carry the YAML groups over into SQL.
            lacks(groups, "yamlonly");
            assertEquals(3, query("SHOW TABLES LIKE 't3\\_%'").size());
        }
    }

    @Test
    void aServerThatDoesNotAnswerLeavesBothCommandsUnregistered() throws Exception {
        // Port 1 is taken as one where nothing answers, so enabling cannot connect.
        try (Host h = new Host(sqlFolder("sql-down", 1, "t4_"))) {
            has(h.started, "could not connect to your SQL database");
            has(h.send("pcord", "perms"), "Unknown command: pcord", "Unknown command: perms");
        }
    }
}

/*
 * Stores group and user permissions in three MySQL tables whose names start with the configured
 * prefix. Permissions rows hold a name, a permission node and a type, inheritance rows link a
 * child to a parent, and groups rows list group names. The type column holds GROUP or USER, so
 * groups and users share the first two tables and each query on them filters by type. The
 * constructor opens one JDBC connection, creates the tables and seeds the default group. After
 * that, each public method except close calls reopen to test that shared connection, runs its
 * statements, closes them through closeSilently and wraps any SQLException in DatabaseException.
 */
package com.cysavik.permissionscord.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Database controller for if the storage type is mysql.
 */
public class SQLDatabase extends PCordDB {
    /**
     * The one connection that all methods use. reopen may replace it with a new one, and volatile
     * makes that replacement visible to other threads.
     */
    private volatile Connection c;
    private volatile String address;
    private volatile String port;
    private volatile String database;
    private volatile String user;
    private volatile String password;
    /**
     * Prepended to every table name by string concatenation, since JDBC can bind only values and
     * not identifiers. With prefix pc_ the tables are pc_permissions, pc_inheritance and
     * pc_groups.
     */
    private volatile String prefix;

    /**
     * Throws ClassNotFoundException if the MySQL driver class is absent, and SQLException if
     * connecting or any setup statement fails.
     */
    public SQLDatabase(String address, String port, String database, String user, String password, String prefix) throws ClassNotFoundException, SQLException {
        this.address = address;
        this.port = port;
        this.database = database;
        this.user = user;
        this.password = password;
        this.prefix = prefix;

        // Loads the driver class by name so that DriverManager can serve the jdbc:mysql URL below.
        Class.forName("com.mysql.jdbc.Driver");

        c = DriverManager.getConnection("jdbc:mysql://" + address + ":" + port + "/" + database, user, password);

        // These start as null and are assigned only as each step runs, so the finally block can
        // pass all of them to closeSilently whichever step failed.
        PreparedStatement createPermTable = null;
        PreparedStatement createInheritanceTable = null;
        PreparedStatement createGroupTable = null;
        PreparedStatement checkDefaultGroup = null;
        PreparedStatement insertDefaultGroup = null;
        PreparedStatement insertDefaultPerm = null;
        ResultSet exists = null;
        try {
            // The columns have no keys or unique constraints, so identical rows can be stored more
            // than once. IF NOT EXISTS makes these statements do nothing on a database that is
            // already set up.
            createPermTable = c.prepareStatement("CREATE TABLE IF NOT EXISTS `" + prefix + "permissions`" +
                    " (`name` VARCHAR(64), `permission` VARCHAR(256), `type` VARCHAR(5));");
            createPermTable.executeUpdate();
            createInheritanceTable = c.prepareStatement("CREATE TABLE IF NOT EXISTS `" + prefix + "inheritance`" +
                    " (`child` VARCHAR(64), `parent` VARCHAR(64), `type` VARCHAR(5));");
            createInheritanceTable.executeUpdate();
            createGroupTable = c.prepareStatement("CREATE TABLE IF NOT EXISTS `" + prefix + "groups` (`name` VARCHAR(64));");
            createGroupTable.executeUpdate();

            // Seeding runs only when no groups row is named default, so starting again against the
            // same database adds nothing.
            checkDefaultGroup = c.prepareStatement("SELECT * FROM `" + prefix + "groups` WHERE `name` = ?;");
            checkDefaultGroup.setString(1, "default");
            exists = checkDefaultGroup.executeQuery();

            // A newly created default group is given the permissionscord.command.perms node as a
            // GROUP-type permission row.
            if (!exists.next()) {
                insertDefaultGroup = c.prepareStatement("INSERT INTO `" + prefix + "groups` (`name`) VALUES (?);");
                insertDefaultGroup.setString(1, "default");
                insertDefaultGroup.executeUpdate();
                insertDefaultPerm = c.prepareStatement("INSERT INTO `" + prefix + "permissions` (`name`, `permission`, `type`) VALUES (?, ?, ?);");
                insertDefaultPerm.setString(1, "default");
                insertDefaultPerm.setString(2, "permissionscord.command.perms");
                insertDefaultPerm.setString(3, "GROUP");
                insertDefaultPerm.executeUpdate();
            }
        } catch (SQLException e) {
            // The connection is closed only on failure; on success it stays open in c for later
            // calls.
            closeSilently(c);
            throw e;
        } finally {
            closeSilently(createPermTable, createInheritanceTable, createGroupTable, checkDefaultGroup, insertDefaultGroup, insertDefaultPerm, exists);
        }
    }

    /**
     * Inserts a row even if the group already holds this permission, and does not check that the
     * group exists; a duplicate then appears twice in getGroupPerms.
     */
    @Override
    public void addGroupPerm(String group, String permission) throws DatabaseException {
        PreparedStatement add = null;
        try {
            // reopen runs before the statement is prepared, so a dropped connection is replaced
            // before c is used.
            reopen();

            add = c.prepareStatement("INSERT INTO `" + prefix + "permissions` (`name`, `permission`, `type`) VALUES (?, ?, ?);");
            add.setString(1, group);
            add.setString(2, permission);
            add.setString(3, "GROUP");
            add.executeUpdate();
        } catch (SQLException e) {
            throw new DatabaseException(e);
        } finally {
            closeSilently(add);
        }
    }

    /**
     * Inserts without looking for an existing row, so creating the same name twice makes
     * getGroupList return it twice.
     */
    @Override
    public void createGroup(String group) throws DatabaseException {
        PreparedStatement create = null;
        try {
            reopen();

            create = c.prepareStatement("INSERT INTO `" + prefix + "groups` (`name`) VALUES (?);");
            create.setString(1, group);
            create.executeUpdate();
        } catch (SQLException e) {
            throw new DatabaseException(e);
        } finally {
            closeSilently(create);
        }
    }

    /**
     * Removes the group in three steps: its GROUP-type permission rows, then every inheritance row
     * that names it, then its groups rows. Under JDBC's default auto-commit each statement commits
     * on its own, so a failure partway leaves the earlier deletions in place.
     */
    @Override
    public void deleteGroup(String group) throws DatabaseException {
        PreparedStatement deletePermissions = null;
        PreparedStatement deleteInheritance = null;
        PreparedStatement deleteGroup = null;
        try {
            reopen();

            deletePermissions = c.prepareStatement("DELETE FROM `" + prefix + "permissions` WHERE `name` = ? AND `type` = ?;");
            deletePermissions.setString(1, group);
            deletePermissions.setString(2, "GROUP");
            deletePermissions.executeUpdate();
            // There is no type filter here, so users lose their membership too: deleting mod also
            // removes a USER row such as child 12345, parent mod.
            deleteInheritance = c.prepareStatement("DELETE FROM `" + prefix + "inheritance` WHERE `child` = ? OR `parent` = ?;");
            deleteInheritance.setString(1, group);
            deleteInheritance.setString(2, group);
            deleteInheritance.executeUpdate();
            deleteGroup = c.prepareStatement("DELETE FROM `" + prefix + "groups` WHERE `name` = ?;");
            deleteGroup.setString(1, group);
            deleteGroup.executeUpdate();
        } catch (SQLException e) {
            throw new DatabaseException(e);
        } finally {
            closeSilently(deletePermissions, deleteInheritance, deleteGroup);
        }
    }

    /**
     * Adds a parent link and keeps the existing ones; the same pair can be added more than once.
     */
    @Override
    public void groupParentAdd(String group, String parent) throws DatabaseException {
        PreparedStatement add = null;
        try {
            reopen();

            add = c.prepareStatement("INSERT INTO `" + prefix + "inheritance` (`child`, `parent`," +
                    " `type`) VALUES (?, ?, ?);");
            add.setString(1, group);
            add.setString(2, parent);
            add.setString(3, "GROUP");
            add.executeUpdate();
        } catch (SQLException e) {
            throw new DatabaseException(e);
        } finally {
            closeSilently(add);
        }
    }

    /**
     * Deletes every matching row, so a link that was added twice goes in one call; if no row
     * matches, nothing changes.
     */
    @Override
    public void groupParentRemove(String group, String parent) throws DatabaseException {
        PreparedStatement remove = null;
        try {
            reopen();

            remove = c.prepareStatement("DELETE FROM `" + prefix + "inheritance` WHERE `child` = ?" +
                    " AND `parent` = ? AND `type` = ?;");
            remove.setString(1, group);
            remove.setString(2, parent);
            remove.setString(3, "GROUP");
            remove.executeUpdate();
        } catch (SQLException e) {
            throw new DatabaseException(e);
        } finally {
            closeSilently(remove);
        }
    }

    /**
     * Replaces all of the group's parents with exactly one. The delete clears every GROUP-type row
     * with this child, then the insert adds the new link.
     */
    @Override
    public void groupParentSet(String group, String parent) throws DatabaseException {
        PreparedStatement delete = null;
        PreparedStatement put = null;
        try {
            reopen();

            delete = c.prepareStatement("DELETE FROM `" + prefix + "inheritance` WHERE `child` = ?" +
                    " AND `type` = ?;");
            delete.setString(1, group);
            delete.setString(2, "GROUP");
            delete.executeUpdate();
            // The two statements commit separately, so if this insert fails the group is left with
            // no parents at all.
            put = c.prepareStatement("INSERT INTO `" + prefix + "inheritance` (`child`, `parent`," +
                    " `type`) VALUES (?, ?, ?);");
            put.setString(1, group);
            put.setString(2, parent);
            put.setString(3, "GROUP");
            put.executeUpdate();
        } catch (SQLException e) {
            throw new DatabaseException(e);
        } finally {
            closeSilently(delete, put);
        }
    }

    /**
     * Removes every copy of the permission from the group, not just one.
     */
    @Override
    public void removeGroupPerm(String group, String permission) throws DatabaseException {
        PreparedStatement delete = null;
        try {
            reopen();

            delete = c.prepareStatement("DELETE FROM `" + prefix + "permissions` WHERE `name` = ?" +
                    " AND `permission` = ? AND `type` = ?;");
            delete.setString(1, group);
            delete.setString(2, permission);
            delete.setString(3, "GROUP");
            delete.executeUpdate();
        } catch (SQLException e) {
            throw new DatabaseException(e);
        } finally {
            closeSilently(delete);
        }
    }

    /**
     * Returns an empty list, never null, for a group with no permission rows or for a name that is
     * not a group. There is no ORDER BY, so rows come in whatever order the server returns them.
     */
    @Override
    public List<String> getGroupPerms(String group) throws DatabaseException {
        List<String> out = new ArrayList<>();
        PreparedStatement get = null;
        ResultSet rs = null;
        try {
            reopen();

            get = c.prepareStatement("SELECT `permission` FROM `" + prefix + "permissions`" +
                    " WHERE `name` = ? AND `type` = ?;");
            get.setString(1, group);
            get.setString(2, "GROUP");
            rs = get.executeQuery();
            while (rs.next()) {
                out.add(rs.getString("permission"));
            }
        } catch (SQLException e) {
            throw new DatabaseException(e);
        } finally {
            closeSilently(get, rs);
        }

        return out;
    }

    /**
     * Returns only direct parents; the parents of those parents are not followed here.
     */
    @Override
    public List<String> getGroupParents(String group) throws DatabaseException {
        List<String> out = new ArrayList<>();
        PreparedStatement get = null;
        ResultSet rs = null;
        try {
            reopen();

            get = c.prepareStatement("SELECT `parent` FROM `" + prefix + "inheritance`" +
                    " WHERE `child` = ? AND `type` = ?;");
            get.setString(1, group);
            get.setString(2, "GROUP");
            rs = get.executeQuery();
            while (rs.next()) {
                out.add(rs.getString("parent"));
            }
        } catch (SQLException e) {
            throw new DatabaseException(e);
        } finally {
            closeSilently(get, rs);
        }

        return out;
    }

    /**
     * Lists every groups row, so a name inserted twice appears twice.
     */
    @Override
    public List<String> getGroupList() throws DatabaseException {
        List<String> out = new ArrayList<>();
        PreparedStatement get = null;
        ResultSet rs = null;
        try {
            reopen();

            get = c.prepareStatement("SELECT `name` FROM `" + prefix + "groups`;");
            rs = get.executeQuery();
            while (rs.next()) {
                out.add(rs.getString("name"));
            }
        } catch (SQLException e) {
            throw new DatabaseException(e);
        } finally {
            closeSilently(get, rs);
        }

        return out;
    }

    /**
     * The user methods are synchronized on this instance, so they run one at a time with each
     * other and with reopen and closeSilently. The user id goes in the same name column as group
     * names and is told apart by type USER.
     */
    @Override
    public synchronized void addUserPerm(String id, String permission) throws DatabaseException {
        PreparedStatement add = null;
        try {
            reopen();

            add = c.prepareStatement("INSERT INTO `" + prefix + "permissions` (`name`, `permission`, `type`) VALUES (?, ?, ?);");
            add.setString(1, id);
            add.setString(2, permission);
            add.setString(3, "USER");
            add.executeUpdate();
        } catch (SQLException e) {
            throw new DatabaseException(e);
        } finally {
            closeSilently(add);
        }
    }

    /**
     * Deletes the user's permission rows and group memberships. Users have no groups row, so
     * nothing else refers to the id.
     */
    @Override
    public synchronized void deleteUser(String id) throws DatabaseException {
        PreparedStatement deletePermissions = null;
        PreparedStatement deleteInheritance = null;
        try {
            reopen();

            deletePermissions = c.prepareStatement("DELETE FROM `" + prefix + "permissions` WHERE `name` = ? AND `type` = ?;");
            deletePermissions.setString(1, id);
            deletePermissions.setString(2, "USER");
            deletePermissions.executeUpdate();
            deleteInheritance = c.prepareStatement("DELETE FROM `" + prefix + "inheritance` WHERE `child` = ? AND `type` = ?");
            deleteInheritance.setString(1, id);
            deleteInheritance.setString(2, "USER");
            deleteInheritance.executeUpdate();
        } catch (SQLException e) {
            throw new DatabaseException(e);
        } finally {
            closeSilently(deletePermissions, deleteInheritance);
        }
    }

    @Override
    public synchronized void removeUserPerm(String id, String permission) throws DatabaseException {
        PreparedStatement delete = null;
        try {
            reopen();

            delete = c.prepareStatement("DELETE FROM `" + prefix + "permissions` WHERE `name` = ?" +
                    " AND `permission` = ? AND `type` = ?;");
            delete.setString(1, id);
            delete.setString(2, permission);
            delete.setString(3, "USER");
            delete.executeUpdate();
        } catch (SQLException e) {
            throw new DatabaseException(e);
        } finally {
            closeSilently(delete);
        }
    }

    /**
     * Stores membership as an inheritance row with the user id as child and the group as parent,
     * the same shape that groups use for their parents.
     */
    @Override
    public synchronized void userGroupAdd(String id, String group) throws DatabaseException {
        PreparedStatement add = null;
        try {
            reopen();

            add = c.prepareStatement("INSERT INTO `" + prefix + "inheritance` (`child`, `parent`," +
                    " `type`) VALUES (?, ?, ?);");
            add.setString(1, id);
            add.setString(2, group);
            add.setString(3, "USER");
            add.executeUpdate();
        } catch (SQLException e) {
            throw new DatabaseException(e);
        } finally {
            closeSilently(add);
        }
    }

    @Override
    public synchronized void userGroupRemove(String id, String group) throws DatabaseException {
       PreparedStatement remove = null;
       try {
           reopen();

           remove = c.prepareStatement("DELETE FROM `" + prefix + "inheritance` WHERE `child` = ?" +
                   " AND `parent` = ? AND `type` = ?;");
           remove.setString(1, id);
           remove.setString(2, group);
           remove.setString(3, "USER");
           remove.executeUpdate();
       } catch (SQLException e) {
           throw new DatabaseException(e);
       } finally {
           closeSilently(remove);
       }
    }

    /**
     * Uses the same delete-then-insert pattern as groupParentSet, with type USER; if the insert
     * fails, the user is left in no group.
     */
    @Override
    public synchronized void userGroupSet(String id, String group) throws DatabaseException {
        PreparedStatement remove = null;
        PreparedStatement add = null;
        try {
            reopen();

            remove = c.prepareStatement("DELETE FROM `" + prefix + "inheritance` WHERE `child` = ?" +
                    " AND `type` = ?;");
            remove.setString(1, id);
            remove.setString(2, "USER");
            remove.executeUpdate();
            add = c.prepareStatement("INSERT INTO `" + prefix + "inheritance` (`child`, `parent`," +
                    " `type`) VALUES (?, ?, ?);");
            add.setString(1, id);
            add.setString(2, group);
            add.setString(3, "USER");
            add.executeUpdate();
        } catch (SQLException e) {
            throw new DatabaseException(e);
        } finally {
            closeSilently(remove, add);
        }
    }

    /**
     * Returns only permissions stored directly on the user. Permissions that come through groups
     * must be gathered with getUserGroups and getGroupPerms.
     */
    @Override
    public synchronized List<String> getUserPerms(String id) throws DatabaseException {
        List<String> out = new ArrayList<>();
        PreparedStatement get = null;
        ResultSet rs = null;
        try {
            reopen();

            get = c.prepareStatement("SELECT `permission` FROM `" + prefix + "permissions`" +
                    " WHERE `name` = ? AND `type` = ?;");
            get.setString(1, id);
            get.setString(2, "USER");
            rs = get.executeQuery();
            while (rs.next()) {
                out.add(rs.getString("permission"));
            }
        } catch (SQLException e) {
            throw new DatabaseException(e);
        } finally {
            closeSilently(get, rs);
        }

        return out;
    }

    @Override
    public synchronized List<String> getUserGroups(String id) throws DatabaseException {
        List<String> out = new ArrayList<>();
        PreparedStatement get = null;
        ResultSet rs = null;
        try {
            reopen();

            get = c.prepareStatement("SELECT `parent` FROM `" + prefix + "inheritance`" +
                    " WHERE `child` = ? AND `type` = ?;");
            get.setString(1, id);
            get.setString(2, "USER");
            rs = get.executeQuery();
            while (rs.next()) {
                out.add(rs.getString("parent"));
            }
        } catch (SQLException e) {
            throw new DatabaseException(e);
        } finally {
            closeSilently(get, rs);
        }

        return out;
    }

    /**
     * Closes the shared connection. JDBC's isValid returns false on a closed connection, so any
     * later call would reach reopen and connect again.
     */
    @Override
    public void close() throws DatabaseException {
        try {
            c.close();
        } catch (SQLException e) {
            throw new DatabaseException(e);
        }
    }

    /**
     * Closes each argument in order and swallows any exception, so one failed close does not stop
     * the rest or replace an exception that is already propagating. A null argument throws
     * NullPointerException inside the try and is skipped the same way.
     */
    private synchronized void closeSilently(AutoCloseable... closeables) {
        for (AutoCloseable closeable : closeables) {
            try {
                closeable.close();
            } catch (Exception ignored) {}
        }
    }

    /**
     * isValid waits up to 5 seconds for the server to answer. If the check fails, a new connection
     * with the stored settings replaces c.
     */
    private synchronized void reopen() throws SQLException {
        // A connection that the server or the network dropped still reports open, so it is tested
        if (!c.isValid(5)) {
            // Builds the same URL as the constructor, so a change to the URL format must be made
            // in both places.
            c = DriverManager.getConnection("jdbc:mysql://" + address + ":" + port + "/" + database,
                    user, password);
        }
    }
}

/*
 * Keeps group and user permissions in YAML configurations held by a group manager and a user
 * manager. Each group is stored under its name with permissions and parents lists, and each user
 * under its id with permissions and groups lists. Every mutator reads the current list, changes it
 * in memory, writes it back to the same path and saves at once, so no change waits for close. The
 * readers return a new empty list when the lookup yields null.
 */
package com.cysavik.permissionscord.db;

import com.cysavik.permissionscord.PermissionsCordMain;
import com.cysavik.permissionscord.filemanagers.YAMLGroupManager;
import com.cysavik.permissionscord.filemanagers.YAMLUserManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class YAMLDatabase extends PCordDB {
    /**
     * Both managers are created once in the constructor and used by every method. Group names are
     * the top-level keys of the groups configuration.
     */
    private YAMLGroupManager groups;
    private YAMLUserManager users;

    public YAMLDatabase() throws DatabaseException {
        PermissionsCordMain m = PermissionsCordMain.getInstance();

        // The permissions folder under the data folder is created before the managers are built.
        // The result of mkdir is ignored, so an existing folder is fine.
        new File(m.getDataFolder(), "permissions").mkdir();

        groups = new YAMLGroupManager(m);
        users = new YAMLUserManager(m);

        groups.saveDefaultGroups();
        users.saveDefaultUsers();
    }

    /**
     * Appends without checking for duplicates, so a permission added twice is listed twice.
     */
    @Override
    public void addGroupPerm(String group, String permission) throws DatabaseException {
        List<String> pl = groups.getGroups().getStringList(group + ".permissions");

        if (pl == null) pl = new ArrayList<>();

        pl.add(permission);
        groups.getGroups().set(group + ".permissions", pl);

        groups.saveGroups();
    }

    /**
     * Writes an empty permissions list so that the name shows up as a key in getGroupList. Calling
     * this on an existing group clears its permissions but leaves its parents.
     */
    @Override
    public void createGroup(String group) throws DatabaseException {
        groups.getGroups().set(group + ".permissions", new ArrayList<>());
        groups.saveGroups();
    }

    /**
     * Clears the whole group entry, parents included. Unlike in SQLDatabase, users' groups lists
     * still name the deleted group.
     */
    @Override
    public void deleteGroup(String group) throws DatabaseException {
        groups.getGroups().set(group, null);
        groups.saveGroups();
    }

    @Override
    public void groupParentAdd(String group, String parent) throws DatabaseException {
        List<String> pl = groups.getGroups().getStringList(group + ".parents");

        if (pl == null) pl = new ArrayList<>();

        pl.add(parent);
        groups.getGroups().set(group + ".parents", pl);

        groups.saveGroups();
    }

    /**
     * List.remove drops only the first matching entry, so a parent that was added twice stays
     * once. An emptied list is written as null instead of as an empty list.
     */
    @Override
    public void groupParentRemove(String group, String parent) throws DatabaseException {
        List<String> pl = groups.getGroups().getStringList(group + ".parents");

        if (pl == null) return;

        pl.remove(parent);

        if (pl.isEmpty()) pl = null;

        groups.getGroups().set(group + ".parents", pl);

        groups.saveGroups();
    }

    @Override
    public void groupParentSet(String group, String parent) throws DatabaseException {
        List<String> pl = new ArrayList<>();

        pl.add(parent);

        groups.getGroups().set(group + ".parents", pl);

        groups.saveGroups();
    }

    /**
     * Removes one occurrence only. If the lookup was null, an empty list is written and saved.
     */
    @Override
    public void removeGroupPerm(String group, String permission) throws DatabaseException {
        List<String> pl = groups.getGroups().getStringList(group + ".permissions");

        if (pl == null) pl = new ArrayList<>();

        pl.remove(permission);

        groups.getGroups().set(group + ".permissions", pl);

        groups.saveGroups();
    }

    @Override
    public List<String> getGroupPerms(String group) throws DatabaseException {
        List<String> gl = groups.getGroups().getStringList(group + ".permissions");

        if (gl == null) return new ArrayList<>();

        return gl;
    }

    @Override
    public List<String> getGroupParents(String group) throws DatabaseException {
        List<String> pl = groups.getGroups().getStringList(group + ".parents");

        if (pl == null) return new ArrayList<>();

        return pl;
    }

    /**
     * Copies the keys into a new ArrayList, so the result is a modifiable List whatever collection
     * getKeys returns.
     */
    @Override
    public List<String> getGroupList() throws DatabaseException {
        Collection<String> in = groups.getGroups().getKeys();

        if (in == null) return new ArrayList<>();

        return new ArrayList<>(in);
    }

    @Override
    public void addUserPerm(String id, String permission) throws DatabaseException {
        List<String> pl = users.getUsers().getStringList(id + ".permissions");

        if (pl == null) pl = new ArrayList<>();

        pl.add(permission);
        users.getUsers().set(id + ".permissions", pl);

        users.saveUsers();
    }

    @Override
    public void deleteUser(String id) throws DatabaseException {
        users.getUsers().set(id, null);
        users.saveUsers();
    }

    /**
     * Returns early without saving when the lookup is null. An emptied list is saved as an empty
     * list, unlike in groupParentRemove.
     */
    @Override
    public void removeUserPerm(String id, String permission) throws DatabaseException {
        List<String> pl = users.getUsers().getStringList(id + ".permissions");

        if (pl == null) return;

        pl.remove(permission);
        users.getUsers().set(id + ".permissions", pl);

        users.saveUsers();
    }

    @Override
    public void userGroupAdd(String id, String group) throws DatabaseException {
        List<String> gl = users.getUsers().getStringList(id + ".groups");

        if (gl == null) gl = new ArrayList<>();

        gl.add(group);

        users.getUsers().set(id + ".groups", gl);

        users.saveUsers();
    }

    @Override
    public void userGroupRemove(String id, String group) throws DatabaseException {
        List<String> gl = users.getUsers().getStringList(id + ".groups");

        if (gl == null) return;

        gl.remove(group);

        users.getUsers().set(id + ".groups", gl);

        users.saveUsers();
    }

    /**
     * Discards all of the user's existing groups and keeps only the given one.
     */
    @Override
    public void userGroupSet(String id, String group) throws DatabaseException {
        List<String> gl = new ArrayList<>();

        gl.add(group);

        users.getUsers().set(id + ".groups", gl);
        users.saveUsers();
    }

    @Override
    public List<String> getUserPerms(String id) throws DatabaseException {
        List<String> pl = users.getUsers().getStringList(id + ".permissions");

        if (pl == null) return new ArrayList<>();

        return pl;
    }

    @Override
    public List<String> getUserGroups(String id) throws DatabaseException {
        List<String> gl = users.getUsers().getStringList(id + ".groups");

        if (gl == null || gl.isEmpty()) return new ArrayList<>();

        return gl;
    }

    /**
     * There is nothing to release, since each mutator has already saved its change.
     */
    @Override
    public void close() {
    }
}

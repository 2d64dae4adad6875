/*
 * Abstract store for groups, group parents, group nodes, user nodes and user memberships, with one
 * process-wide instance held in a static field. Callers reach it only through getDatabase, so
 * setDatabase must run first; until then getDatabase returns null. Every operation declares
 * DatabaseException. The shown callers key users by UUID string.
 */
package com.cysavik.permissionscord.db;

import java.util.List;

public abstract class PCordDB {

	/**
	 * All callers share this instance, and setDatabase replaces it wholesale.
	 */
	private static PCordDB db = null;
	
	
	public static PCordDB getDatabase() {
		return db;
	}
	
	
	public static void setDatabase(PCordDB db) {
		PCordDB.db = db;
	}
	
	
	public abstract void addGroupPerm(String group, String perm) throws DatabaseException;
	public abstract void createGroup(String group) throws DatabaseException;
	public abstract void deleteGroup(String group) throws DatabaseException;
	public abstract void groupParentAdd(String group, String parent) throws DatabaseException;
	public abstract void groupParentRemove(String group, String parent) throws DatabaseException;
	public abstract void groupParentSet(String group, String parent) throws DatabaseException;
	public abstract void removeGroupPerm(String group, String perm) throws DatabaseException;
	public abstract List<String> getGroupPerms(String group) throws DatabaseException;
	/**
	 * Callers treat the result as one level of parents and repeat the lookup to reach further
	 * ancestors.
	 */
	public abstract List<String> getGroupParents(String group) throws DatabaseException;
	public abstract List<String> getGroupList() throws DatabaseException;
	public abstract void addUserPerm(String user, String perm) throws DatabaseException;
	public abstract void deleteUser(String user) throws DatabaseException;
	public abstract void removeUserPerm(String user, String perm) throws DatabaseException;
	public abstract void userGroupAdd(String user, String group) throws DatabaseException;
	public abstract void userGroupRemove(String user, String group) throws DatabaseException;
	/**
	 * UserGroupSet uses this to leave the user with the one given group, while the converter uses
	 * userGroupAdd to append memberships.
	 */
	public abstract void userGroupSet(String user, String group) throws DatabaseException;
	public abstract List<String> getUserPerms(String user) throws DatabaseException;
	public abstract List<String> getUserGroups(String user) throws DatabaseException;
	public abstract void close() throws DatabaseException;
	
}

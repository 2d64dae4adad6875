/*
 * Checked exception declared by every PCordDB operation, carrying the underlying failure as its
 * cause.
 */
package com.cysavik.permissionscord.db;

public class DatabaseException extends Exception {
	
	private static final long serialVersionUID = 7098395127836964692L;

	public DatabaseException(Throwable t) {super(t);}
	
}

/*
 * Conversion sources that ConversionManager.convert switches on; BUNGEECORD is the only constant.
 */
package com.cysavik.permissionscord.converter;

public enum ConversionType {
	
	BUNGEECORD;
	
}

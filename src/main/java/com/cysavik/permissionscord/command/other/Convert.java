/*
 * Runs a conversion chosen by the first argument, or lists the supported types when nothing
 * matches. The argument is upper-cased and compared with each ConversionType's string form. The
 * first match builds a ConversionManager for that type, converts on behalf of the sender and
 * returns at once.
 */
package com.cysavik.permissionscord.command.other;

import com.cysavik.permissionscord.command.PCordSubcommand;
import com.cysavik.permissionscord.converter.ConversionManager;
import com.cysavik.permissionscord.converter.ConversionType;
import com.cysavik.permissionscord.localization.LocalizationManager;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ComponentBuilder;

public class Convert implements PCordSubcommand {

	@Override
	public void execute(CommandSender sender, String... args) {
		StringBuilder types = new StringBuilder();
		// Upper-casing makes the match case-insensitive against the enum names. args[0] must
		// exist, because an empty argument array is not handled here.
		String type = args[0].toUpperCase();
		
		for (ConversionType ct : ConversionType.values()) {
			if (ct.toString().equals(type)) {
				new ConversionManager(ct).convert(sender);
				return;
			} else {
				// Only types that didn't match are appended. A match returns first, so by the time
				// the error is sent every type has been appended, each followed by ", ".
				types.append(ct.toString().toLowerCase()).append(", ");
			}
		}
		
		sender.sendMessage(LocalizationManager.getLocalizationManager().UNKNOWN_CONVERSION_TYPE);
		// The substring drops the trailing ", ", so with two types the buffer "x, y, " becomes "x,
		// y" before it is put into the localized template.
		sender.sendMessage(new ComponentBuilder(String.format(LocalizationManager.getLocalizationManager().SUPPORTED_CONVERSION_TYPES, types.substring(0, types.length() - 2))).color(ChatColor.RED).create());
	}

}

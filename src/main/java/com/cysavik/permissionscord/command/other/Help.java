/*
 * Prints one of four pages of localized usage lines, chosen by the first argument. A header naming
 * the page comes first, then the lines for that page. The page number is parsed leniently and
 * clamped, so any numeric input maps to a page that exists.
 */
package com.cysavik.permissionscord.command.other;

import com.cysavik.permissionscord.command.PCordSubcommand;
import com.cysavik.permissionscord.localization.LocalizationManager;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ComponentBuilder;

public class Help implements PCordSubcommand {

	@Override
	public void execute(CommandSender sender, String... args) {
		// Stays 1 when the argument isn't a number, because the empty catch below keeps this
		// default.
		int page = 1;
		
		try {
			// Only NumberFormatException is caught. args[0] must be present or the call throws out
			// of execute.
			page = Integer.parseInt(args[0]);
		} catch (NumberFormatException e) {}
		
		// Clamps the page to the range 1 to 4: "0" or "-3" gives 1, and "7" gives 4.
		if (page < 1) page = 1;
		if (page > 4) page = 4;
		
		// The header shows the localized label in gold, followed by the page number in white as a
		// second component.
		sender.sendMessage(new ComponentBuilder(LocalizationManager.getLocalizationManager().HELP_PAGE).color(ChatColor.GOLD).append(new ComponentBuilder(Integer.toString(page)).color(ChatColor.WHITE).create()).create());
		
		// Pages 1 to 3 send five lines each and page 4 sends four. After the clamp above, the
		// default branch is never reached.
		switch (page) {
		case 1:
			sender.sendMessage(LocalizationManager.getLocalizationManager().VIEW_HELP);
			sender.sendMessage(LocalizationManager.getLocalizationManager().VIEW_USER);
			sender.sendMessage(LocalizationManager.getLocalizationManager().VIEW_GROUP);
			sender.sendMessage(LocalizationManager.getLocalizationManager().ADD_USER_PERM);
			sender.sendMessage(LocalizationManager.getLocalizationManager().REMOVE_USER_PERM);
			break;
		case 2:
			sender.sendMessage(LocalizationManager.getLocalizationManager().DELETE_USER);
			sender.sendMessage(LocalizationManager.getLocalizationManager().CREATE_GROUP);
			sender.sendMessage(LocalizationManager.getLocalizationManager().DELETE_GROUP);
			sender.sendMessage(LocalizationManager.getLocalizationManager().ADD_GROUP_PERM);
			sender.sendMessage(LocalizationManager.getLocalizationManager().REMOVE_GROUP_PERM);
			break;
		case 3:
			sender.sendMessage(LocalizationManager.getLocalizationManager().SET_USER_GROUP);
			sender.sendMessage(LocalizationManager.getLocalizationManager().ADD_USER_GROUP);
			sender.sendMessage(LocalizationManager.getLocalizationManager().REMOVE_USER_GROUP);
			sender.sendMessage(LocalizationManager.getLocalizationManager().SET_GROUP_PARENT);
			sender.sendMessage(LocalizationManager.getLocalizationManager().ADD_GROUP_PARENT);
			break;
		case 4:
			sender.sendMessage(LocalizationManager.getLocalizationManager().REMOVE_GROUP_PARENT);
			sender.sendMessage(LocalizationManager.getLocalizationManager().RELOAD);
			sender.sendMessage(LocalizationManager.getLocalizationManager().CONVERT);
			sender.sendMessage(LocalizationManager.getLocalizationManager().LIST_GROUPS);
			break;
		default:
			break;
		}
		
	}

}

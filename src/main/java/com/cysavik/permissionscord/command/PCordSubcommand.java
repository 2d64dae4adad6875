/*
 * Common varargs entry point that CommandPCord calls for each subcommand.
 */
package com.cysavik.permissionscord.command;

import net.md_5.bungee.api.CommandSender;

public interface PCordSubcommand {
    void execute(CommandSender sender, String... args);
}

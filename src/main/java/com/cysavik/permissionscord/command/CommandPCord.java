/*
 * Parses the pcord command by hand and hands each form to one of a fixed set of subcommand
 * objects. The parse first branches on the argument count and then on the lowercased keywords at
 * fixed positions: args[0] names the area, args[1] is the user or group name, args[2] the action,
 * args[3] a permission or a further keyword, and args[4] a group. Names and permissions are passed
 * on exactly as typed; only keywords are lowercased. Every subcommand is built once per command
 * object and reused for every call, through the varargs execute of PCordSubcommand.
 */
package com.cysavik.permissionscord.command;

import com.cysavik.permissionscord.command.group.AddGroupPerm;
import com.cysavik.permissionscord.command.group.CreateGroup;
import com.cysavik.permissionscord.command.group.DeleteGroup;
import com.cysavik.permissionscord.command.group.GroupParentAdd;
import com.cysavik.permissionscord.command.group.GroupParentRemove;
import com.cysavik.permissionscord.command.group.GroupParentSet;
import com.cysavik.permissionscord.command.group.ListGroups;
import com.cysavik.permissionscord.command.group.RemoveGroupPerm;
import com.cysavik.permissionscord.command.group.ShowGroup;
import com.cysavik.permissionscord.command.other.Convert;
import com.cysavik.permissionscord.command.other.Help;
import com.cysavik.permissionscord.command.other.Reload;
import com.cysavik.permissionscord.command.user.AddUserPerm;
import com.cysavik.permissionscord.command.user.DeleteUser;
import com.cysavik.permissionscord.command.user.RemoveUserPerm;
import com.cysavik.permissionscord.command.user.ShowUser;
import com.cysavik.permissionscord.command.user.UserGroupAdd;
import com.cysavik.permissionscord.command.user.UserGroupRemove;
import com.cysavik.permissionscord.command.user.UserGroupSet;
import com.cysavik.permissionscord.converter.ConversionType;
import com.cysavik.permissionscord.localization.LocalizationFileManager;
import com.cysavik.permissionscord.localization.LocalizationManager;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.plugin.Command;

public class CommandPCord extends Command {
    public CommandPCord(LocalizationFileManager lfm) {
        // Registers the name pcord behind the permission node, with permissionscord as an alias.
        super("pcord", "permissionscord.command.pcord", "permissionscord");
        // These two are built here rather than with the other fields because Reload needs the
        // locale file manager from the plugin. Field initializers run before this body, so all the
        // other subcommands already exist by then.
        reload = new Reload(lfm);
        convert = new Convert();
    }

    /**
     * One shared instance per subcommand; execute can be called again for every use, so these
     * objects hold no per-call state that the dispatch relies on.
     */
    private PCordSubcommand showuser = new ShowUser(),
            showgroup = new ShowGroup(),
            adduserperm = new AddUserPerm(),
            removeuserperm = new RemoveUserPerm(),
            deleteuser = new DeleteUser(),
            creategroup = new CreateGroup(),
            deletegroup = new DeleteGroup(),
            addgroupperm = new AddGroupPerm(),
            removegroupperm = new RemoveGroupPerm(),
            usergroupset = new UserGroupSet(),
            usergroupadd = new UserGroupAdd(),
            usergroupremove = new UserGroupRemove(),
            groupparentset = new GroupParentSet(),
            groupparentadd = new GroupParentAdd(),
            groupparentremove = new GroupParentRemove(),
            listgroups = new ListGroups(),
            help = new Help(),
            reload,
            convert;

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Branching on the count first keeps every args[i] read within bounds: a form is only
        // reachable when enough words were typed for the indexes it reads. Each larger count
        // repeats the shorter forms that need no more words, so trailing extra words are ignored;
        // for example, "help 2 x" still opens page 2.
        switch(args.length) {
            case 0:
                // A bare pcord only sends the hint about how to list commands.
                sender.sendMessage(LocalizationManager.getLocalizationManager().TYPE_FOR_LIST);
                break;
            case 1:
                switch(args[0].toLowerCase()) {
                    case "help":
                        // With no page given, help falls back to page "1".
                        help.execute(sender, "1");
                        break;
                    case "reload":
                        reload.execute(sender);
                        break;
                    case "convert":
                        // A bare convert prints its usage line and then the list of conversion
                        // types instead of running anything.
                        sender.sendMessage(new ComponentBuilder(
                                LocalizationManager.getLocalizationManager().USAGE)
                                .color(ChatColor.RED).append(new ComponentBuilder("/pcord convert <Type>")
                                        .color(ChatColor.WHITE).create()).create());
                        StringBuilder types = new StringBuilder();
                        // The loop leaves a trailing ", " behind every name, for example "a, b, "
                        // for two types, and the substring drops the last two characters to give
                        // "a, b". This depends on ConversionType having at least one value.
                        for(ConversionType c : ConversionType.values()) types.append(c.toString().toLowerCase())
                                .append(", ");
                        sender.sendMessage(new ComponentBuilder(
                                String.format(LocalizationManager.getLocalizationManager().SUPPORTED_CONVERSION_TYPES,
                                        types.substring(0, types.length() - 2))
                                )
                                .color(ChatColor.RED).create());
                        break;
                    // The groups listing takes no arguments, so it is accepted at every argument
                    // count and any further words are ignored.
                    case "groups":
                        listgroups.execute(sender);
                        break;
                    default:
                        sender.sendMessage(LocalizationManager.getLocalizationManager().UNKNOWN_SUBCOMMAND);
                        break;
                }
                break;
            case 2:
                switch(args[0].toLowerCase()) {
                    case "help":
                        help.execute(sender, args[1]);
                        break;
                    case "reload":
                        reload.execute(sender);
                        break;
                    case "convert":
                        convert.execute(sender, args[1]);
                        break;
                    case "user":
                        // Two words show a single user or group, with args[1] as its name.
                        showuser.execute(sender, args[1]);
                        break;
                    case "group":
                        showgroup.execute(sender, args[1]);
                        break;
                    case "groups":
                        listgroups.execute(sender);
                        break;
                    default:
                        sender.sendMessage(LocalizationManager.getLocalizationManager().UNKNOWN_SUBCOMMAND);
                        break;
                }
                break;
            case 3:
                switch(args[0].toLowerCase()) {
                    case "help":
                        help.execute(sender, args[1]);
                        break;
                    case "reload":
                        reload.execute(sender);
                        break;
                    case "convert":
                        convert.execute(sender, args[1]);
                        break;
                    case "user":
                        // With three words the only user action is delete; add and remove need a
                        // permission in args[3], and that only exists from four words on.
                        switch(args[2].toLowerCase()) {
                            case "delete":
                                deleteuser.execute(sender, args[1]);
                                break;
                            default:
                                sender.sendMessage(LocalizationManager.getLocalizationManager().UNKNOWN_SUBCOMMAND);
                                break;
                        }
                        break;
                    case "group":
                        switch(args[2].toLowerCase()) {
                            case "create":
                                // For a group, three words allow create and delete, both of which
                                // need only the name in args[1].
                                creategroup.execute(sender, args[1]);
                                break;
                            case "delete":
                                deletegroup.execute(sender, args[1]);
                                break;
                            default:
                                sender.sendMessage(LocalizationManager.getLocalizationManager().UNKNOWN_SUBCOMMAND);
                                break;
                        }
                        break;
                    case "groups":
                        listgroups.execute(sender);
                        break;
                    default:
                        sender.sendMessage(LocalizationManager.getLocalizationManager().UNKNOWN_SUBCOMMAND);
                        break;
                }
                break;
            case 4:
                switch(args[0].toLowerCase()) {
                    case "help":
                        help.execute(sender, args[1]);
                        break;
                    case "reload":
                        reload.execute(sender);
                        break;
                    case "convert":
                        convert.execute(sender, args[1]);
                        break;
                    case "user":
                        switch(args[2].toLowerCase()) {
                            case "add":
                                // Four words allow a permission action: for example, "user Steve
                                // add some.node" calls adduserperm with "Steve" and "some.node".
                                // Delete stays accepted here, and args[3] is ignored for it.
                                adduserperm.execute(sender, args[1], args[3]);
                                break;
                            case "remove":
                                removeuserperm.execute(sender, args[1], args[3]);
                                break;
                            case "delete":
                                deleteuser.execute(sender, args[1]);
                                break;
                            default:
                                sender.sendMessage(LocalizationManager.getLocalizationManager().UNKNOWN_SUBCOMMAND);
                                break;
                        }
                        break;
                    // The group branch mirrors the user one and also keeps create and delete,
                    // which ignore args[3].
                    case "group":
                        switch(args[2].toLowerCase()) {
                            case "add":
                                addgroupperm.execute(sender, args[1], args[3]);
                                break;
                            case "remove":
                                removegroupperm.execute(sender, args[1], args[3]);
                                break;
                            case "create":
                                creategroup.execute(sender, args[1]);
                                break;
                            case "delete":
                                deletegroup.execute(sender, args[1]);
                                break;
                            default:
                                sender.sendMessage(LocalizationManager.getLocalizationManager().UNKNOWN_SUBCOMMAND);
                                break;
                        }
                        break;
                    case "groups":
                        listgroups.execute(sender);
                        break;
                    default:
                        sender.sendMessage(LocalizationManager.getLocalizationManager().UNKNOWN_SUBCOMMAND);
                        break;
                }
                break;
            // Five or more words reach this branch, so args[4] can be read. The single-word
            // actions are still matched here, and they ignore the extra words.
            default:
                switch(args[0].toLowerCase()) {
                    case "help":
                        help.execute(sender, args[1]);
                        break;
                    case "reload":
                        reload.execute(sender);
                        break;
                    case "convert":
                        convert.execute(sender, args[1]);
                        break;
                    case "user":
                        switch(args[2].toLowerCase()) {
                            case "add":
                                adduserperm.execute(sender, args[1], args[3]);
                                break;
                            case "remove":
                                removeuserperm.execute(sender, args[1], args[3]);
                                break;
                            case "delete":
                                deleteuser.execute(sender, args[1]);
                                break;
                            // The user group membership forms need five words, for example "user
                            // Steve group add admin", which calls usergroupadd with "Steve" and
                            // "admin". With only four words, "group" falls into the
                            // unknown-subcommand default above.
                            case "group":
                                // args[3] picks set, add or remove, and args[4] is the group name.
                                switch(args[3].toLowerCase()) {
                                    case "set":
                                        usergroupset.execute(sender, args[1], args[4]);
                                        break;
                                    case "add":
                                        usergroupadd.execute(sender, args[1], args[4]);
                                        break;
                                    case "remove":
                                        usergroupremove.execute(sender, args[1], args[4]);
                                        break;
                                    default:
                                        sender.sendMessage(LocalizationManager.getLocalizationManager().UNKNOWN_SUBCOMMAND);
                                        break;
                                }
                                break;
                            default:
                                sender.sendMessage(LocalizationManager.getLocalizationManager().UNKNOWN_SUBCOMMAND);
                                break;
                        }
                        break;
                    case "group":
                        switch(args[2].toLowerCase()) {
                            case "add":
                                addgroupperm.execute(sender, args[1], args[3]);
                                break;
                            case "remove":
                                removegroupperm.execute(sender, args[1], args[3]);
                                break;
                            case "create":
                                creategroup.execute(sender, args[1]);
                                break;
                            case "delete":
                                deletegroup.execute(sender, args[1]);
                                break;
                            // Parent changes use the word parents, for example "group mod parents
                            // set admin". They take the group in args[1] and the parent in
                            // args[4].
                            case "parents":
                                switch(args[3].toLowerCase()) {
                                    case "set":
                                        groupparentset.execute(sender, args[1], args[4]);
                                        break;
                                    case "add":
                                        groupparentadd.execute(sender, args[1], args[4]);
                                        break;
                                    case "remove":
                                        groupparentremove.execute(sender, args[1], args[4]);
                                        break;
                                    default:
                                        sender.sendMessage(LocalizationManager.getLocalizationManager().UNKNOWN_SUBCOMMAND);
                                        break;
                                }
                                break;
                            // Here groups is matched as the action word, after a group name;
                            // anything after it is ignored and the full list is shown.
                            case "groups":
                                listgroups.execute(sender);
                                break;
                            default:
                                sender.sendMessage(LocalizationManager.getLocalizationManager().UNKNOWN_SUBCOMMAND);
                                break;
                        }
                        break;
                    case "groups":
                        listgroups.execute(sender);
                        break;
                    default:
                        sender.sendMessage(LocalizationManager.getLocalizationManager().UNKNOWN_SUBCOMMAND);
                        break;
                }
                break;
        }
    }
}

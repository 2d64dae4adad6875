/*
 * Starts the packaged plugin once per test in a folder of its own, on YAML storage, types console
 * and player lines through Host.send and checks the replies and the files under plugins/Security.
 * A player exists only after "login Name", which fires the login event so that stored permissions
 * are applied; "chat Name perms" then lists what that player holds, which is how the tests see
 * whether a change reached an online player. No two tests share a folder, so none depends on
 * another or on their order.
 */
package com.cysavik.permissionscord;

import static com.cysavik.permissionscord.Host.has;
import static com.cysavik.permissionscord.Host.id;
import static com.cysavik.permissionscord.Host.lacks;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Every job on YAML storage, typed into the stand-in proxy. */
class YamlJobsIT {

    @Test
    void enableWritesDefaultFilesAndRegistersCommands() throws Exception {
        try (Host h = new Host(Host.folder("enable"))) {
            has(h.started, "Plugins: [Security]");
            for (String file : new String[]{"config.yml", "locale/en-us.yml", "locale/es-es.yml",
                    "permissions/groups.yml", "permissions/users.yml"}) {
                // The second argument is the failure message, so a failure names the missing file.
                assertTrue(Files.exists(h.dir.resolve("plugins/Security/" + file)), file);
            }
            has(h.read("permissions/groups.yml"), "permissionscord.command.perms");
            // Both replies come from one batch; perms typed at the console is refused because the
            // console is not a player.
            has(h.send("pcord groups", "perms"), "Groups:", "Only players can use this command.");
        }
    }

    @Test
    void enableUpgradesAConfigOfVersion100() throws Exception {
        Path dir = Host.folder("upgrade");
        // A version 1.0.0 config with no locale, cacheIds or prefix key; the checks below show
        // those keys added, the version raised to '3' and the old enabled: false kept.
        Host.write(dir.resolve("plugins/Security/config.yml"), "configVersion: 1.0.0",
                "sql:", "  enabled: false", "  address: localhost", "  port: 3306");
        try (Host h = new Host(dir)) {
            String config = h.read("config.yml");
            has(config, "configVersion: '3'", "locale: en-us", "cacheIds: true", "prefix: ''", "enabled: false");
            // The English reply shows that the added locale, en-us, is in use.
            has(h.send("pcord"), "Type /pcord help for a list of commands.");
        }
    }

    @Test
    void disableStopsTheProxyCleanly() throws Exception {
        try (Host h = new Host(Host.folder("disable"))) {
            // Stopped is printed only after every plugin's onDisable returns, so an exception
            // there would leave it out and end the process with a non-zero status.
            has(h.stop(), "Stopped", "exit 0");
        }
    }

    @Test
    void loginAppliesGroupsTheirParentsAndOwnPermissions() throws Exception {
        try (Host h = new Host(Host.folder("login"))) {
            // Alex's chain runs top, then mid, then base, so perms itself comes two parent steps
            // up. top grants neg.node, but Alex's own -neg.node sets it false, and own nodes are
            // applied after group nodes at login, so it must not show.
            h.send("pcord group base create", "pcord group mid create", "pcord group top create",
                    "pcord group base add permissionscord.command.perms", "pcord group base add base.node",
                    "pcord group mid add mid.node", "pcord group top add neg.node",
                    "pcord group top parents add mid", "pcord group mid parents add base",
                    "pcord user Alex group set top", "pcord user Alex add own.node", "pcord user Alex add -neg.node");
            h.send("login Alex");
            String perms = h.send("chat Alex perms");
            has(perms, "[Alex] Your groups: top", "- permissionscord.command.perms", "- base.node", "- mid.node",
                    "- own.node");
            lacks(perms, "neg.node");
        }
    }

    @Test
    void permsShowsAPlayerTheirGroupsAndIsForPlayersOnly() throws Exception {
        try (Host h = new Host(Host.folder("perms"))) {
            // Bob has no stored group, so the default group applies, which enable fills with
            // permissionscord.command.perms.
            has(h.send("login Bob", "chat Bob perms"), "[Bob] Your groups: default",
                    "[Bob] - permissionscord.command.perms");
            has(h.send("perms"), "Only players can use this command.");
        }
    }

    @Test
    void pcordAloneHintsAndAnUnknownSubcommandIsNamed() throws Exception {
        try (Host h = new Host(Host.folder("hint"))) {
            has(h.send("pcord"), "Type /pcord help for a list of commands.");
            has(h.send("pcord fly"), "Unknown subcommand. Type /pcord help for a list of commands.");
            // An unknown word after a user name gets the same message as one after pcord.
            has(h.send("pcord user Bob fly"), "Unknown subcommand.");
        }
    }

    @Test
    void helpPagesAreClampedAndANonNumberOpensPageOne() throws Exception {
        try (Host h = new Host(Host.folder("help"))) {
            has(h.send("pcord help 2"), "Help page 2", "/pcord user <Name> delete", "/pcord group <Name> remove <Perm>");
            // Page 9 is past the end and shows the last page, 4; page 0 shows page 1.
            has(h.send("pcord help 9"), "Help page 4", "/pcord groups - List all groups");
            has(h.send("pcord help 0"), "Help page 1");
            String word = h.send("pcord help two");
            has(word, "Help page 1", "/pcord help <Page> - Show a help page");
            // send leaves out its closing mark line, so two replies can be compared whole: no page
            // number reads the same as a non-number.
            has(h.send("pcord help"), word);
        }
    }

    @Test
    void groupsListsEveryGroup() throws Exception {
        try (Host h = new Host(Host.folder("groups"))) {
            // The exact text checks that default and staff are listed, in this order.
            has(h.send("pcord group staff create", "pcord groups"), "Groups:\n - default\n - staff\n");
        }
    }

    @Test
    void groupShowsPermissionsAndParentsAndNamesAMissingGroup() throws Exception {
        try (Host h = new Host(Host.folder("group"))) {
            h.send("pcord group staff create", "pcord group staff add kick.node", "pcord group staff parents add default");
            has(h.send("pcord group staff"), "Group staff\nPermissions:\n - kick.node\nParents:\n - default\n");
            has(h.send("pcord group ghost"), "The group ghost does not exist.");
        }
    }

    @Test
    void groupCreateAndDelete() throws Exception {
        try (Host h = new Host(Host.folder("create"))) {
            has(h.send("pcord group staff create"), "Created group staff.");
            // The YAML file already holds the group while the proxy is still running.
            has(h.read("permissions/groups.yml"), "staff:");
            has(h.send("pcord group staff create"), "The group staff already exists.");
            has(h.send("pcord group staff delete"), "Deleted group staff.");
            lacks(h.read("permissions/groups.yml"), "staff");
            has(h.send("pcord group staff delete"), "The group staff does not exist.");
        }
    }

    @Test
    void groupPermissionChangesReachOnlineMembers() throws Exception {
        try (Host h = new Host(Host.folder("groupperm"))) {
            // Cyd is in staff and has perms; Dee has no group and so falls to default, which gets
            // perms at enable. Both are online before the groups change.
            h.send("pcord group staff create", "pcord user Cyd group add staff", "pcord user Cyd add permissionscord.command.perms",
                    "login Cyd", "login Dee");
            has(h.send("pcord group staff add kick.node"), "Added permission kick.node to group staff.");
            has(h.send("pcord group default add chat.node"), "Added permission chat.node to group default.");
            has(h.read("permissions/groups.yml"), "kick.node", "chat.node");
            has(h.send("chat Cyd perms"), "[Cyd] - kick.node", "[Cyd] - chat.node");
            String dee = h.send("chat Dee perms");
            has(dee, "[Dee] - chat.node");
            // A node of staff must not reach Dee, who is not in it.
            lacks(dee, "kick.node");
            has(h.send("pcord group staff remove kick.node"), "Removed permission kick.node from group staff.");
            // The removal is taken away from the online player as well.
            lacks(h.send("chat Cyd perms"), "kick.node");
            lacks(h.read("permissions/groups.yml"), "kick.node");
            has(h.send("pcord group ghost add a.node"), "The group ghost does not exist.");
        }
    }

    @Test
    void groupParentsSetAddAndRemoveReachOnlineMembers() throws Exception {
        try (Host h = new Host(Host.folder("parents"))) {
            // Eli logs in before being put in group a, so that set has to reach an online player.
            // shared.node is granted by both a and b.
            h.send("pcord group a create", "pcord group b create", "pcord group c create", "pcord group b add b.node",
                    "pcord group b add shared.node", "pcord group a add shared.node",
                    "pcord group a add permissionscord.command.perms", "login Eli", "pcord user Eli group set a");
            has(h.send("pcord group a parents add b"), "Added parent b to group a.");
            has(h.send("chat Eli perms"), "- b.node");
            has(h.send("pcord group a parents remove b"), "Removed parent b from group a.");
            String removed = h.send("chat Eli perms");
            lacks(removed, "b.node");
            // Removing b takes its nodes away, yet shared.node stays because a grants it itself;
            // stored permissions are set again after the removal.
            has(removed, "- shared.node");
            h.send("pcord group a parents add b");
            has(h.send("pcord group a parents set c"), "Set the parent of group a to c.");
            // set replaces the parent list, so b, added again just before, is dropped in favour of
            // c.
            lacks(h.send("chat Eli perms"), "b.node");
            has(h.send("pcord group a"), "Parents:\n - c\n");
            has(h.send("pcord group a parents add ghost"), "The group ghost does not exist.");
        }
    }

    @Test
    void userShowsPermissionsAndGroupsByNameOrUuid() throws Exception {
        try (Host h = new Host(Host.folder("user"))) {
            // Fay never logs in; the user record is made from the looked-up id alone.
            h.send("pcord group staff create", "pcord user Fay add fly.node", "pcord user Fay group add staff");
            String byName = h.send("pcord user Fay");
            has(byName, "User Fay\nPermissions:\n - fly.node\nGroups:\n - staff\n");
            has(h.send("pcord user " + id("Fay")), "Permissions:\n - fly.node\nGroups:\n - staff\n");
            has(h.read("permissions/users.yml"), id("Fay"));
            // The z characters are not hex, so this is refused as a UUID rather than looked up as
            // a name.
            has(h.send("pcord user zzzzzzzz-zzzz-zzzz-zzzz-zzzzzzzzzzzz"), "That is not a valid UUID.");
            // The ! is not allowed in an account name, so the lookup finds no player.
            has(h.send("pcord user no-such-name!"), "No player with that name was found.");
        }
    }

    @Test
    void userPermissionChangesReachTheOnlinePlayer() throws Exception {
        try (Host h = new Host(Host.folder("userperm"))) {
            h.send("login Gus");
            has(h.send("pcord user Gus add fly.node"), "Added permission fly.node to user Gus.");
            has(h.send("chat Gus perms"), "[Gus] - fly.node");
            has(h.read("permissions/users.yml"), "fly.node");
            has(h.send("pcord user Gus remove fly.node"), "Removed permission fly.node from user Gus.");
            lacks(h.send("chat Gus perms"), "fly.node");
            lacks(h.read("permissions/users.yml"), "fly.node");
        }
    }

    @Test
    void userDeleteForgetsTheUser() throws Exception {
        try (Host h = new Host(Host.folder("deleteuser"))) {
            h.send("pcord user Hal add fly.node");
            has(h.send("pcord user Hal delete"), "Deleted user Hal.");
            lacks(h.read("permissions/users.yml"), id("Hal"));
            // After delete the user has no stored permissions left to show.
            lacks(h.send("pcord user Hal"), "fly.node");
        }
    }

    @Test
    void userGroupSetAddAndRemoveReachTheOnlinePlayer() throws Exception {
        try (Host h = new Host(Host.folder("usergroup"))) {
            // Ivy gets perms as her own node, so the check works whatever her groups are; g0, made
            // after she logs in, becomes a parent of g2.
            h.send("pcord group g1 create", "pcord group g2 create", "pcord group g1 add g1.node",
                    "pcord group g2 add g2.node", "pcord user Ivy add permissionscord.command.perms", "login Ivy",
                    "pcord group g0 create", "pcord group g0 add g0.node", "pcord group g2 parents add g0",
                    "pcord group g2 add permissionscord.command.perms");
            has(h.send("pcord user Ivy group add g1"), "Added group g1 to user Ivy.");
            has(h.send("chat Ivy perms"), "Your groups: g1", "- g1.node");
            has(h.send("pcord user Ivy group set g2"), "Set the group of user Ivy to g2.");
            String set = h.send("chat Ivy perms");
            has(set, "Your groups: g2", "- g2.node");
            // set replaces g1 rather than adding to it.
            lacks(set, "g1.node");
            h.send("pcord user Jay add permissionscord.command.perms", "login Jay", "pcord user Jay group set g2");
            // Jay, in g2, gets g0.node through g2's parent.
            has(h.send("chat Jay perms"), "Your groups: g2", "- g0.node");
            has(h.send("pcord user Ivy group remove g2"), "Removed group g2 from user Ivy.");
            String removed = h.send("chat Ivy perms");
            // With her last group removed, Ivy falls back to default.
            has(removed, "Your groups: default");
            lacks(removed, "g2.node");
            has(h.send("pcord user Ivy group add ghost"), "The group ghost does not exist.");
        }
    }

    @Test
    void reloadRereadsConfigStorageAndLocale() throws Exception {
        try (Host h = new Host(Host.folder("reload"))) {
            h.send("login Joe");
            // The files are edited while the proxy runs, so only reload can bring these changes
            // in.
            Host.write(h.dir.resolve("plugins/Security/config.yml"), h.read("config.yml").replace("en-us", "es-es"));
            Host.write(h.dir.resolve("plugins/Security/permissions/users.yml"),
                    "'" + id("Joe") + "':", "  permissions:", "  - permissionscord.command.perms", "  - typed.node",
                    "  groups:", "  - kid");
            // kid and par each hold only a parent and gp holds the node, so Joe gets gp.node two
            // parent steps away from his group.
            Host.write(h.dir.resolve("plugins/Security/permissions/groups.yml"), "kid:", "  parents:", "  - par",
                    "par:", "  parents:", "  - gp", "gp:", "  permissions:", "  - gp.node");
            has(h.send("pcord reload"), "Configuración recargada.");
            // Joe is online from before the edit, so the reload applies the new permissions to
            // him.
            has(h.send("chat Joe perms"), "[Joe] Tus grupos: kid", "[Joe] - typed.node", "[Joe] - gp.node");
            has(h.send("pcord"), "Escribe /pcord help para ver la lista de comandos.");
        }
    }

    @Test
    void convertImportsTheProxyConfigByNameAndUuid() throws Exception {
        Path dir = Host.folder("convert");
        // The proxy's own config.yml in the folder root: permissions per group, and groups per
        // player keyed by name, by UUID, or by a name with no account.
        Host.write(dir.resolve("config.yml"), "permissions:", "  default:", "  - permissionscord.command.perms",
                "  admin:", "  - ban.node", "groups:", "  Kai:", "  - admin", "  " + id("Lux") + ":", "  - admin",
                "  no-such-name!:", "  - admin");
        try (Host h = new Host(dir)) {
            has(h.send("pcord convert"), "Usage: /pcord convert <Type>", "Supported types: bungeecord");
            has(h.send("pcord convert nope"), "Unknown conversion type.", "Supported types: bungeecord");
            // Kai is online during conversion, so his imported group permissions reach him.
            h.send("login Kai");
            has(h.send("pcord convert bungeecord"), "Success! Conversion complete.");
            has(h.send("pcord group admin"), " - ban.node");
            has(h.send("pcord user Kai"), "Groups:\n - admin\n");
            has(h.send("pcord user Lux"), "Groups:\n - admin\n");
            has(h.send("chat Kai perms"), "- ban.node");
            // The entry with no account is left out of users.yml.
            lacks(h.read("permissions/users.yml"), "no-such-name");
        }
    }

    @Test
    void configLocaleIsUsedAndAnOlderShippedLocaleFileReplaced() throws Exception {
        Path dir = Host.folder("locale");
        Host.write(dir.resolve("plugins/Security/config.yml"), "configVersion: '3'", "locale: es-es",
                "cacheIds: true", "sql:", "  enabled: false");
        // An es-es file with version 0 and a different groups message; the shipped file must
        // replace it.
        Host.write(dir.resolve("plugins/Security/locale/es-es.yml"), "version: 0", "GROUPS: 'Old groups:'");
        String config, es;
        try (Host h = new Host(dir)) {
            // The Spanish heading shows that the replaced file is read, not the old text.
            has(h.send("pcord groups"), "Grupos:\n - default\n");
            es = h.read("locale/es-es.yml");
            has(es, "version: 1");
            config = h.read("config.yml");
        }
        // A locale with no file of its own answers in the shipped default, en-us
        Host.write(dir.resolve("plugins/Security/config.yml"), config.replace("es-es", "fr-fr"));
        try (Host h = new Host(dir)) {
            has(h.send("pcord"), "Type /pcord help for a list of commands.");
        }
        // An edited message may end with its placeholder
        Host.write(dir.resolve("plugins/Security/config.yml"), config);
        // Moves %s from the middle of the message to its end.
        Host.write(dir.resolve("plugins/Security/locale/es-es.yml"), es.replace(
                "desconocido. Escribe %s para ver la lista de comandos.", "desconocido. Para ver la lista de comandos, escribe %s"));
        try (Host h = new Host(dir)) {
            // The newline after /pcord help checks that the message ends at the filled-in
            // placeholder.
            has(h.send("pcord fly"), "Subcomando desconocido. Para ver la lista de comandos, escribe /pcord help\n");
        }
    }
}

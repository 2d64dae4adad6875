/*
 * Stand-in for the BungeeCord proxy, which is not served: a plain host that lets plugins run. It
 * opens no port and connects no server. The API's own PluginManager loads and enables the plugins
 * in plugins/ of the working folder and dispatches the commands. Each line of standard input is a
 * console command, except:
 *   login <name>               a player joins (UUID as UUIDGet gives it) and PostLoginEvent fires
 *   logout <name>              the player leaves
 *   chat <name> <command line> the player types a command
 *   end                        the plugins are disabled and the host exits (so does end of input)
 * What the console is sent is printed as plain text, what a player is sent behind "[name] ".
 * Everything that nothing calls throws UnsupportedOperationException.
 */
package standin;

import com.cysavik.uuidget.UUIDGet;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {

    // The logger comes first: the PluginManager constructor asks for it.
    private final Logger logger = Logger.getLogger("StandInProxy");
    private final PluginManager pluginManager = new PluginManager(this);
    private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    private final CommandSender console = sender(CommandSender.class, "CONSOLE", null);
    private final ProxyConfig config = (ProxyConfig) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{ProxyConfig.class}, (self, method, args) -> {
                // isLogCommands always answers false here, whereas BungeeCord reads the setting
                // from its config.
                if (method.getName().equals("isLogCommands")) return false;
                throw new UnsupportedOperationException(method.getName());
            });
    // Tasks run at once, so that output follows input order.
    private final TaskScheduler scheduler = (TaskScheduler) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{TaskScheduler.class}, (self, method, args) -> {
                // runAsync runs the task on the calling thread before returning, unlike
                // BungeeCord, which hands it to a thread pool; every other scheduler method
                // throws.
                if (!method.getName().equals("runAsync")) throw new UnsupportedOperationException(method.getName());
                ((Runnable) args[1]).run();
                return null;
            });

    public static void main(String[] args) throws IOException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        StandInProxy proxy = new StandInProxy();
        ProxyServer.setInstance(proxy);
        PluginManager pm = proxy.getPluginManager();
        pm.detectPlugins(proxy.getPluginsFolder());
        pm.loadPlugins();
        pm.enablePlugins();
        Collection<String> names = new ArrayList<>();
        for (Plugin plugin : pm.getPlugins()) names.add(plugin.getDescription().getName());
        System.out.println("Plugins: " + names);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("end")) {
            if (!line.trim().isEmpty()) proxy.handle(line.trim());
        }
        for (Plugin plugin : pm.getPlugins()) plugin.onDisable();
        System.out.println("Stopped");
        System.exit(0);
    }

    private void handle(String line) {
        String[] words = line.split(" +", 3);
        if (words[0].equals("login") && words.length == 2) {
            UUID id;
            try {
                id = UUIDGet.fetch(words[1]);
            } catch (IOException | ArrayIndexOutOfBoundsException e) {
                System.out.println("No account named " + words[1]);
                return;
            }
            ProxiedPlayer player = sender(ProxiedPlayer.class, words[1], id);
            players.put(words[1], player);
            // Only PostLoginEvent fires; BungeeCord fires PreLoginEvent and LoginEvent before it
            // during a real login.
            pluginManager.callEvent(new PostLoginEvent(player));
        } else if (words[0].equals("logout") && words.length == 2) {
            players.remove(words[1]);
        } else if (words[0].equals("chat") && words.length == 3) {
            if (players.containsKey(words[1])) dispatch(players.get(words[1]), words[2].replaceFirst("^/", ""));
            else System.out.println(words[1] + " is not online");
        } else {
            dispatch(console, line);
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        if (!pluginManager.dispatchCommand(sender, commandLine)) System.out.println("Unknown command: " + commandLine);
    }

    /**
     * A console (id null, every permission) or a player (the permissions set on it).
     */
    private <T> T sender(Class<T> type, String name, UUID id) {
        Set<String> permissions = Collections.synchronizedSet(new HashSet<>());
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            switch (method.getName()) {
                case "getName":
                case "toString":
                    return name;
                case "getUniqueId":
                    return id;
                case "sendMessage":
                    Object message = args[args.length - 1];
                    String text = message instanceof BaseComponent ? ((BaseComponent) message).toPlainText()
                            : message instanceof BaseComponent[] ? BaseComponent.toPlainText((BaseComponent[]) message)
                            : String.valueOf(message);
                    System.out.println(id == null ? text : "[" + name + "] " + text);
                    return null;
                case "hasPermission":
                    return id == null || permissions.contains(args[0]);
                case "setPermission":
                    if ((Boolean) args[1]) permissions.add((String) args[0]);
                    else permissions.remove(args[0]);
                    return null;
                case "getPermissions":
                    return new ArrayList<>(permissions);
                case "hashCode":
                    return System.identityHashCode(self);
                case "equals":
                    return self == args[0];
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        }));
    }

    @Override
    public Logger getLogger() { return logger; }

    @Override
    public PluginManager getPluginManager() { return pluginManager; }

    @Override
    public File getPluginsFolder() { return new File("plugins"); }

    /**
     * Throws here, unlike BungeeCord, which returns its console sender.
     */
    @Override
    public CommandSender getConsole() { return unsupported(); }

    @Override
    public TaskScheduler getScheduler() { return scheduler; }

    @Override
    public ProxyConfig getConfig() { return config; }

    @Override
    public Collection<String> getDisabledCommands() { return Collections.emptyList(); }

    @Override
    public Collection<ProxiedPlayer> getPlayers() { return new ArrayList<>(players.values()); }

    @Override
    public int getOnlineCount() { return unsupported(); }

    /**
     * Names match case-sensitively here; BungeeCord looks players up by name without regard to
     * case.
     */
    @Override
    public ProxiedPlayer getPlayer(String name) { return players.get(name); }

    @Override
    public ProxiedPlayer getPlayer(UUID id) {
        for (ProxiedPlayer player : players.values()) if (player.getUniqueId().equals(id)) return player;
        return null;
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // Returns the key itself and ignores args for every key but no_permission, unlike
        // BungeeCord, which formats a message from its bundle.
        return name.equals("no_permission") ? "You do not have permission to execute this command!" : name;
    }

    @Override
    public String getName() { return unsupported(); }

    @Override
    public String getVersion() { return unsupported(); }

    private static <T> T unsupported() { throw new UnsupportedOperationException(); }

    @Override
    public Map<String, ServerInfo> getServers() { return unsupported(); }

    @Override
    public ServerInfo getServerInfo(String name) { return unsupported(); }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() { return unsupported(); }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) { unsupported(); }

    @Override
    public ReconnectHandler getReconnectHandler() { return unsupported(); }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) { unsupported(); }

    @Override
    public void stop() { unsupported(); }

    @Override
    public void stop(String reason) { unsupported(); }

    @Override
    public void registerChannel(String channel) { unsupported(); }

    @Override
    public void unregisterChannel(String channel) { unsupported(); }

    @Override
    public Collection<String> getChannels() { return unsupported(); }

    @Override
    public String getGameVersion() { return unsupported(); }

    @Override
    public int getProtocolVersion() { return unsupported(); }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return unsupported(); }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return unsupported(); }

    @Override
    public void broadcast(String message) { unsupported(); }

    @Override
    public void broadcast(BaseComponent... message) { unsupported(); }

    @Override
    public void broadcast(BaseComponent message) { unsupported(); }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String partialName) { return unsupported(); }

    @Override
    public Title createTitle() { return unsupported(); }
}

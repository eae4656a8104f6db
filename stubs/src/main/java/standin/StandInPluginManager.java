// Stand-in server: loads plug-ins through plugin.yml, enables and disables them, delivers events,
// routes commands and tab completion, decides permissions and keeps the services.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class StandInPluginManager implements PluginManager, ServicesManager {
    private record Handler(Class<?> type, EventPriority priority, boolean ignoreCancelled, Plugin plugin,
            Listener listener, Method method) {
    }

    private record Service(Class<?> type, Object provider, Plugin plugin, ServicePriority priority) {
    }

    /** A plugin.yml permission's default: "true", "false", "op" or "not op". */
    private record Permission(String def) {
        boolean defaultFor(boolean op) {
            return switch (def) {
                case "true" -> true;
                case "false" -> false;
                // Only "notop" and "!op" mean not-op here. Bukkit's PermissionDefault also accepts
                // aliases such as "!operator" and "notadmin" for not-op, which this switch treats
                // as op. Bukkit rejects an unknown value, where this switch treats it as op.
                case "notop", "!op" -> !op;
                default -> op;
            };
        }
    }

    private final StandInServer server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<Plugin, String> versions = new HashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final List<Service> services = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, Permission> permissions = new HashMap<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    // ---- loading, enabling, disabling ----

    JavaPlugin load(File source) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {source.toURI().toURL()},
                StandInServer.class.getClassLoader());
        Map<String, Object> desc = readDescription(loader, source);
        String name = String.valueOf(desc.get("name"));
        String version = String.valueOf(desc.getOrDefault("version", ""));
        // Plug-ins load in the order this is called, because depend, softdepend and loadbefore in
        // plugin.yml are not read; Bukkit orders loading by them.
        Class<?> main = Class.forName(String.valueOf(desc.get("main")), true, loader);
        JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        Logger logger = server.newLogger(name);
        Method init = JavaPlugin.class.getDeclaredMethod("init", org.bukkit.Server.class, String.class, File.class,
                File.class, URLClassLoader.class, Logger.class);
        init.setAccessible(true);
        init.invoke(plugin, server, name, source, new File(server.getFolder(), "plugins/" + name), loader, logger);
        plugins.put(name, plugin);
        versions.put(plugin, version);

        if (desc.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((key, value) -> addPermission(String.valueOf(key),
                    value instanceof Map<?, ?> m ? m : Map.of()));
        }
        if (desc.get("commands") instanceof Map<?, ?> cmds) {
            Constructor<PluginCommand> ctor = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
            ctor.setAccessible(true);
            for (Map.Entry<?, ?> e : cmds.entrySet()) {
                String cmdName = String.valueOf(e.getKey()).toLowerCase(Locale.ROOT);
                // Only the command's name is registered. Aliases, usage and permission from
                // plugin.yml are ignored, and there is no "plugin:command" fallback label as in
                // Bukkit.
                commands.put(cmdName, ctor.newInstance(cmdName, plugin));
            }
        }
        return plugin;
    }

    void enable(JavaPlugin plugin) {
        plugin.getLogger().info("Enabling " + fullName(plugin));
        try {
            setEnabled(plugin, true);
        } catch (Throwable ex) {
            server.report("Error occurred while enabling " + fullName(plugin) + " (Is it up to date?)", ex);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + fullName(plugin));
        try {
            setEnabled((JavaPlugin) plugin, false);
        } catch (Throwable ex) {
            server.report("Error occurred while disabling " + fullName(plugin), ex);
        }
        server.getScheduler().cancelTasks(plugin);
        services.removeIf(s -> s.plugin() == plugin);
        handlers.removeIf(h -> h.plugin() == plugin);
    }

    List<JavaPlugin> getPlugins() {
        return new ArrayList<>(plugins.values());
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    String fullName(Plugin plugin) {
        return plugin.getName() + " v" + versions.getOrDefault(plugin, "");
    }

    private static void setEnabled(JavaPlugin plugin, boolean enabled) throws Throwable {
        Method method = JavaPlugin.class.getDeclaredMethod("setEnabled", boolean.class);
        method.setAccessible(true);
        try {
            method.invoke(plugin, enabled);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static Map<String, Object> readDescription(URLClassLoader loader, File source) throws IOException {
        URL url = loader.findResource("plugin.yml");
        Object yaml;
        try (InputStream in = url == null ? null : url.openStream()) {
            yaml = in == null ? null : new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        }
        if (!(yaml instanceof Map<?, ?> map) || map.get("name") == null || map.get("main") == null) {
            throw new IOException("No plugin.yml with a name and a main class in " + source);
        }
        Map<String, Object> desc = new LinkedHashMap<>();
        map.forEach((k, v) -> desc.put(String.valueOf(k), v));
        return desc;
    }

    // ---- permissions ----

    private void addPermission(String name, Map<?, ?> info) {
        String def = String.valueOf(info.containsKey("default") ? info.get("default") : "op");
        // Only the default is read. A permission's children are ignored, so granting a parent
        // never grants its children here, unlike Bukkit, where children follow their parent.
        permissions.put(name.toLowerCase(Locale.ROOT), new Permission(def.toLowerCase(Locale.ROOT).replace(" ", "")));
    }

    /** Bukkit's rule: an explicit grant or denial wins, then the plugin.yml default; undeclared: op only. */
    boolean hasPermission(boolean op, Map<String, Boolean> grants, String name) {
        name = name.toLowerCase(Locale.ROOT);
        Boolean granted = grants.get(name);
        if (granted != null) {
            return granted;
        }
        Permission declared = permissions.get(name);
        return declared != null ? declared.defaultFor(op) : op;
    }

    // ---- commands ----

    PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts.length == 0 ? "" : parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable ex) {
            server.report("Unhandled exception executing command '" + commandLine + "' in plugin "
                    + fullName(command.getPlugin()), ex);
            sender.sendMessage("\u00A7cAn internal error occurred while attempting to perform this command");
        }
    }

    List<String> tabComplete(CommandSender sender, String line) {
        int space = line.indexOf(' ');
        if (space < 0) {
            String prefix = line.toLowerCase(Locale.ROOT);
            // Every command name is offered whatever the sender's permissions. Bukkit's command
            // map skips commands whose permission the sender lacks.
            return commands.keySet().stream().filter(c -> c.startsWith(prefix)).map(c -> "/" + c).sorted().toList();
        }
        String label = line.substring(0, space).toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null) {
            return List.of();
        }
        String[] args = line.substring(space + 1).split(" ", -1);
        try {
            return command.tabComplete(sender, label, args);
        } catch (Throwable ex) {
            server.report("Unhandled exception during tab completion for command '/" + line + "' in plugin "
                    + fullName(command.getPlugin()), ex);
            return List.of();
        }
    }

    // ---- events ----

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new HashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler eh = method.getAnnotation(EventHandler.class);
            if (eh == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            // Any Event subclass is accepted and matched with isInstance. Bukkit instead looks up
            // the event class's static getHandlerList and refuses a handler for a class without
            // one.
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                plugin.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method"
                        + " signature \"" + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(params[0], eh.priority(), eh.ignoreCancelled(), plugin, listener, method));
        }
    }

    @Override
    public void callEvent(Event event) {
        List<Handler> due = handlers.stream().filter(h -> h.type().isInstance(event) && h.plugin().isEnabled())
                .sorted(Comparator.comparing(Handler::priority)).toList();
        for (Handler h : due) {
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException ex) {
                server.report("Could not pass event " + event.getClass().getSimpleName() + " to "
                        + fullName(h.plugin()), ex.getCause());
            } catch (IllegalAccessException ex) {
                server.report("Could not pass event " + event.getClass().getSimpleName(), ex);
            }
        }
    }

    // ---- services ----

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        services.add(new Service(service, provider, plugin, priority));
    }

    @Override
    public <T> T load(Class<T> service) {
        Service best = null;
        for (Service s : services) {
            if (s.type() == service && (best == null || s.priority().compareTo(best.priority()) > 0)) {
                best = s;
            }
        }
        return best == null ? null : service.cast(best.provider());
    }
}

// Stand-in for the Paper server (the host): loads each jar in plugins/ by its plugin.yml, keeps one
// world with its players and mobs, runs the scheduler tick by tick, dispatches events by priority,
// and turns typed lines (see the README) into what players and the clock do.
package standin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.TextDisplay;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class Host implements Server, PluginManager, BukkitScheduler {
    final Land world = new Land(this);
    final Map<String, Body.Person> players = new LinkedHashMap<>();
    private final List<Body> entities = new ArrayList<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final List<Future<?>> running = new CopyOnWriteArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(work -> { Thread thread = new Thread(work, "async"); thread.setDaemon(true); return thread; });
    private final Map<String, Map<String, Integer>> particles = new TreeMap<>();
    private final Path folder;
    private final boolean placeholders;
    private final Consumer<String> out;
    private volatile long tick;
    private int ids;

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler settings) {}

    private final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable work;
        final boolean async;
        final long period;
        long due;
        volatile boolean cancelled;
        Task(Plugin plugin, Runnable work, boolean async, long delay, long period) { this.plugin = plugin; this.work = work; this.async = async; this.period = period; due = tick + Math.max(1, delay); }
        public void cancel() { cancelled = true; tasks.remove(this); }
        public boolean isCancelled() { return cancelled; }
    }

    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) { print("[console] " + plain(message)); }
        public String getName() { return "CONSOLE"; }
        public boolean isOp() { return true; }
        public boolean hasPermission(String name) { return true; }
        public boolean isPermissionSet(String name) { return false; }
    };

    /** folder is the server's working folder, holding plugins/. */
    public Host(Path folder, boolean placeholders, Consumer<String> out) { this.folder = folder; this.placeholders = placeholders; this.out = out; }

    public static void main(String[] args) throws Exception {
        List<String> options = List.of(args);
        int updates = options.indexOf("--updates");
        if (updates >= 0) UpdateHost.start(Path.of(args[updates + 1]), Path.of(args[updates + 2]), args[updates + 3].toCharArray(), 443);
        Host host = new Host(Path.of(""), options.contains("--placeholderapi"), System.out::println);
        host.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null && !line.trim().equals("stop"); ) host.run(line);
        host.stop();
        System.exit(0);
    }

    public void start() throws Exception {
        Bukkit.setServer(this);
        Path folder = this.folder.resolve("plugins");
        Files.createDirectories(folder);
        if (placeholders) install(new JavaPlugin() {}, new PluginDescriptionFile("name: PlaceholderAPI\nversion: stand-in\nmain: none"), Host.class.getClassLoader());
        try (var jars = Files.list(folder)) {
            // Loads and enables plugins in jar file-name order; plugin.yml depend and softdepend
            // entries play no part in the order.
            for (Path jar : jars.filter(path -> path.toString().endsWith(".jar")).sorted().toList()) {
                URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, Host.class.getClassLoader());
                try (InputStream yml = loader.findResource("plugin.yml").openStream()) {
                    PluginDescriptionFile description = new PluginDescriptionFile(new String(yml.readAllBytes(), StandardCharsets.UTF_8));
                    install((JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance(), description, loader);
                }
            }
        }
        for (JavaPlugin plugin : List.copyOf(plugins)) {
            print("[INFO] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            plugin.setEnabled(true);
        }
    }

    private void install(JavaPlugin plugin, PluginDescriptionFile description, ClassLoader loader) {
        Map<String, PluginCommand> own = new HashMap<>();
        for (String name : description.getCommands().keySet()) { own.put(name, new PluginCommand(name)); commands.put(name, own.get(name)); }
        description.getPermissions().forEach((name, settings) -> permissionDefaults.put(name, String.valueOf(settings.getOrDefault("default", "op"))));
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new java.util.logging.Handler() {
            public void publish(LogRecord log) { print("[" + log.getLevel() + "] [" + description.getName() + "] " + log.getMessage() + (log.getThrown() == null ? "" : ": " + log.getThrown())); }
            public void flush() {}
            public void close() {}
        });
        plugin.init(description, folder.resolve("plugins").resolve(description.getName()).toFile(), loader, logger, own);
        plugins.add(plugin);
    }

    public void stop() {
        for (JavaPlugin plugin : plugins.reversed()) if (plugin.isEnabled()) disablePlugin(plugin);
        async.shutdownNow();
    }

    synchronized void print(String line) { out.accept(line); }
    static String plain(String text) { return text == null ? "" : text.replaceAll("§.", ""); }
    int nextId() { return ++ids; }
    List<Body> bodies() { return entities.stream().filter(Body::isValid).toList(); }
    <T extends Body> T add(T body) { entities.add(body); return body; }

    Body spawn(Class<?> type, Location at) {
        if (type == Zombie.class) return add(new Body.ZombieMob(this, at));
        if (type == Skeleton.class) return add(new Body.SkeletonMob(this, at));
        if (type == TextDisplay.class) return add(new Body.Label(this, at));
        // Only zombies, skeletons and text displays can be spawned; other entity types throw.
        throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName());
    }

    /** Damage goes through EntityDamageByEntityEvent; it is cancelled from the start on an invulnerable target. */
    void hurt(Body.Living target, Entity source, double amount) {
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(source, target, amount);
        event.setCancelled(target.invulnerable);
        callEvent(event);
        if (event.isCancelled() || !target.isValid()) return;
        target.health = Math.max(0, target.health - event.getDamage());
        // Players stay at zero health and are never marked dead, and no death event fires for any
        // entity.
        if (target.health == 0 && !(target instanceof Player)) { target.dead = true; print(target.describe() + " died"); }
    }

    void particles(Player viewer, Particle particle, int count) {
        synchronized (particles) { particles.computeIfAbsent(viewer.getName(), name -> new TreeMap<>()).merge(particle.name(), count, Integer::sum); }
    }

    /** Default permissions from plugin.yml; an unknown node defaults to operators, as in Bukkit. */
    boolean byDefault(String node, boolean op) {
        return switch (permissionDefaults.getOrDefault(node, "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            // Only the spelling "not op" selects non-operators here; Bukkit also reads forms such
            // as "notop" and "!op", which fall to the operator default in this stub.
            case "not op" -> !op;
            default -> op;
        };
    }

    boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) { sender.sendMessage("Unknown command. Type \"/help\" for help."); return false; }
        // A false result sends no usage message, and no command permission is checked before the
        // executor runs, unlike Bukkit's PluginCommand.
        try { return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length)); }
        catch (RuntimeException failure) { print("[SEVERE] Unhandled exception executing command '" + line + "': " + failure); return false; }
    }

    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            // Matches any handler whose parameter type the event is an instance of; Bukkit
            // dispatches through each event class's own HandlerList.
            if (!handler.method.getParameterTypes()[0].isInstance(event)) continue;
            if (handler.settings.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) continue;
            try { handler.method.invoke(handler.listener, event); }
            catch (InvocationTargetException failure) { print("[SEVERE] Could not pass event " + event.getClass().getSimpleName() + " to " + handler.plugin.getName() + ": " + failure.getCause()); }
            catch (IllegalAccessException failure) { throw new IllegalStateException(failure); }
        }
    }

    private void tick() {
        tick++;
        for (Task task : tasks) {
            if (task.due > tick) continue;
            // A period of 0 runs the task once here; Bukkit turns a period of 0 into 1 and repeats
            // every tick.
            if (task.period > 0) task.due += task.period; else tasks.remove(task);
            if (task.async) running.add(async.submit(task.work));
            else try { task.work.run(); } catch (RuntimeException failure) { print("[WARNING] Task of " + task.plugin.getName() + " failed: " + failure); }
        }
        for (Body body : bodies()) body.tick();
        entities.removeIf(body -> !body.isValid());
        synchronized (particles) {
            particles.forEach((viewer, kinds) -> print("particles " + viewer + ": " + String.join(", ", kinds.entrySet().stream().map(kind -> kind.getValue() + " " + kind.getKey()).toList())));
            particles.clear();
        }
    }

    /** Runs one typed line. */
    public void run(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            if (w[0].endsWith(":") && w.length > 1 && w[1].startsWith("/")) { player(w[0].substring(0, w[0].length() - 1)).performCommand(line.substring(line.indexOf('/') + 1)); return; }
            switch (w[0]) {
                case "join" -> {
                    Body.Person player = add(new Body.Person(this, new Location(world, 0.5, 64, 0.5), w[1], w.length > 2 && w[2].equals("op")));
                    players.put(w[1], player);
                    print(w[1] + " joined");
                    callEvent(new PlayerJoinEvent(player));
                }
                case "quit" -> {
                    Body.Person player = player(w[1]);
                    player.closeInventory();
                    callEvent(new PlayerQuitEvent(player));
                    player.online = false;
                    player.remove();
                    players.remove(w[1]);
                }
                case "perm" -> player(w[1]).permissions.put(w[2], Boolean.parseBoolean(w[3]));
                case "tp" -> player(w[1]).teleport(new Location(world, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]), w.length > 5 ? Float.parseFloat(w[5]) : 0F, 0F));
                case "sneak" -> player(w[1]).sneaking = w[2].equals("on");
                case "give" -> {
                    ItemStack item = new ItemStack(Material.valueOf(w[2].toUpperCase(Locale.ROOT)));
                    for (String enchant : Arrays.copyOfRange(w, 3, w.length)) {
                        String[] parts = enchant.split("=");
                        item.addUnsafeEnchantment(Enchantment.getByKey(NamespacedKey.minecraft(parts[0].toLowerCase(Locale.ROOT))), Integer.parseInt(parts[1]));
                    }
                    Slots inventory = player(w[1]).inventory;
                    int slot = inventory.firstEmpty();
                    inventory.setItem(slot, item);
                    print("gave " + item + " into inventory slot " + slot);
                }
                case "cursor" -> player(w[1]).cursor = w[2].equals("none") ? null : new ItemStack(Material.valueOf(w[2].toUpperCase(Locale.ROOT)));
                case "tab" -> {
                    String[] words = line.substring(line.indexOf('/') + 1).split(" ", -1);
                    PluginCommand command = commands.get(words[0]);
                    print("tab: " + String.join(", ", command.getTabCompleter().onTabComplete(player(w[1]), command, words[0], Arrays.copyOfRange(words, 1, words.length))));
                }
                case "chat" -> {
                    String text = line.trim().split("\\s+", 3)[2];
                    AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player(w[1]), text);
                    callEvent(event);
                    if (!event.isCancelled()) print("<" + w[1] + "> " + text);
                }
                case "click" -> {
                    Body.Person player = player(w[1]);
                    if (player.view == null) { print(w[1] + " has no menu open"); return; }
                    List<String> flags = List.of(w).subList(3, w.length);
                    callEvent(new InventoryClickEvent(player.view, player, Integer.parseInt(w[2]), flags.contains("right"), flags.contains("shift"), player.cursor == null ? new ItemStack(Material.AIR) : player.cursor));
                }
                case "use" -> {
                    for (EquipmentSlot hand : List.of(EquipmentSlot.HAND, EquipmentSlot.OFF_HAND)) callEvent(new PlayerInteractEntityEvent(player(w[1]), entity(w[2]), hand));
                }
                case "hit" -> hurt((Body.Living) entity(w[2]), player(w[1]), 1);
                case "block" -> {
                    Action action = w[2].equals("left") ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK;
                    interact(player(w[1]), action, world.getBlockAt(Integer.parseInt(w[3]), Integer.parseInt(w[4]), Integer.parseInt(w[5])));
                }
                case "swing" -> interact(player(w[1]), Action.LEFT_CLICK_AIR, null);
                case "spawn" -> print("spawned " + spawn(w[1].equalsIgnoreCase("zombie") ? Zombie.class : Skeleton.class, new Location(world, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]))).describe());
                case "setblock" -> world.set(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Material.valueOf(w[4].toUpperCase(Locale.ROOT)));
                case "entities" -> bodies().forEach(body -> print(body.describe()));
                case "tick" -> {
                    for (int i = Integer.parseInt(w[1]); i > 0; i--) tick();
                    // Waits for every async task started during these ticks, which the server
                    // never does, so their output lands before the next line.
                    for (Future<?> task : running) task.get();
                    running.clear();
                }
                case "stop" -> stop();
                default -> { if (commands.containsKey(w[0].toLowerCase(Locale.ROOT))) dispatch(console, line); else print("unknown line: " + line); }
            }
        } catch (Exception failure) {
            print("error: " + failure);
        }
    }

    private void interact(Body.Person player, Action action, org.bukkit.block.Block block) {
        callEvent(new PlayerInteractEvent(player, action, block, EquipmentSlot.HAND));
        callEvent(new PlayerAnimationEvent(player, PlayerAnimationType.ARM_SWING));
    }

    private Body.Person player(String name) {
        Body.Person player = players.get(name);
        if (player == null) throw new IllegalArgumentException("no player " + name);
        return player;
    }

    private Body entity(String id) { return bodies().stream().filter(body -> String.valueOf(body.id).equals(id)).findFirst().orElseThrow(() -> new IllegalArgumentException("no entity " + id)); }

    // Server
    public String getName() { return "Paper"; }
    public PluginManager getPluginManager() { return this; }
    public BukkitScheduler getScheduler() { return this; }
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    public Entity getEntity(UUID id) { return bodies().stream().filter(body -> body.getUniqueId().equals(id)).findFirst().orElse(null); }
    public Player getPlayer(UUID id) { return players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null); }
    public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    /**
     * No size check here; Bukkit rejects sizes that are not a multiple of 9 from 9 to 54.
     */
    public Inventory createInventory(InventoryHolder owner, int size, String title) { return new Slots(size, title, owner); }

    // PluginManager
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned and the plugin need not be enabled; Bukkit also
        // registers non-public handlers declared on the listener class and refuses a disabled
        // plugin.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            handlers.add(new Handler(plugin, listener, method, settings));
        }
        List<Handler> sorted = new ArrayList<>(handlers);
        sorted.sort(Comparator.comparing(handler -> handler.settings.priority()));
        handlers.clear();
        handlers.addAll(sorted);
    }
    public boolean isPluginEnabled(String name) { return plugins.stream().anyMatch(plugin -> plugin.getName().equals(name) && plugin.isEnabled()); }
    public void disablePlugin(Plugin plugin) {
        print("[INFO] Disabling " + plugin.getName());
        ((JavaPlugin) plugin).setEnabled(false);
        handlers.removeIf(handler -> handler.plugin == plugin);
        // Dropped tasks keep isCancelled false, whereas Bukkit marks a disabled plugin's tasks
        // cancelled.
        tasks.removeIf(task -> task.plugin == plugin);
    }

    // BukkitScheduler
    private Task schedule(Plugin plugin, Runnable work, boolean async, long delay, long period) { Task task = new Task(plugin, work, async, delay, period); tasks.add(task); return task; }
    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, false, 0, -1); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, false, delay, -1); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, false, delay, period); }
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, true, 0, -1); }
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, true, delay, period); }
}

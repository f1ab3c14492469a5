/*
 * Plugin entry point that builds storage, language, live NPCs, menus, prompts, route editing and
 * the update checker, then runs a timer every tick to drive each spawned actor. Each tick moves
 * actors; their brain runs every second tick, and ambient behaviour and route markers every tenth.
 * Every hundredth tick all stored records are spawned again. Right-clicks and hits on an actor
 * pass the same debounce, permission and cooldown before its chat message is sent. The /mg command
 * serves language choice and help to anyone, and the rest only to administrators.
 */
package dev.sellarex;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The class registers itself as command executor, tab completer and event listener during
 * onEnable.
 */
public final class SellaRexPlugin extends JavaPlugin implements CommandExecutor, TabCompleter, Listener {

    private Archive records;
    private Words words;
    private Actors actors;
    private Menus menus;
    private Prompts prompts;
    private RouteEditor routes;
    private UpdateChecker updates;
    /**
     * Ticks counted by the timer; the modulo checks on it set how often each kind of work runs.
     */
    private long clock;
    public UpdateChecker updates() { return updates; }
    /**
     * Actor id picked per player with /mg select, used by /mg here.
     */
    private final Map<UUID, String> selected = new HashMap<>();
    /**
     * Per player, the actor id mapped to the earliest millisecond at which that actor may speak to
     * them again.
     */
    private final Map<UUID, Map<String, Long>> cooldowns = new HashMap<>();
    /**
     * Per player, the key "actorId:right" mapped to the last click time, for the 120 ms debounce.
     */
    private final Map<UUID, Map<String, Long>> recentClicks = new HashMap<>();

    public Archive records() { return records; }
    public Words words() { return words; }
    public Actors actors() { return actors; }
    public Menus menus() { return menus; }
    public Prompts prompts() { return prompts; }
    public RouteEditor routes() { return routes; }

    @Override
    public void onEnable() {
        // All setup shares one try, so any failure is logged and the plugin is disabled. The null
        // checks in onDisable then skip parts that were never created.
        try {
            Files.createDirectories(getDataFolder().toPath());
            saveDefaultConfig();
            records = new Archive(getDataFolder().toPath().resolve("actors.yml"));
            words = new Words(getDataFolder().toPath().resolve("actor-languages.yml"));
            actors = new Actors(this);
            prompts = new Prompts(this);
            routes = new RouteEditor(this);
            menus = new Menus(this);

            // The Shots listener is created here and kept only by the event system.
            for (Listener listener : List.of(this, actors, prompts, routes, menus, new Shots(this))) {
                Bukkit.getPluginManager().registerEvents(listener, this);
            }
            // requireNonNull fails fast when no "mg" command is declared, which lands in the
            // catch.
            Objects.requireNonNull(getCommand("mg")).setExecutor(this);
            getCommand("mg").setTabCompleter(this);

            // Spawning waits until the first scheduled tick, after enabling has finished.
            Bukkit.getScheduler().runTask(this, () -> actors.spawnAll());
            // Delay 1 and period 1: the body runs once per server tick.
            Bukkit.getScheduler().runTaskTimer(this, () -> {
                clock++;
                for (Actors.Live runtime : actors.active()) {
                    try {
                        if (!runtime.entity.isValid()) {
                            // A dead entity is despawned at once. An entity that is invalid but
                            // not dead is despawned only after 10 invalid ticks in a row.
                            if (runtime.entity.isDead() || ++runtime.invalidChecks >= 10) {
                                actors.despawn(runtime.record.id);
                            }
                            continue;
                        }
                        // Any valid tick resets the count, so the ten invalid ticks must come in a
                        // row.
                        runtime.invalidChecks = 0;
                        runtime.brain.movementTick(runtime.entity);
                        // The brain runs on even ticks and ambient behaviour on every tenth tick,
                        // while movementTick runs on every tick.
                        if (clock % 2L == 0L) runtime.brain.tick(this, runtime, clock);
                        if (clock % 10L == 0L) actors.ambient(runtime);
                    } catch (Exception error) {
                        // One failing actor must never prevent the other
                        // guards, or the rest of the server, from being served.
                        if (clock % 100L == 0L) {
                            getLogger().log(Level.WARNING, "NPC-Steuerung: " + runtime.record.id, error);
                        }
                    }
                }
                if (clock % 10L == 0L) routes.markers();
                if (clock % 100L == 0L) {
                    // Every 100 ticks each stored record is passed to spawn with false.
                    for (ActorRecord record : records.all()) actors.spawn(record, false);
                }
            }, 1L, 1L);
            updates = new UpdateChecker(this);
            updates.start();

            getLogger().info("SellaRex 1.0.0-26.3 | Neuimplementierung | "
                    + records.all().size() + " NPCs | /mg gui");
            getLogger().info("Eigener Speicher: actors.yml. Keine automatische Übernahme alter Wachen.");
        } catch (Exception failure) {
            getLogger().log(Level.SEVERE,
                    "SellaRex konnte nicht gestartet werden; vorhandene Daten bleiben erhalten.",
                    failure);
            Bukkit.getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // Each step is guarded because onEnable may have failed before the object was created;
        // data is saved only when records was loaded.
        if (updates != null) updates.stop();
        if (menus != null) menus.closeAll();
        if (actors != null) actors.stop();
        if (records != null) save();
    }

    /**
     * Example: with the new permission explicitly set to false, the legacy permission cannot grant
     * it. When the new one is unset, either name grants access.
     */
    public static boolean permission(CommandSender viewer, String name, String legacy) {
        // An explicitly set permission takes precedence over the legacy one.
        if (viewer.isPermissionSet(name)) {
            return viewer.hasPermission(name);
        }
        return viewer.hasPermission(name) || viewer.hasPermission(legacy);
    }

    public boolean admin(CommandSender viewer) {
        return permission(viewer, "sellarex.admin", "sellarex.admin");
    }

    public boolean bypass(Player player) {
        return permission(player, "sellarex.bypass", "sellarex.bypass");
    }

    public boolean allowed(Player player, ActorRecord actor) {
        // && binds tighter than ||, so bypass alone suffices. Otherwise the player needs
        // sellarex.use plus the actor's own permission, unless that permission is blank.
        return bypass(player)
                || permission(player, "sellarex.use", "sellarex.use")
                && (actor.text("permission", "").isBlank() || player.hasPermission(actor.text("permission", "")));
    }

    /**
     * Returns false instead of throwing; the failure is already logged through storageProblem.
     */
    public boolean save() {
        try {
            records.save();
            return true;
        } catch (Exception failure) {
            storageProblem(failure);
            return false;
        }
    }

    public void storageProblem(Exception failure) {
        getLogger().log(Level.SEVERE,
                "Daten konnten nicht gespeichert werden. Bitte Schreibrechte und Speicherplatz prüfen.",
                failure);
    }

    /**
     * Saves and keeps the live actor consistent. Records that are no longer
     * stored are ignored.
     */
    public void changed(ActorRecord actor, boolean recreate) {
        // Identity, not equality: only the instance held in records is saved and respawned, so a
        // copy that is no longer stored is ignored.
        if (records.find(actor.id) != actor) return;
        save();
        if (recreate) actors.refresh(actor);
    }

    /**
     * The route editor entry and the live entity go first; if deleting the record then fails, the
     * failure is only logged and the entity is already despawned.
     */
    public void erase(ActorRecord actor) {
        routes.removeActor(actor.id);
        actors.despawn(actor.id);
        try {
            records.delete(actor);
        } catch (Exception failure) {
            storageProblem(failure);
        }
    }

    public String expand(Player player, String value) {
        // Both %player% and {player} are replaced first; PlaceholderAPI is only called when that
        // plugin is enabled.
        String expanded = value.replace("%player%", player.getName()).replace("{player}", player.getName());
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            expanded = PlaceholderAPI.setPlaceholders(player, expanded);
        }
        return expanded;
    }

    public void speak(Player player, ActorRecord actor) {
        String text = actor.text("chat-message", "");
        // A blank chat-message means the actor says nothing.
        if (!text.isBlank()) player.sendMessage(Words.legacy(expand(player, text)));
    }

    /**
     * The steps run in order: per actor and click kind debounce of 120 ms, admin edit on sneak,
     * permission, cooldown, then the message. The cooldown is the larger of 150 ms and the
     * cooldown setting in seconds: 3 gives 3000 ms, and 0 gives 150 ms. Players with bypass ignore
     * the cooldown, but it is still set for them.
     */
    private void interact(Player player, ActorRecord actor, boolean right) {
        long now = System.currentTimeMillis();
        Map<String, Long> clicks = recentClicks.computeIfAbsent(player.getUniqueId(), id -> new HashMap<>());
        // Right-clicks and hits have separate keys, so each is debounced separately.
        String clickKey = actor.id + ":" + right;
        long last = clicks.getOrDefault(clickKey, 0L);
        if (now - last < 120L) return;
        clicks.put(clickKey, now);
        // Sneaking admins reach the editor before the permission check; the config option defaults
        // to true.
        if (player.isSneaking() && admin(player) && getConfig().getBoolean("settings.sneak-edit", true)) {
            menus.actor(player, actor);
            return;
        }
        if (!allowed(player, actor)) {
            words.tell(player, "Du darfst diesen NPC nicht benutzen.", "You cannot use this NPC.");
            return;
        }
        Map<String, Long> times = cooldowns.computeIfAbsent(player.getUniqueId(), id -> new HashMap<>());
        long next = times.getOrDefault(actor.id, 0L);
        if (!bypass(player) && now < next) return;
        times.put(actor.id, now + Math.max(150L, actor.count("cooldown", 0) * 1000L));
        speak(player, actor);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void right(PlayerInteractEntityEvent event) {
        // Only the main-hand event is handled, so one click is not handled twice through the
        // off-hand event.
        if (event.getHand() != EquipmentSlot.HAND) return;
        ActorRecord actor = actors.from(event.getRightClicked());
        if (actor == null) return;
        // Every click on an actor is cancelled, even one that then fails the permission check or
        // cooldown.
        event.setCancelled(true);
        interact(event.getPlayer(), actor, true);
    }

    /** A player hitting an NPC talks to it as with a right-click, and the NPC takes no damage. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void hit(EntityDamageByEntityEvent event) {
        // Only direct melee by a player counts; damage whose damager is not a Player is left
        // alone.
        if (!(event.getDamager() instanceof Player player)) return;
        ActorRecord actor = actors.from(event.getEntity());
        if (actor == null) return;
        event.setCancelled(true);
        interact(player, actor, false);
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        selected.remove(event.getPlayer().getUniqueId());
        cooldowns.remove(event.getPlayer().getUniqueId());
        recentClicks.remove(event.getPlayer().getUniqueId());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the command opens the GUI. Any exception below is shown to the sender
        // and logged, and true is always returned.
        String sub = args.length == 0 ? "gui" : args[0].toLowerCase(Locale.ROOT);
        try {
            if (sub.equals("lang")) {
                if (!(sender instanceof Player player)) return true;
                if (!player.hasPermission("sellarex.language")) {
                    words.tell(player, "Keine Sprachberechtigung.", "No language permission.");
                    return true;
                }
                // "eng" is accepted along with "en"; the argument is passed to select as typed.
                if (args.length == 2 && Set.of("de", "en", "eng").contains(args[1].toLowerCase(Locale.ROOT))) {
                    words.select(player.getUniqueId(), args[1]);
                    words.tell(player, "Sprache: Deutsch", "Language: English");
                    return true;
                }
                words.tell(player, "/mg lang de|en|eng", "/mg lang de|en|eng");
                return true;
            }

            // Public, non-destructive help remains separate from administration.
            if (sub.equals("help") || sub.equals("about") || sub.equals("info") || sub.equals("credits")) {
                words.tell(sender,
                        "Zombie- und Skelettwachen · Paper 26.3 · Java 25",
                        "Zombie and skeleton guards · Paper 26.3 · Java 25");
                sender.sendMessage("/mg gui | /mg lang de/en | /mg create <id> | /mg edit <id> | /mg route save | /mg diagnose <id>");
                return true;
            }

            // Administration only after public help has been handled above.
            if (!admin(sender)) {
                words.tell(sender, "Du brauchst Verwaltungsrechte.", "Administrative permission required.");
                return true;
            }
            if (sub.equals("update")) {
                words.tell(sender, "Updates werden manuell installiert.", "Updates are installed manually.");
                return true;
            }
            // Pending data is saved before the config is reloaded, then all actors are stopped and
            // spawned again.
            if (sub.equals("reload")) {
                menus.closeAll();
                save();
                reloadConfig();
                actors.stop();
                actors.spawnAll();
                words.tell(sender, "Einstellungen neu geladen.", "Settings reloaded.");
                return true;
            }
            if (sub.equals("list")) {
                if (sender instanceof Player player) menus.list(player, 0);
                else sender.sendMessage(String.join(", ", records.all().stream().map(a -> a.id).toList()));
                return true;
            }
            // Diagnose with an id also works from the console; without an id it falls through to
            // the player-only lookup below.
            if (sub.equals("diagnose") && args.length > 1) {
                Actors.Live runtime = actors.get(args[1]);
                sender.sendMessage(args[1] + ": "
                        + (runtime == null ? "not spawned" : runtime.brain.state + " | " + runtime.brain.diagnostic));
                return true;
            }

            if (!(sender instanceof Player player)) {
                words.tell(sender, "Diesen Befehl im Spiel verwenden.", "Use this command in-game.");
                return true;
            }

            if (sub.equals("gui") || sub.equals("menu")) {
                menus.main(player);
                return true;
            }
            // The last argument decides, so both "/mg route save" and "/mg route <id> save" finish
            // the route.
            if (sub.equals("route") && args.length >= 2
                    && Set.of("save", "speichern").contains(args[args.length - 1].toLowerCase(Locale.ROOT))) {
                routes.finish(player);
                return true;
            }
            if (sub.equals("create") && args.length >= 2) {
                String id = Words.identifier(args[1]);
                // The type defaults to SKELETON; any other type than SKELETON or ZOMBIE throws and
                // is reported as "Action failed: Type".
                String type = args.length > 2 ? args[2].toUpperCase(Locale.ROOT) : "SKELETON";
                if (!Set.of("SKELETON", "ZOMBIE").contains(type)) throw new IllegalArgumentException("Type");
                ActorRecord actor = records.create(id, type, Spot.at(player.getLocation()));
                actors.spawn(actor, true);
                menus.actor(player, actor);
                return true;
            }

            // "here" acts on the actor chosen with /mg select; every other subcommand takes the id
            // from the second argument.
            String id = sub.equals("here") ? selected.get(player.getUniqueId()) : (args.length > 1 ? args[1] : null);
            ActorRecord actor = records.find(id);
            if (actor == null) {
                words.tell(player, "NPC nicht gefunden. /mg gui", "NPC not found. /mg gui");
                return true;
            }
            switch (sub) {
                case "select" -> { selected.put(player.getUniqueId(), actor.id); words.tell(player, "Ausgewählt: " + actor.id, "Selected: " + actor.id); }
                case "edit" -> menus.actor(player, actor);
                case "delete", "remove" -> { erase(actor); words.tell(player, "NPC gelöscht.", "NPC deleted."); }
                case "tp", "teleport" -> { Location destination = actor.home().resolve(); if (destination != null) player.teleport(destination); }
                // Writes the player's position into the actor's document, then changed saves it
                // and recreates the live entity.
                case "move", "here" -> { Spot.at(player.getLocation()).write(actor.document); changed(actor, true); }
                // Route editing only starts for guard actors; for others the command does nothing.
                case "route" -> { if (actor.guard()) routes.begin(player, actor); }
                case "diagnose" -> { Actors.Live runtime = actors.get(actor.id); player.sendMessage(actor.id + ": " + (runtime == null ? "not spawned" : runtime.brain.state + " | " + runtime.brain.diagnostic)); }
                // A valid id with an unknown subcommand only prints the help hint.
                default -> words.tell(player, "Hilfe: /mg help", "Help: /mg help");
            }
        } catch (Exception problem) {
            words.tell(sender, "Aktion fehlgeschlagen: " + problem.getMessage(), "Action failed: " + problem.getMessage());
            getLogger().log(Level.WARNING, "Command " + sub, problem);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> choices;
        if (args.length == 1) choices = admin(sender)
                ? List.of("gui","help","about","lang","create","edit","delete","list","select","move","here","tp","route","diagnose","reload","update")
                : List.of("lang","help");
        else if (args.length == 2 && args[0].equalsIgnoreCase("lang")) choices = List.of("de","en","eng");
        else if (args.length == 2 && admin(sender)) {
            choices = new ArrayList<>(records.all().stream().map(a -> a.id).toList());
            if (args[0].equalsIgnoreCase("route")) choices.addAll(List.of("save", "speichern"));
        }
        else if (args.length == 3 && args[0].equalsIgnoreCase("create") && admin(sender)) choices = List.of("skeleton","zombie");
        else if (args.length == 3 && args[0].equalsIgnoreCase("route") && admin(sender)) choices = List.of("save","speichern");
        else return List.of();
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        return choices.stream().filter(s -> s.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
    }
}

/*
 * Collects one line of free text from an admin. ask stores a callback with a two-minute deadline
 * under the player's id, and the next chat message from that player removes it. The callback then
 * runs on the main thread. The map is concurrent because chat events arrive off the main thread.
 */
package dev.sellarex;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** One-shot free-text entry taken from the next chat message of an admin. */
public final class Prompts implements Listener {
    private record Request(long expires, Consumer<String> response) {}

    private final Map<UUID, Request> waiting = new ConcurrentHashMap<>();
    private final SellaRexPlugin app;

    public Prompts(SellaRexPlugin app) { this.app = app; }

    public void ask(Player player, String de, String en, Consumer<String> response) {
        player.closeInventory();
        // A new question replaces any pending one for the same player; 120_000 ms is two minutes.
        waiting.put(player.getUniqueId(), new Request(System.currentTimeMillis() + 120_000L, response));
        app.words().tell(player, de + " <gray>(abbrechen zum Beenden)</gray>",
                en + " <gray>(cancel to stop)</gray>");
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void chat(AsyncPlayerChatEvent event) {
        // Removing the request before any check makes it single-use, so even an expired request
        // swallows the next message.
        Request request = waiting.remove(event.getPlayer().getUniqueId());
        if (request == null) return;
        // Cancelled at LOWEST so the answer never reaches public chat; the callback itself runs on
        // the next tick on the main thread.
        event.setCancelled(true);
        String message = event.getMessage();
        Bukkit.getScheduler().runTask(app, () -> {
            Player player = event.getPlayer();
            // Presence and admin rights are checked again because either may have changed since
            // the question was asked.
            if (!player.isOnline() || !app.admin(player)) return;
            if (request.expires < System.currentTimeMillis() || message.equalsIgnoreCase("abbrechen")
                    || message.equalsIgnoreCase("cancel")) {
                app.words().tell(player, "Eingabe beendet.", "Input ended.");
                return;
            }
            try {
                request.response.accept(message);
            } catch (Exception failure) {
                app.words().tell(player, "Eingabe konnte nicht übernommen werden.", "Could not apply input.");
                app.getLogger().warning(failure.toString());
            }
        });
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) { waiting.remove(event.getPlayer().getUniqueId()); }
}

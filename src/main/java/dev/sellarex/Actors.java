package dev.sellarex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.TextDisplay;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/** The live NPCs: one Skeleton or Zombie for each stored record, standing at its home. */
public final class Actors implements Listener {
    /** Marks an entity as an NPC; the value is its record id. */
    public static final NamespacedKey ACTOR = new NamespacedKey("sellarex", "actor");

    public static final class Live {
        public final ActorRecord record;
        public final LivingEntity entity;
        public final GuardBrain brain = new GuardBrain();
        public int invalidChecks;
        private final List<TextDisplay> hologram = new ArrayList<>();
        /** Players within chat-range at the last ambient tick: each is spoken to once as they come near. */
        private final Set<UUID> near = new HashSet<>();
        private Live(ActorRecord record, LivingEntity entity) { this.record = record; this.entity = entity; }
    }

    private final SellaRexPlugin app;
    private final Map<String, Live> live = new LinkedHashMap<>();

    public Actors(SellaRexPlugin app) { this.app = app; }

    public void spawnAll() { for (ActorRecord record : app.records().all()) spawn(record, true); }

    /** Without replace an NPC that is already there stays, and only a missing one is spawned. */
    public Live spawn(ActorRecord record, boolean replace) {
        if (!replace && live.containsKey(record.id)) return live.get(record.id);
        despawn(record.id);
        Location home = record.home().resolve();
        if (home == null) return null;
        Class<? extends Mob> type = record.kind().equals("ZOMBIE") ? Zombie.class : Skeleton.class;
        Mob entity = home.getWorld().spawn(home, type);
        entity.getPersistentDataContainer().set(ACTOR, PersistentDataType.STRING, record.id);
        entity.setPersistent(false);
        entity.setRemoveWhenFarAway(false);
        entity.setCustomName(Words.legacy(record.name()));
        entity.setCustomNameVisible(record.flag("show-name", true));
        entity.setInvulnerable(record.flag("invulnerable", true));
        entity.setGravity(record.flag("gravity", false));
        entity.setSilent(record.flag("silent", true));
        entity.setGlowing(record.flag("glowing", false));
        entity.setCollidable(record.flag("collidable", false));
        if (entity instanceof Zombie zombie) zombie.setBaby(record.flag("baby", false));
        EntityEquipment equipment = entity.getEquipment();
        for (EquipmentSlot slot : List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.OFF_HAND))
            equipment.setItem(slot, record.item("equipment." + slot.name()));
        Live created = new Live(record, entity);
        for (String line : record.lines("hologram")) {
            TextDisplay text = home.getWorld().spawn(home, TextDisplay.class);
            text.setPersistent(false);
            text.setText(Words.legacy(line));
            created.hologram.add(text);
        }
        live.put(record.id, created);
        equip(created, false);
        suppressNativeMovement(entity);
        hologram(created);
        return created;
    }

    public void refresh(ActorRecord record) { spawn(record, true); }

    public void despawn(String id) {
        Live removed = live.remove(id);
        if (removed == null) return;
        removed.entity.remove();
        removed.hologram.forEach(Entity::remove);
    }

    public void stop() { List.copyOf(live.keySet()).forEach(this::despawn); }

    /** A copy, so the caller may despawn while it iterates. */
    public List<Live> active() { return List.copyOf(live.values()); }
    public Live get(String id) { return live.get(id); }
    public ActorRecord from(Entity entity) { return app.records().find(entity.getPersistentDataContainer().get(ACTOR, PersistentDataType.STRING)); }

    /** The bow in the main hand for ranged combat, otherwise the melee template. */
    public void equip(Live live, boolean ranged) {
        ItemStack melee = live.record.item("equipment.HAND");
        if (melee == null && !live.record.flag("equipment-configured", false)) melee = bow(live.record);
        live.entity.getEquipment().setItemInMainHand(ranged ? bow(live.record) : melee);
    }

    /** A skeleton's ranged weapon; until its equipment is configured a skeleton keeps its bow. */
    public static ItemStack bow(ActorRecord record) {
        if (!GuardBrain.rangedModel(record.kind())) return null;
        ItemStack bow = record.item("ranged-weapon");
        return bow != null || record.flag("equipment-configured", false) ? bow : new ItemStack(Material.BOW);
    }

    /** Every 10 ticks: hologram, particle, looking at the nearest player and speaking to those who come near. */
    public void ambient(Live live) {
        LivingEntity entity = live.entity;
        ActorRecord record = live.record;
        hologram(live);
        String particle = record.text("particle", "NONE");
        if (!particle.isBlank() && !particle.equals("NONE"))
            entity.getWorld().spawnParticle(Particle.valueOf(particle), entity.getLocation().add(0D, entity.getHeight() / 2D, 0D), 3, 0.3D, 0.3D, 0.3D, 0D);
        double lookRange = record.number("look-range", 8.0), chatRange = record.number("chat-range", 4.0), nearest = Double.MAX_VALUE;
        Player watched = null;
        for (Player player : entity.getWorld().getPlayers()) {
            double distance = player.getLocation().distance(entity.getLocation());
            if (distance <= lookRange && distance < nearest) { nearest = distance; watched = player; }
            if (distance > chatRange) live.near.remove(player.getUniqueId());
            else if (live.near.add(player.getUniqueId()) && record.flag("chat-on-approach", false) && app.allowed(player, record)) app.speak(player, record);
        }
        boolean resting = live.brain.state == GuardBrain.Mode.POST || live.brain.state == GuardBrain.Mode.OFF;
        if (watched != null && resting && record.flag("look-at-players", true)) face(entity, watched.getEyeLocation());
    }

    /** A guard back at its post gets its hologram straight over it again. */
    public void alignPostedModel(Live live) { hologram(live); }

    private void hologram(Live live) {
        Location line = live.entity.getLocation().add(0D, live.entity.getHeight() + 0.3D, 0D);
        for (int i = live.hologram.size() - 1; i >= 0; i--, line.add(0D, 0.27D, 0D)) live.hologram.get(i).teleport(line.clone());
    }

    public static void face(LivingEntity entity, Location location) {
        Location eye = entity.getEyeLocation();
        eye.setDirection(location.toVector().subtract(eye.toVector()));
        entity.setRotation(eye.getYaw(), eye.getPitch());
    }

    /** Removes the native goals that would walk or turn the mob, once they are back. */
    public static void suppressNativeMovement(LivingEntity entity) {
        if (entity instanceof Mob mob && !NativeAccess.noLookGoals(mob)) NativeAccess.suppressGoals(mob);
    }

    public static boolean protectedNpc(Entity entity) { return entity.getPersistentDataContainer().has(ACTOR, PersistentDataType.STRING); }

    /** Skeleton and zombie guards would burn in daylight. */
    @EventHandler
    public void burn(EntityCombustEvent event) { if (protectedNpc(event.getEntity())) event.setCancelled(true); }
}

/*
 * Runs one guard actor tick by tick as a small state machine: posted at home, patrolling a
 * back-and-forth route, fighting a selected hostile, or walking back along the route afterwards.
 * tick is the entry point; it picks a target with select and hands combat to fight, otherwise it
 * walks toward the current route goal and handles arrival. All walking goes through move and halt,
 * which use native pathfinding for Mob entities and ModelNavigation for other living entities,
 * while movementTick finishes a native walk precisely. The fields hold one guard's state between
 * calls, and the timers assume tick values that increase.
 */
package dev.sellarex;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.AbstractSkeleton;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Autonomous guard behaviour.
 *
 * <p>Real mobs are moved with native pathfinding; model-only actors are moved by
 * {@link ModelNavigation}.
 */
public final class GuardBrain {
    /**
     * OFF while sentinel is disabled, POST idle at home, PATROL walking the route, FIGHT engaged,
     * RETURN retracing the route through returnIndex after a fight.
     */
    public enum Mode { OFF, POST, PATROL, FIGHT, RETURN }
    public Mode state = Mode.POST;

    /**
     * Id of the current target; tick and fight compare it with the newly selected target to detect
     * a switch.
     */
    private UUID enemy;
    /**
     * select skips this entity until ignoreLostUntil: 60 ticks after a target is lost, 100 after
     * one is given up as unreachable.
     */
    private UUID recentlyLostEnemy;
    private long ignoreLostUntil;
    /**
     * Where the current fight began; select searches around it and flankingPosition stays within
     * 10 blocks of it.
     */
    private Location engagement;
    /**
     * Last point given to native pathfinding; move re-plans only when a new point differs from it.
     */
    private Location destination;
    /**
     * Non-null while NativeAccess.finishApproach is steering the mob; move leaves such an approach
     * alone for an unchanged point.
     */
    private Location fineTarget;

    private double fineSpeed;
    /**
     * Stall detection for native walks: if the mob moves less than 0.1 blocks within 30 ticks,
     * move restarts the path.
     */
    private Location walkProgress;
    private long walkProgressUntil;

    /**
     * Position last seen moving in combat; with progressUntil, a fight with 100 ticks of no
     * movement, no melee hit range and no clear shot is abandoned.
     */
    private Location combatProgress;

    /**
     * Sidestep point chosen when a shot is blocked; reused until reached within about 0.63 blocks
     * or obstructed.
     */
    private Location flank;

    private long progressUntil;
    /**
     * Index into the route list built by tick, where 0 is home and later entries are route spots.
     */
    private int routeIndex;

    /** Finishes the last part of a walk precisely once the native path is done. */
    public void movementTick(LivingEntity entity) {
        // Only PATROL and RETURN use the precise finish; any other state drops fineTarget.
        boolean walking = state == Mode.RETURN || state == Mode.PATROL;
        if (walking && entity.isValid() && entity instanceof Mob mob) {
            // When the native path has ended, a finish toward the destination is tried; if it is
            // accepted, the native path is stopped so the two movers do not compete.
            if (fineTarget == null && destination != null && NativeAccess.pathDone(mob)
                && NativeAccess.finishApproach(mob, destination, fineSpeed)) {
                NativeAccess.stopPath(mob);
                fineTarget = destination.clone();
            }
            // The finish continues every tick until finishApproach reports false.
            if (fineTarget != null && !NativeAccess.finishApproach(mob, fineTarget, fineSpeed)) {
                fineTarget = null;
            }
            return;
        }
        fineTarget = null;
    }

    /**
     * +1 walks forward through the route, -1 walks back toward home.
     */
    private int routeDirection = 1;
    /**
     * Last route point reached; copied to returnIndex when a fight starts from POST or PATROL so
     * the guard retraces from there.
     */
    private int lastReachedIndex;
    private int returnIndex;
    /**
     * Tick-based cooldowns for re-pathing, melee hits and bow shots.
     */
    private long nextNavigation, nextHit, nextShot;

    /**
     * Next index on a back-and-forth route: one step in the given direction, turning back at
     * either end. Routes with at most one point stay at index 0.
     */
    public static int nextRouteIndex(int current, int direction, int size) {
        // Example with size 3: current 2 forward gives 3, which turns back to 1; current 0
        // backward gives -1, which turns to 1. Size 2 alternates 0 and 1.
        if (size <= 1) return 0;
        int next = current + (direction < 0 ? -1 : 1);
        return next < 0 ? 1 : next >= size ? size - 2 : next;
    }

    /**
     * The direction is forced at both ends before stepping, so for size 3 the sequence is 0, 1, 2,
     * 1, 0, 1.
     */
    private void advanceRoute(int size) {
        if (routeIndex == 0) routeDirection = 1;
        else if (routeIndex == size - 1) routeDirection = -1;
        routeIndex = nextRouteIndex(routeIndex, routeDirection, size);
    }
    /**
     * Tick at which the bow draw began, -1 while no draw is in progress.
     */
    private long drawStart = -1L;
    /**
     * Whether the bow is currently equipped; a change makes fight re-equip.
     */
    private boolean ranged;

    private final ModelNavigation modelNavigation = new ModelNavigation();
    /**
     * Status text that tick, fight and move overwrite.
     */
    public String diagnostic = "Noch kein Lauf / not ticked";

    /** Whether the bow should be used at the given distance. */
    public static boolean rangedChoice(boolean hasBow, boolean currentlyRanged, double distance,
                                       double melee, double switchAt) {
        // Hysteresis: a guard already using the bow keeps it until the distance is within melee
        // range, while a melee guard switches only at max(melee + 0.5, switchAt). With melee 3 and
        // switchAt 7, at 5 blocks both keep their current weapon, at 7 the bow is taken, at 3
        // melee returns.
        return hasBow && !(distance <= melee) && (currentlyRanged || distance >= Math.max(melee + 0.5, switchAt));
    }

    public static boolean eligiblePlayer(Player player) {
        return player.getGameMode() != GameMode.CREATIVE && player.getGameMode() != GameMode.SPECTATOR;
    }


    /**
     * Releases any drawn item and, for skeletons, clears the aggressive flag that raises the bow.
     */
    public static void clearBowPose(LivingEntity entity) {
        NativeAccess.clearActiveItem(entity);
        if (entity instanceof AbstractSkeleton skeleton) {
            NativeAccess.aggressive(skeleton, false);
        }
    }

    private static void raiseBowPose(LivingEntity entity) {
        if (entity instanceof AbstractSkeleton skeleton) {
            NativeAccess.aggressive(skeleton, true);
        }
    }

    /**
     * Drops all combat and walking targets and halts; state and route indices are left as they
     * are.
     */
    public void stop(LivingEntity entity) {
        clearBowPose(entity);
        drawStart = -1L;
        enemy = null;
        engagement = null;
        destination = null;
        combatProgress = null;
        flank = null;
        halt(entity);
    }

    public void tick(SellaRexPlugin app, Actors.Live live, long tick) {
        ActorRecord actor = live.record;
        if (!actor.guard()) return;
        LivingEntity ai = live.entity;
        Actors.suppressNativeMovement(ai);
        // While disabled, each tick stops the guard, turns mob AI off and reports OFF.
        if (!actor.flag("sentinel.enabled", true)) {
            stop(ai);
            ai(ai, false);
            state = Mode.OFF;
            return;
        }

        Location home = actor.home().resolve();
        // Nothing happens while home is unresolved or in another world; the state is left
        // unchanged.
        if (home == null || home.getWorld() != ai.getWorld()) return;

        LivingEntity target = select(app, actor, ai, tick);
        if (target != null) {
            // The resume point is taken only when entering combat from POST or PATROL, so a fight
            // that interrupts a return keeps the existing returnIndex.
            if (state != Mode.FIGHT && state != Mode.RETURN) returnIndex = lastReachedIndex;
            // A fight starting during RETURN gets a new engagement point at the guard's current
            // position.
            if (engagement == null || state == Mode.RETURN) engagement = ai.getLocation().clone();
            // Switching targets releases a half-drawn bow, so the next shot restarts the full
            // draw.
            if (enemy != null && !enemy.equals(target.getUniqueId())) {
                clearBowPose(ai);
                drawStart = -1L;
            }
            // The progress timer restarts when a fight begins or the target changes.
            if (state != Mode.FIGHT || !target.getUniqueId().equals(enemy)) {
                combatProgress = ai.getLocation();
                progressUntil = tick + 100L;
                flank = null;
            }
            enemy = target.getUniqueId();
            state = Mode.FIGHT;
            fight(app, live, ai, target, tick);
            return;
        }
        // No target left after fighting: the lost one is ignored for 60 ticks, the bow is
        // unequipped, movement stops and the guard starts returning.
        if (enemy != null || state == Mode.FIGHT) {
            recentlyLostEnemy = enemy;
            ignoreLostUntil = tick + 60L;
            clearBowPose(ai);
            drawStart = -1L;
            enemy = null;
            ranged = false;
            app.actors().equip(live, false);
            halt(ai);
            destination = null;
            state = Mode.RETURN;
        }

        // Home is always index 0; route spots follow only when patrol is enabled and the route is
        // not empty. Indices are clamped so they stay valid if the list is shorter than on an
        // earlier tick.
        boolean patrol = actor.flag("sentinel.patrol", false) && !actor.route().isEmpty();
        List<Spot> route = new ArrayList<>();
        route.add(actor.home());
        if (patrol) route.addAll(actor.route());
        routeIndex = Math.clamp(routeIndex, 0, route.size() - 1);
        lastReachedIndex = Math.clamp(lastReachedIndex, 0, route.size() - 1);
        returnIndex = Math.clamp(returnIndex, 0, route.size() - 1);
        Location goal = routeGoal(ai, route, state == Mode.RETURN ? returnIndex : routeIndex);
        if (goal == null || goal.getWorld() != ai.getWorld()) {
            diagnostic = "Wegpunktwelt nicht geladen / waypoint world unavailable";
            return;
        }

        // Arrival radius is 1.2 blocks at route points and 0.7 blocks when the goal is home.
        double arrivalDistanceSquared = patrol && (state != Mode.RETURN || returnIndex > 0)
            ? 1.44
            : 0.49;
        if (ai.getLocation().distanceSquared(goal) < arrivalDistanceSquared) {
            // Halts only when the walk ends at home; a patrolling guard keeps its path running
            // toward the next point.
            if (!patrol || (state == Mode.RETURN && returnIndex == 0)) halt(ai);
            fineTarget = null;
            boolean enteringPost = state != Mode.POST;
            boolean returning = state == Mode.RETURN;
            // Retracing steps down one point per arrival: if the fight began after point 3 was
            // reached, the goals are 3, 2, 1 and then home.
            if (returning && returnIndex > 0) {
                lastReachedIndex = returnIndex;
                returnIndex--;
                goal = routeGoal(ai, route, returnIndex);
                if (goal != null && goal.getWorld() == ai.getWorld())
                    move(ai, goal, actor.number("sentinel.speed", 1.0), tick);
                return;
            }
            // Back home after a fight, the patrol restarts forward from home.
            if (returning) {
                engagement = null;
                routeIndex = 0;
                lastReachedIndex = 0;
                routeDirection = 1;
            }
            if (returning || !patrol) {
                // Snaps exactly onto the saved home when more than 0.01 blocks away and the space
                // is free, then faces the home yaw.
                if (ai.getLocation().distanceSquared(home) > 0.0001
                    && !NativeAccess.collidesAt(ai, home)) ai.teleport(home);
                if (returning || state != Mode.POST)
                    ai.setRotation(home.getYaw(), 0f);
                NativeAccess.bodyYaw(ai, home.getYaw());
            }
            // Advances the patrol, skipping points that are unresolved, in another world or
            // already within 1.2 blocks, for at most route.size() tries; if all are skipped, the
            // guard falls through to POST.
            if (patrol) {
                lastReachedIndex = routeIndex;
                state = Mode.PATROL;
                advanceRoute(route.size());
                for (int skipped = 0; skipped < route.size(); skipped++) {
                    goal = routeGoal(ai, route, routeIndex);
                    if (goal != null && goal.getWorld() == ai.getWorld()
                        && goal.distanceSquared(ai.getLocation()) > 1.44) break;
                    lastReachedIndex = routeIndex;
                    advanceRoute(route.size());
                    goal = null;
                }
                if (goal != null) {
                    move(ai, goal, actor.number("sentinel.speed", 1.0), tick);
                    return;
                }
            }
            // Posted: mob AI off and body facing the home yaw; head rotation is reset only when
            // look-at-players is off.
            state = Mode.POST;
            ai(ai, false);
            NativeAccess.bodyYaw(ai, home.getYaw());
            if (!actor.flag("look-at-players", true)) {
                ai.setRotation(home.getYaw(), 0f);
            }
            // The posted model is aligned only on the tick the guard enters POST.
            if (enteringPost) app.actors().alignPostedModel(live);
            diagnostic = "Standplatz / posted";
            return;
        }

        // Not yet arrived: a posted guard becomes PATROL, or RETURN when it is not patrolling and
        // must walk home.
        if (state != Mode.RETURN) state = patrol ? Mode.PATROL : Mode.RETURN;
        move(ai, goal, actor.number("sentinel.speed", 1.0), tick);
    }

    private Location routeGoal(LivingEntity ai, List<Spot> route, int index) {
        Location planned = route.get(index).resolve();
        // Home (index 0) is used exactly as saved; route points are turned into a walkable goal.
        return index == 0 ? planned : NativeAccess.walkingGoal(ai, planned);
    }


    /** Whether the actor kind can fight with a bow. */
    public static boolean rangedModel(String entityType) {
        return entityType.equals("SKELETON");
    }

    /**
     * Players count only when attack-players is set, they are not in creative or spectator mode
     * and not invisible; other entities count only as Enemy with attack-monsters set.
     */
    private boolean hostile(ActorRecord actor, LivingEntity entity) {
        if (!entity.isValid() || entity.isDead() || Actors.protectedNpc(entity)) return false;
        if (entity instanceof Player player) {
            return actor.flag("sentinel.attack-players", false)
                && eligiblePlayer(player) && !player.isInvisible();
        }
        return actor.flag("sentinel.attack-monsters", true) && entity instanceof Enemy;
    }

    private LivingEntity select(SellaRexPlugin app, ActorRecord actor, LivingEntity ai, long tick) {
        // No target is chosen when melee is off and no usable bow is available.
        if (!actor.flag("sentinel.melee-enabled", true)
            && (!rangedModel(actor.kind()) || !actor.flag("sentinel.ranged-enabled", true)
            || Actors.bow(actor) == null)) return null;
        // During a fight the search centres on the engagement point; a guard more than 10 blocks
        // from it selects nothing, which ends the fight.
        Location center = engagement == null || state == Mode.RETURN
            ? ai.getLocation() : engagement;
        if (center.getWorld() != ai.getWorld() || ai.getLocation().distanceSquared(center) > 100.0) return null;
        LivingEntity best = null;
        double score = Double.MAX_VALUE;
        // Candidates must be within 4 blocks while returning and 10 blocks otherwise (squared
        // limits 16 and 100).
        double maximum = state == Mode.RETURN ? 16.0 : 100.0;
        for (Entity nearby : ai.getNearbyEntities(10.0, 10.0, 10.0)) {
            if (!(nearby instanceof LivingEntity candidate) || !hostile(actor, candidate)) continue;
            if (nearby.getUniqueId().equals(recentlyLostEnemy) && tick < ignoreLostUntil) continue;
            if (candidate.getLocation().distanceSquared(center) > 100.0) continue;
            double distance = candidate.getLocation().distanceSquared(ai.getLocation());
            if (distance > maximum) continue;
            // Score is squared distance plus 100 without line of sight: a visible mob at 8 blocks
            // scores 64 and beats a hidden one at 3 blocks scoring 109.
            double value = distance + (ai.hasLineOfSight(candidate) ? 0 : 100);
            if (value < score) { best = candidate; score = value; }
        }
        // The previous enemy is kept if still valid and in range and at most one block farther
        // than the best score's root: with best score 16, a previous enemy up to 5 blocks away
        // stays.
        if (enemy != null) {
            if (Bukkit.getEntity(enemy) instanceof LivingEntity previous && best != null
                && previous != best && hostile(actor, previous)
                && (ai.hasLineOfSight(previous) || !ai.hasLineOfSight(best))
                && previous.getWorld() == ai.getWorld()
                && previous.getLocation().distanceSquared(center) <= 100.0
                && previous.getLocation().distanceSquared(ai.getLocation()) <= 100.0) {
                double previousDistance = previous.getLocation().distanceSquared(ai.getLocation());
                if (Math.sqrt(score) + 1.0 >= Math.sqrt(previousDistance)) return previous;
            }
        }
        return best;
    }

    private void fight(SellaRexPlugin app, Actors.Live live, LivingEntity ai, LivingEntity target, long tick) {
        ActorRecord actor = live.record;
        double distance = ai.getLocation().distance(target.getLocation());
        // Moving more than 0.2 blocks counts as progress and restarts the 100-tick window.
        if (combatProgress == null || ai.getLocation().distanceSquared(combatProgress) > 0.04) {
            combatProgress = ai.getLocation();
            progressUntil = tick + 100L;
        }
        // Gives up on the target and returns, ignoring it for 100 ticks.
        if (tick > progressUntil) {
            recentlyLostEnemy = target.getUniqueId();
            ignoreLostUntil = tick + 100L;
            clearBowPose(ai);
            drawStart = -1L;
            enemy = null;
            ranged = false;
            engagement = null;
            destination = null;
            flank = null;
            combatProgress = null;
            halt(ai);
            app.actors().equip(live, false);
            state = Mode.RETURN;
            diagnostic = "Ziel vorerst unerreichbar / target temporarily unreachable";
            return;
        }
        // With melee disabled both thresholds become 0, so any positive distance chooses the bow
        // when one is available.
        boolean useBow = rangedModel(actor.kind()) && actor.flag("sentinel.ranged-enabled", true)
            && rangedChoice(Actors.bow(actor) != null, ranged, distance,
            actor.flag("sentinel.melee-enabled", true) ? actor.number("sentinel.melee-range", 3.0) : 0.0,
            actor.flag("sentinel.melee-enabled", true) ? actor.number("sentinel.bow-switch-distance", 7.0) : 0.0);
        if (enemy == null || !target.getUniqueId().equals(enemy)) {
            clearBowPose(ai);
            drawStart = -1L;
        }
        // Changing weapon mode resets the draw and re-equips the actor.
        if (useBow != ranged) {
            clearBowPose(ai);
            drawStart = -1L;
            ranged = useBow;
            app.actors().equip(live, ranged);
        }
        Actors.suppressNativeMovement(ai);
        ai(ai, true);
        Actors.face(ai, target.getEyeLocation());
        if (useBow && ai.hasLineOfSight(target)) {
            // Aims from the shooter's eyes at 65% of the target's height.
            Vector to = target.getLocation().add(0, target.getHeight() * 0.65, 0)
                .toVector().subtract(ai.getEyeLocation().toVector());
            if (!clearShot(ai, target, to)) {
                clearBowPose(ai);
                drawStart = -1L;
                // A new flank point is sought when none exists, the current one is reached or it
                // is obstructed.
                if (flank == null || ai.getLocation().distanceSquared(flank) < 0.4
                    || NativeAccess.collidesAt(ai, flank))
                    flank = flankingPosition(ai, target);
                if (flank != null) move(ai, flank, actor.number("sentinel.speed", 1.0), tick);
                else {
                    halt(ai);
                    destination = null;
                }
                diagnostic = "Schusslinie gesch\u00fctzt; Position wechseln / protected shot line; reposition";
                return;
            }
            flank = null;
            // A clear shot counts as combat progress.
            progressUntil = tick + 100L;
            halt(ai);
            destination = null;
            // Each release starts a 25-tick cooldown before the next draw.
            if (tick < nextShot) return;
            if (drawStart < 0L) {
                raiseBowPose(ai);
                NativeAccess.useMainHand(ai);
                drawStart = tick;
                return; // The bow is drawn for 20 ticks before the arrow is released.
            }
            raiseBowPose(ai);
            if (tick - drawStart < 20L) return;
            clearBowPose(ai);
            drawStart = -1L;
            nextShot = tick + 25L;
            Vector direction = target.getLocation().add(0, target.getHeight() * 0.65, 0)
                .toVector().subtract(ai.getEyeLocation().toVector());
            // The aim is recomputed at release because the target may have moved during the draw.
            double range = direction.length();
            if (range < 0.01) return;
            // The shooter itself is excluded from the ray trace.
            RayTraceResult blocked = ai.getWorld().rayTraceEntities(ai.getEyeLocation(),
                direction.clone().normalize(), range, 0.35,
                entity -> entity instanceof LivingEntity && entity != ai
                    && (!(entity instanceof Player player)
                    || player.getGameMode() != GameMode.SPECTATOR));
            if (blocked != null && blocked.getHitEntity() != target) {
                diagnostic = "Schusslinie gesch\u00fctzt / shot blocked";
                return;
            }
            Arrow arrow = ai.launchProjectile(Arrow.class,
                direction.add(new Vector(0, range * 0.1, 0)).normalize().multiply(1.8));
            arrow.setPickupStatus(AbstractArrow.PickupStatus.DISALLOWED);
            arrow.setPersistent(false);
            // Mark the arrow with the id of the actor that shot it.
            arrow.getPersistentDataContainer().set(Shots.SHOOTER,
                PersistentDataType.STRING, actor.id);
            ItemStack weapon = Actors.bow(actor);
            int power = weapon == null ? 0 : weapon.getEnchantmentLevel(Enchantment.POWER);
            int punch = weapon == null ? 0 : weapon.getEnchantmentLevel(Enchantment.PUNCH);
            // Base damage 3.5; Power level n adds 0.5 × (n + 1), so Power 3 gives 5.5.
            arrow.setDamage(3.5 + (power == 0 ? 0.0 : 0.5 * (power + 1)));
            arrow.setKnockbackStrength(punch);
            arrow.setCritical(false);
            if (weapon != null && weapon.getEnchantmentLevel(Enchantment.FLAME) > 0) arrow.setFireTicks(100);
            ai.getWorld().playSound(ai.getLocation(), Sound.ENTITY_SKELETON_SHOOT, 1f, 1f);
            // The arrow is removed after 160 ticks if it still exists.
            Bukkit.getScheduler().runTaskLater(app, () -> {
                if (arrow.isValid()) arrow.remove();
            }, 160L);
            diagnostic = "Bogenschuss / arrow fired";
        } else {
            clearBowPose(ai);
            drawStart = -1L;
            // Melee reach is clamped to 1 to 6 blocks.
            double range = Math.max(1.0, Math.min(6.0, actor.number("sentinel.melee-range", 3.0)));
            // Chases the target when in bow mode without line of sight, when melee is off, when
            // out of reach, or when the target cannot be seen.
            if (useBow || !actor.flag("sentinel.melee-enabled", true)
                || !(distance <= range) || !ai.hasLineOfSight(target)) {
                move(ai, target.getLocation(), actor.number("sentinel.speed", 1.0), tick);
            } else {
                halt(ai);
                destination = null;
                progressUntil = tick + 100L;
                if (tick >= nextHit) {
                    ai.swingMainHand();
                    hit(ai, target);
                    nextHit = tick + 20L;
                }
            }
        }
    }

    /**
     * True when the first living entity along the line within 0.35 blocks is the target, or there
     * is none; spectators and the shooter are ignored.
     */
    private boolean clearShot(LivingEntity ai, LivingEntity target, Vector direction) {
        double range = direction.length();
        if (range < 0.01) return true;
        RayTraceResult blocked = ai.getWorld().rayTraceEntities(ai.getEyeLocation(),
            direction.clone().normalize(), range, 0.35,
            entity -> entity instanceof LivingEntity && entity != ai
                && (!(entity instanceof Player player)
                || player.getGameMode() != GameMode.SPECTATOR));
        return blocked == null || blocked.getHitEntity() == target;
    }

    /**
     * Tries a point 1.5 blocks to one side of the line toward the target, then the other side,
     * keeping it within 10 blocks of the engagement point, in free space and above a solid block.
     */
    private Location flankingPosition(LivingEntity ai, LivingEntity target) {
        Vector away = target.getLocation().toVector().subtract(ai.getLocation().toVector());
        away.setY(0);
        if (away.lengthSquared() < 0.01) return null;
        away.normalize();
        for (int side : new int[] { 1, -1 }) {
            // (z, -x) turns the horizontal direction by 90 degrees: for a target straight along
            // +x, side 1 gives an offset of (0, 0, -1.5).
            Location candidate = ai.getLocation().add(away.getZ() * 1.5 * side, 0,
                -away.getX() * 1.5 * side);
            if ((engagement == null || !(candidate.distanceSquared(engagement) > 100.0))
                && !NativeAccess.collidesAt(ai, candidate)
                && candidate.clone().subtract(0, 0.1, 0).getBlock().getType().isSolid())
                return candidate;
        }
        return null;
    }

    private void ai(LivingEntity entity, boolean enabled) {
        if (entity instanceof Mob mob) mob.setAI(enabled);
    }

    /**
     * Clears any precise finish and stops whichever mover drives this entity.
     */
    private void halt(LivingEntity ai) {
        fineTarget = null;
        if (ai instanceof Mob mob) NativeAccess.stopPath(mob);
        else modelNavigation.stop(ai);
    }

    /**
     * Mobs use their native attack; other entities get damage derived from the main-hand item.
     */
    private void hit(LivingEntity ai, LivingEntity target) {
        if (ai instanceof Mob mob) {
            mob.attack(target);
            return;
        }
        ItemStack weapon = ai.getEquipment().getItemInMainHand();
        String id = weapon.getType().name();
        double damage = 1;
        // Example: an iron axe gives 6 + 2 = 8, and Sharpness 2 adds 1.5 for 9.5; items that are
        // not weapons deal 1.
        if (id.endsWith("_SWORD") || id.endsWith("_AXE")) {
            damage = id.startsWith("NETHERITE") ? 8
                : id.startsWith("DIAMOND") ? 7
                : id.startsWith("IRON") ? 6
                : id.startsWith("STONE") ? 5 : 4;
            if (id.endsWith("_AXE")) damage += 2;
        } else if (weapon.getType() == Material.TRIDENT) damage = 9;
        int sharpness = weapon.getEnchantmentLevel(Enchantment.SHARPNESS);
        if (sharpness > 0) damage += 0.5 * (sharpness + 1);
        target.damage(damage, ai);
    }

    private void move(LivingEntity entity, Location point, double requestedSpeed, long tick) {
        if (entity instanceof Mob mob) {
            // A new point counts as changed when it moves more than 0.01 blocks or changes world.
            boolean changed = destination == null || destination.getWorld() != point.getWorld()
                || destination.distanceSquared(point) > 0.0001;
            mob.setAI(true);
            fineSpeed = Math.clamp(requestedSpeed, 0.2, 3.0);
            if (changed || walkProgress == null || walkProgress.getWorld() != mob.getWorld()
                || walkProgress.distanceSquared(mob.getLocation()) > 0.01) {
                walkProgress = mob.getLocation();
                walkProgressUntil = tick + 30L;
            }
            boolean stalled = tick >= walkProgressUntil;
            // A fine approach toward the same point is left to finish on its own.
            if (fineTarget != null && !changed) {
                return;
            }
            // In a fight the path is renewed whenever the navigation cooldown expires; otherwise
            // only once the path is done or stalled.
            boolean fightRenewal = state == Mode.FIGHT && tick >= nextNavigation;
            if (changed || fightRenewal || (tick >= nextNavigation
                && (NativeAccess.pathDone(mob) || stalled))) {
                fineTarget = null;
                if (stalled) {
                    NativeAccess.stopPath(mob);
                    walkProgress = mob.getLocation();
                    walkProgressUntil = tick + 30L;
                }
                boolean started = NativeAccess.moveTo(mob, point, Math.clamp(requestedSpeed, 0.2, 3.0));
                // Outside a fight, a path that cannot start falls back to a precise finish toward
                // the point.
                if (!started && state != Mode.FIGHT
                    && NativeAccess.finishApproach(mob, point, Math.clamp(requestedSpeed, 0.2, 3.0))) {
                    NativeAccess.stopPath(mob);
                    fineTarget = point.clone();
                    fineSpeed = Math.clamp(requestedSpeed, 0.2, 3.0);
                    started = true;
                }
                destination = point.clone();
                // Re-planning waits 10 ticks after a successful start and 20 after a failure.
                nextNavigation = tick + (started ? 10 : 20);
                diagnostic = state + " -> " + point.getWorld().getName()
                    + " [" + point.getBlockX() + ", " + point.getBlockY() + ", " + point.getBlockZ()
                    + "] path=" + started;
            }
            return;
        }
        // Entities that are not a Mob are moved by ModelNavigation at the same clamped speed of
        // 0.2 to 3.0.
        modelNavigation.move(entity, point, Math.clamp(requestedSpeed, 0.2, 3.0), tick);
        diagnostic = state + " / " + modelNavigation.diagnostic;
    }
}

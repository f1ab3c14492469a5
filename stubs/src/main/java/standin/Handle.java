// Stand-in for the server's own mob internals that NativeAccess reaches through getHandle():
// goal and target selectors, navigation, move control, body yaw, aggression, item use, activation.
package standin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.InteractionHand;

public final class Handle {
    public enum Flag { MOVE, LOOK, JUMP, TARGET }

    /** A goal is its own wrapper here: getGoal returns itself. Goals only carry their flags. */
    public static final class Goal {
        private final Set<Flag> flags = EnumSet.noneOf(Flag.class);
        Goal(Flag... flags) { this.flags.addAll(List.of(flags)); }
        public Set<Flag> getFlags() { return flags; }
        public Goal getGoal() { return this; }
    }

    public static final class Selector {
        private final List<Goal> goals = new ArrayList<>();
        Selector(Goal... goals) { this.goals.addAll(List.of(goals)); }
        public void removeAllGoals(Predicate<Goal> filter) { goals.removeIf(filter); }
        public List<Goal> getAvailableGoals() { return List.copyOf(goals); }
    }

    /** Walks the mob straight over the floor toward its target. */
    public static final class Navigation {
        private final Body.Creature mob;
        double[] target;
        Navigation(Body.Creature mob) { this.mob = mob; }
        /** False where the point has no standing room. */
        public boolean moveTo(double x, double y, double z, double speed) {
            int bx = (int) Math.floor(x), by = (int) Math.floor(y), bz = (int) Math.floor(z);
            if (mob.land().solid(bx, by, bz) || mob.land().solid(bx, by + 1, bz)) return false;
            target = new double[] {x, y, z, speed};
            return true;
        }
        public boolean isDone() { return target == null; }
        public void stop() { target = null; }
    }

    /** Walks the mob to one exact point. */
    public static final class MoveControl {
        double[] wanted;
        public void setWantedPosition(double x, double y, double z, double speed) { wanted = new double[] {x, y, z, speed}; }
    }

    private final Selector goalSelector = new Selector(new Goal(Flag.MOVE), new Goal(Flag.LOOK), new Goal(Flag.MOVE, Flag.LOOK), new Goal(Flag.JUMP));
    private final Selector targetSelector = new Selector(new Goal(Flag.TARGET), new Goal(Flag.TARGET));
    final Navigation navigation;
    final MoveControl moveControl = new MoveControl();
    public long activatedTick;
    float yBodyRot;
    boolean aggressive, usingItem;

    Handle(Body.Creature mob) { navigation = new Navigation(mob); }

    public Navigation getNavigation() { return navigation; }
    public MoveControl getMoveControl() { return moveControl; }
    public void setYBodyRot(float yaw) { yBodyRot = yaw; }
    public void setAggressive(boolean value) { aggressive = value; }
    public boolean isAggressive() { return aggressive; }
    public boolean isUsingItem() { return usingItem; }
    public void stopUsingItem() { usingItem = false; }
    public void startUsingItem(InteractionHand hand) { usingItem = true; }
}

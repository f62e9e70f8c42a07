// Stand-in for Minecraft's GoalSelector: the prioritised goals of a mob; each tick running goals that can no longer
// go on stop, then idle goals that can be used start, in priority order.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class GoalSelector {
    private final List<PrioritizedGoal> goals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        goals.add(new PrioritizedGoal(priority, goal));
        goals.sort(Comparator.comparingInt(PrioritizedGoal::priority));
    }

    public void tick() {
        for (PrioritizedGoal entry : goals) {
            if (entry.running && !entry.goal.canContinueToUse()) {
                entry.running = false;
                entry.goal.stop();
            }
        }
        for (PrioritizedGoal entry : goals) {
            if (!entry.running && entry.goal.canUse()) {
                entry.running = true;
                entry.goal.start();
            }
        }
    }

    private static final class PrioritizedGoal {
        private final int priority;
        private final Goal goal;
        private boolean running;

        private PrioritizedGoal(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }

        private int priority() {
            return priority;
        }
    }
}

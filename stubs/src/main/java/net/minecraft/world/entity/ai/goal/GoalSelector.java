// Stand-in for Minecraft's GoalSelector: the prioritised goals of a mob (kept, never run).
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.List;

public class GoalSelector {
    private final List<PrioritizedGoal> goals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        goals.add(new PrioritizedGoal(priority, goal));
    }

    private record PrioritizedGoal(int priority, Goal goal) {
    }
}

package net.minecraft.advancements;

import java.util.Collection;
import java.util.Set;

/** Stand-in for Minecraft's AdvancementProgress: which criteria of one advancement a player has met. */
public final class AdvancementProgress {
    private final Collection<String> required;
    private final Set<String> done;

    /** @param done the player's live set of met criteria for this advancement */
    public AdvancementProgress(Collection<String> required, Set<String> done) {
        this.required = required;
        this.done = done;
    }

    public boolean isDone() {
        return !required.isEmpty() && done.containsAll(required);
    }

    /** Marks a criterion met; false if unknown or already met. */
    public boolean grantProgress(String criterion) {
        return required.contains(criterion) && done.add(criterion);
    }
}

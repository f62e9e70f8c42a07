// Stand-in for Minecraft's Team: only the members this mod calls.
package net.minecraft.world.scores;

public abstract class Team {
    public abstract String getName();

    /**
     * Only two of Minecraft's four visibilities; the two hide-for-team values are absent.
     */
    public enum Visibility {
        ALWAYS, NEVER
    }
}

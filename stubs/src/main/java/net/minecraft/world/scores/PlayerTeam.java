// Stand-in for Minecraft's PlayerTeam: a named team with members and display options.
package net.minecraft.world.scores;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

public class PlayerTeam extends Team {
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private Optional<TeamColor> color = Optional.empty();
    private boolean seeFriendlyInvisibles;
    private Visibility nameTagVisibility = Visibility.ALWAYS;

    /**
     * No scoreboard here, so setters just store values; Minecraft's setters notify the team's
     * scoreboard.
     */
    public PlayerTeam(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public Set<String> getPlayers() {
        return players;
    }

    public void setColor(Optional<TeamColor> color) {
        this.color = color;
    }

    public void setSeeFriendlyInvisibles(boolean value) {
        this.seeFriendlyInvisibles = value;
    }

    public void setNameTagVisibility(Visibility visibility) {
        this.nameTagVisibility = visibility;
    }
}

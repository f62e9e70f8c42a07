// Stand-in for Minecraft's Scoreboard: teams and their members (no objectives). C's ServerScoreboard extends it.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public PlayerTeam getPlayerTeam(String name) {
        return teams.get(name);
    }

    public PlayerTeam addPlayerTeam(String name) {
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("A team named '" + name + "' already exists");
        }
        PlayerTeam team = new PlayerTeam(name);
        teams.put(name, team);
        return team;
    }

    public boolean addPlayerToTeam(String player, PlayerTeam team) {
        PlayerTeam old = teamsByPlayer.get(player);
        if (old != null) {
            old.getPlayers().remove(player);
        }
        teamsByPlayer.put(player, team);
        team.getPlayers().add(player);
        return true;
    }

    public PlayerTeam getPlayersTeam(String player) {
        return teamsByPlayer.get(player);
    }
}

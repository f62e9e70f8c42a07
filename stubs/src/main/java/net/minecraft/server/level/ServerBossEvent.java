// Stand-in for Minecraft's ServerBossEvent: a boss bar with the players who see it and a visible flag.
package net.minecraft.server.level;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    /** Every boss bar still in use, so the host can show a player the bars on their screen (stand-in extra). */
    private static final Set<ServerBossEvent> ALL = Collections.newSetFromMap(new WeakHashMap<>());

    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        super(id, name, color, overlay);
        ALL.add(this);
    }

    /** The visible boss bars that {@code player} is one of the viewers of (stand-in extra). */
    public static List<ServerBossEvent> shownTo(ServerPlayer player) {
        return ALL.stream().filter(e -> e.visible && e.players.contains(player)).toList();
    }

    @Override
    public void setProgress(float progress) {
        super.setProgress(Math.max(0.0F, Math.min(1.0F, progress)));
    }

    public void addPlayer(ServerPlayer player) {
        players.add(player);
    }

    public void removePlayer(ServerPlayer player) {
        players.remove(player);
    }

    public void removeAllPlayers() {
        players.clear();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}

package net.minecraft.server.players;

import host.JsonFiles;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Stand-in for Minecraft's PlayerList: the logged-in players and the operators. Player data is kept in
 * {@code <world>/playerdata/<uuid>.json} (ServerPlayer.saveHostData) and {@code <world>/advancements/<uuid>.json}.
 */
public class PlayerList {
    private final Path worldDir;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();

    public PlayerList(Path worldDir) {
        this.worldDir = worldDir;
    }

    public List<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(players);
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) {
            if (p.getUUID().equals(id)) {
                return p;
            }
        }
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) {
            if (p.getName().getString().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Logs a player in: loads their saved data if any, adds them to their level
     * and posts PlayerLoggedInEvent.
     */
    public void placeNewPlayer(ServerPlayer player) {
        JsonObject data = read(playerFile(player));
        if (data != null) {
            player.loadHostData(CompoundTag.fromJson(data));
        }
        JsonObject advancements = read(advancementFile(player));
        if (advancements != null) {
            player.getAdvancements().load(advancements);
        }
        players.add(player);
        ((ServerLevel) player.level()).addNewPlayer(player);
        PlayerEvent.PlayerLoggedInEvent.BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Logs a player out: posts PlayerLoggedOutEvent, saves them and takes them out of their level. */
    public void remove(ServerPlayer player) {
        PlayerEvent.PlayerLoggedOutEvent.BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        players.remove(player);
        ((ServerLevel) player.level()).removePlayerImmediately(player);
    }

    /** Stand-in extra: logs every player out (server stop). */
    public void removeAll() {
        for (ServerPlayer p : new ArrayList<>(players)) {
            remove(p);
        }
    }

    /** Stand-in extra: writes every logged-in player's data. */
    public void saveAll() {
        for (ServerPlayer p : players) {
            save(p);
        }
    }

    /** Stand-in extra: makes the player with this UUID an operator. */
    public void op(UUID id) {
        ops.add(id);
    }

    public boolean isOp(UUID id) {
        return ops.contains(id);
    }

    private void save(ServerPlayer player) {
        JsonFiles.write(playerFile(player), player.saveHostData().toJson());
        JsonFiles.write(advancementFile(player), player.getAdvancements().save());
    }

    private Path playerFile(ServerPlayer player) {
        // The game keeps this file as NBT in a .dat file, not JSON as this stub writes it.
        return worldDir.resolve("playerdata").resolve(player.getUUID() + ".json");
    }

    private Path advancementFile(ServerPlayer player) {
        return worldDir.resolve("advancements").resolve(player.getUUID() + ".json");
    }

    private static JsonObject read(Path file) {
        JsonElement json = JsonFiles.read(file);
        return json == null ? null : json.getAsJsonObject();
    }
}

/*
 * Whoever drives the stub calls start() once, then tickServer() each tick, then stop();
 * getAdvancements() and getCommands() are null until start(), and after stop() getLevel and
 * overworld() give null.
 */
package net.minecraft.server;

import host.JsonFiles;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Stand-in for Minecraft's MinecraftServer: three flat levels, players, advancements, commands, world clocks and
 * queued tasks, ticked by whoever drives it ({@link #tickServer()}). Saves under the world directory.
 */
public class MinecraftServer {
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final ServerClockManager clockManager = new ServerClockManager();
    private final ServerScoreboard scoreboard = new ServerScoreboard();
    private final PlayerList playerList;
    private ServerAdvancementManager advancements;
    private Commands commands;
    private int tickCount;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        this.playerList = new PlayerList(worldDir);
    }

    /**
     * Stand-in extra: creates the overworld, nether and end, loads what was saved, loads the advancements,
     * becomes the current server and posts RegisterCommandsEvent.
     */
    public void start() {
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            ServerLevel level = new ServerLevel(this, key, worldDir);
            level.load();
            levels.put(key, level);
        }
        JsonObject saved = readWorldFile();
        if (saved != null) {
            Map<Identifier, Long> clocks = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : saved.getAsJsonObject("clocks").entrySet()) {
                clocks.put(Identifier.parse(e.getKey()), e.getValue().getAsLong());
            }
            clockManager.load(clocks);
            tickCount = saved.get("tickCount").getAsInt();
        }
        ServerLevel overworld = overworld();
        BlockPos spawn = new BlockPos(0, overworld.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0);
        for (ServerLevel level : levels.values()) {
            level.setRespawnData(new ServerLevel.RespawnData(Level.OVERWORLD, spawn, 0.0F, 0.0F));
        }
        advancements = new ServerAdvancementManager();
        commands = new Commands();
        ServerLifecycleHooks.setCurrentServer(this);
        RegisterCommandsEvent.BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
    }

    /** Stand-in extra: one server tick: queued tasks, the clocks, every level, then every player. */
    public void tickServer() {
        tickCount++;
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task != null) {
                task.run();
            }
        }
        clockManager.tick();
        for (ServerLevel level : List.copyOf(levels.values())) {
            level.tick();
        }
        for (ServerPlayer player : new ArrayList<>(playerList.getPlayers())) {
            player.tick();
        }
    }

    /** Stand-in extra: posts ServerStoppingEvent, logs everyone out (saving them), saves the levels, and clears. */
    public void stop() {
        ServerStoppingEvent.BUS.post(new ServerStoppingEvent());
        playerList.removeAll();
        saveAll();
        ServerLifecycleHooks.setCurrentServer(null);
        levels.clear();
        tasks.clear();
    }

    /** Stand-in extra: writes players, every level (saved data and blocks) and the world clocks. */
    public void saveAll() {
        playerList.saveAll();
        for (ServerLevel level : levels.values()) {
            level.save();
        }
        JsonObject root = new JsonObject();
        JsonObject clocks = new JsonObject();
        clockManager.save().forEach((id, ticks) -> clocks.addProperty(id.toString(), ticks));
        root.add("clocks", clocks);
        root.addProperty("tickCount", tickCount);
        // Clocks and tick count are kept as JSON in world.json, which start() reads back; the real
        // server stores its world data as NBT in level.dat.
        JsonFiles.write(worldDir.resolve("world.json"), root);
    }

    private JsonObject readWorldFile() {
        JsonElement json = JsonFiles.read(worldDir.resolve("world.json"));
        return json == null ? null : json.getAsJsonObject();
    }

    /** Runs the task at the start of the next server tick. */
    public void execute(Runnable task) {
        // Always queued for the next tickServer(), even from inside a tick; the real server runs a
        // task at once when it is called on the server's own thread.
        tasks.add(task);
    }

    public PlayerList getPlayerList() { return playerList; }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public Iterable<ServerLevel> getAllLevels() { return List.copyOf(levels.values()); }

    public int getTickCount() { return tickCount; }

    public ServerAdvancementManager getAdvancements() { return advancements; }

    public ServerScoreboard getScoreboard() { return scoreboard; }

    public ServerClockManager clockManager() { return clockManager; }

    public RegistryAccess registryAccess() { return RegistryAccess.BUILT_IN; }

    public Commands getCommands() { return commands; }
}

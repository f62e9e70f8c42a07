/*
 * Registers the "/rewritten" command tree on Forge's dispatcher: players use it to choose an
 * ending or a dungeon respawn point, and operators use it to force story events, cutscenes, spawns
 * and echo records. Only "choose" and "dungeon_respawn" carry no permission check, and every other
 * branch needs gamemaster level. Many branches resolve the overworld first and fall back to
 * another level when it is missing, because story and echo saved data are read from that level.
 * The "choose" branch goes through applyEnding, which ties the choice to the story phase and to a
 * pending choice held by EndingCutscene.
 */
package com.briribex.echoes.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.briribex.echoes.Compat;
import com.briribex.echoes.ModConfigValues;
import com.briribex.echoes.archive.ArchiveDeathHandler;
import com.briribex.echoes.archive.ArchiveDungeonTracker;
import com.briribex.echoes.archive.ArchiveGenerator;
import com.briribex.echoes.archive.ArchiveRooms;
import com.briribex.echoes.cutscene.BossIntroCutscene;
import com.briribex.echoes.cutscene.EndingCutscene;
import com.briribex.echoes.cutscene.MemoryReunionCutscene;
import com.briribex.echoes.cutscene.OpeningCutscene;
import com.briribex.echoes.echo.EchoBackfill;
import com.briribex.echoes.echo.EchoGear;
import com.briribex.echoes.echo.EchoMovementBuffer;
import com.briribex.echoes.echo.EchoSavedData;
import com.briribex.echoes.echo.MemorySpawner;
import com.briribex.echoes.entity.ModEntities;
import com.briribex.echoes.story.GreatRewrite;
import com.briribex.echoes.story.StorySavedData;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * Holds only static members and is never instantiated; register must be called from the command
 * registration event so that the tree exists on the server.
 */
public final class RewrittenCommands {

    private RewrittenCommands() {}

    /**
     * Builds one literal root, "rewritten", and attaches each subcommand as a sibling with then.
     * Each executes lambda returns 1 for success and 0 for failure, which becomes the command's
     * result value.
     */
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();

        d.register(Commands.literal("rewritten")
                .then(Commands.literal("choose")
                        .then(Commands.argument("ending", StringArgumentType.word())
                                .executes(ctx -> applyEnding(ctx.getSource().getPlayerOrException(),
                                        StringArgumentType.getString(ctx, "ending")))))
                .then(Commands.literal("dungeon_respawn")
                        .then(Commands.argument("where", StringArgumentType.word())
                                .executes(ctx -> {
                                    // Needs a player source, since getPlayerOrException throws for
                                    // console or command blocks.
                                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                                    String where = StringArgumentType.getString(ctx, "where");
                                    // Any word other than "portal" selects the non-portal choice,
                                    // compared case-insensitively: "Portal" gives true and "bed"
                                    // gives false.
                                    boolean portal = "portal".equalsIgnoreCase(where);
                                    ArchiveDeathHandler.applyChoice(player, portal);
                                    return 1;
                                })))
                .then(Commands.literal("force_day")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("day", IntegerArgumentType.integer(0))
                                .executes(ctx -> {
                                    ServerLevel level = ctx.getSource().getLevel();
                                    // Day numbers and the rewrite are kept on the overworld; the
                                    // source's own level is used only when the server has no
                                    // overworld loaded.
                                    ServerLevel overworld = level.getServer().getLevel(Level.OVERWORLD);
                                    if (overworld == null) {
                                        overworld = level;
                                    }
                                    int day = IntegerArgumentType.getInteger(ctx, "day");
                                    Compat.setDayNumber(overworld, day);
                                    // Reads the day back instead of echoing the argument, so the
                                    // message reports the value Compat actually stored.
                                    long actual = Compat.dayNumber(overworld);
                                    int rewriteDay = ModConfigValues.REWRITE_DAY.get();
                                    // With REWRITE_DAY at 10, setting day 12 runs the rewrite and
                                    // setting day 9 does not. The check runs on every call at or
                                    // past that day, not only on the first crossing.
                                    if (actual >= rewriteDay) {
                                        GreatRewrite.run(overworld);
                                    }
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            "Day set to " + actual + " (Great Rewrite on day " + rewriteDay + ")"), true);
                                    return 1;
                                })))
                .then(Commands.literal("play_ending")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("ending", StringArgumentType.word())
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                                    String ending = StringArgumentType.getString(ctx, "ending");
                                    // Exact, case-sensitive matches only, so "History_Reclaimed"
                                    // is rejected with the usage message and returns 0.
                                    boolean reclaimed = "history_reclaimed".equals(ending);
                                    boolean newBeginning = "a_new_beginning".equals(ending);
                                    if (!reclaimed && !newBeginning) {
                                        ctx.getSource().sendFailure(Component.literal(
                                                "Use history_reclaimed or a_new_beginning"));
                                        return 0;
                                    }
                                    ServerLevel overworld = player.level().getServer().getLevel(Level.OVERWORLD);
                                    if (overworld == null && player.level() instanceof ServerLevel sl) {
                                        overworld = sl;
                                    }
                                    // Stores the chosen ending before the cutscene starts, and
                                    // skips that step if no server level was found. Unlike
                                    // applyEnding, this branch neither checks nor changes the
                                    // story phase and does not consume a pending choice.
                                    if (overworld != null) {
                                        StorySavedData.get(overworld).setNewBeginning(newBeginning);
                                    }
                                    EndingCutscene.start(player, reclaimed);
                                    ctx.getSource().sendSuccess(() -> Component.literal("Playing ending cutscene"), true);
                                    return 1;
                                })))
                .then(Commands.literal("force_rewrite")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(ctx -> {
                            // Runs on the source's level rather than the resolved overworld.
                            // getPlayer returns null for non-player sources, so echo backfill
                            // happens only when a player runs the command.
                            GreatRewrite.run(ctx.getSource().getLevel());
                            ServerPlayer player = ctx.getSource().getPlayer();
                            if (player != null) {
                                EchoBackfill.fromPlayer(player);
                            }
                            ctx.getSource().sendSuccess(() -> Component.literal("Great Rewrite forced"), true);
                            return 1;
                        }))
                .then(Commands.literal("place_archive")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(ctx -> {
                            ServerLevel level = ctx.getSource().getLevel();
                            // The archive is placed at the caller's block position. The generator
                            // result is applied to story data before the tracker is activated with
                            // the same result.
                            BlockPos origin = ctx.getSource().getPlayerOrException().blockPosition();
                            ArchiveGenerator.Result result = ArchiveGenerator.place(level, origin);
                            StorySavedData story = StorySavedData.get(level);
                            story.applyGeneratorResult(result);
                            ArchiveDungeonTracker.activate(level, result);
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                    "Archive underground; portal at " + result.portalCenter()), true);
                            return 1;
                        }))
                .then(Commands.literal("play_opening")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            OpeningCutscene.forcePlay(player);
                            ctx.getSource().sendSuccess(() -> Component.literal("Playing opening cutscene"), true);
                            return 1;
                        }))
                .then(Commands.literal("play")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("secretending")
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                                    MemoryReunionCutscene.forcePlay(player);
                                    ctx.getSource().sendSuccess(() ->
                                            Component.literal("Playing secret ending cutscene"), true);
                                    return 1;
                                }))
                        .then(Commands.literal("enterbossroom")
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                                    BossIntroCutscene.forcePlay(player);
                                    ctx.getSource().sendSuccess(() ->
                                            Component.literal("Playing boss-room intro cutscene"), true);
                                    return 1;
                                })))
                .then(Commands.literal("spawn_archivist")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            // Compat.create may return null, in which case nothing is spawned and
                            // no message is sent, yet the command still returns 1.
                            var e = Compat.create(ModEntities.ARCHIVIST.get(), player.level());
                            if (e != null) {
                                // Takes the player's yaw but sets pitch to 0, so the spawned
                                // entity faces the player's heading while looking level.
                                e.snapTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), 0f);
                                player.level().addFreshEntity(e);
                            }
                            return 1;
                        }))
                .then(Commands.literal("clear_echoes")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            ServerLevel overworld = player.level().getServer().getLevel(Level.OVERWORLD);
                            if (overworld == null) {
                                overworld = ctx.getSource().getLevel();
                            }
                            // Clears discoveries only for the calling player's UUID, in the data
                            // attached to the overworld.
                            EchoSavedData.get(overworld).clearDiscoveries(player.getUUID());
                            ctx.getSource().sendSuccess(() -> Component.literal("Echo discoveries cleared"), true);
                            return 1;
                        }))
                .then(Commands.literal("summon_memory")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            ServerLevel level = ctx.getSource().getLevel();
                            // Spawns one block above the player's feet. A null result gives a
                            // return value of 0, and the success channel carries the failure text.
                            Mannequin spawned = MemorySpawner.spawnHostile(level, player, player.blockPosition().above());
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                    spawned != null ? "Hostile memory summoned" : "Failed to summon memory"), true);
                            return spawned != null ? 1 : 0;
                        }))
                .then(Commands.literal("record_memory_here")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            ServerLevel level = ctx.getSource().getLevel();
                            ServerLevel overworld = level.getServer().getLevel(Level.OVERWORLD);
                            if (overworld == null) {
                                overworld = level;
                            }
                            // The id is built from the current level's game time, so two calls in
                            // the same tick produce the same id.
                            String id = "rewritten:debug_memory_" + level.getGameTime();
                            // The playback spawn below reads path.get(0), so an empty movement
                            // snapshot throws IndexOutOfBoundsException after the record has
                            // already been added.
                            List<BlockPos> path = EchoMovementBuffer.snapshotPath(player);
                            EchoGear gear = EchoGear.capture(player);
                            // The record takes its position and dimension from where the player
                            // stands but its timestamp from the overworld clock, and it lives in
                            // the overworld's echo data.
                            EchoSavedData.get(overworld).addRecord(new EchoSavedData.EchoRecord(
                                    id, player.blockPosition().immutable(), level.dimension().identifier(),
                                    overworld.getGameTime(), path, gear));
                            // The same path and gear captured for the record drive an immediate
                            // scripted "playback" spawn. It starts at the first path point,
                            // follows the whole path as waypoints and is tied to no archive room.
                            MemorySpawner.spawnScripted(level, player, "playback", path.get(0),
                                    path.toArray(BlockPos[]::new), null, null, ArchiveRooms.Room.NONE, gear);
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                    "Recorded + spawned memory at " + player.blockPosition()), true);
                            return 1;
                        })));
    }

    /**
     * Maps the typed name to a boolean, requires a pending choice, and then lets the story phase
     * decide whether the typed choice or an earlier stored choice is played.
     */
    private static int applyEnding(ServerPlayer player, String ending) {
        boolean reclaimed;
        if ("history_reclaimed".equals(ending)) {
            reclaimed = true;
        } else if ("a_new_beginning".equals(ending)) {
            reclaimed = false;
        } else {
            Compat.tell(player, Component.literal("Unknown ending"), true);
            return 0;
        }

        ServerLevel overworld = player.level().getServer().getLevel(Level.OVERWORLD);
        if (overworld == null && player.level() instanceof ServerLevel sl) {
            overworld = sl;
        }
        // Short-circuiting means consumeChoice runs only when an overworld exists. A consumed
        // choice stays consumed even if the phase check below then rejects the ending.
        if (overworld == null || !EndingCutscene.consumeChoice(player)) {
            Compat.tell(player, Component.literal("No ending choice is pending"), true);
            return 0;
        }

        StorySavedData story = StorySavedData.get(overworld);
        // Once an ending is in progress, the stored choice wins over the argument. For example,
        // with isNewBeginning true, typing history_reclaimed still plays the new-beginning ending.
        if (story.getPhase() == StorySavedData.Phase.ENDING_IN_PROGRESS) {
            reclaimed = !story.isNewBeginning();
        } else if (story.getPhase() != StorySavedData.Phase.BOSS_DEFEATED) {
            Compat.tell(player, Component.literal("The ending is not available"), true);
            return 0;
        } else {
            // Only from BOSS_DEFEATED is the typed choice stored and the phase advanced, so any
            // later call takes the branch above and repeats the same ending.
            story.setNewBeginning(!reclaimed);
            story.setPhase(StorySavedData.Phase.ENDING_IN_PROGRESS);
        }

        // The award id is derived from the final boolean rather than the typed word, so it matches
        // the ending that actually plays.
        String path = reclaimed ? "history_reclaimed" : "a_new_beginning";
        Compat.award(player, path);
        EndingCutscene.start(player, reclaimed);
        return 1;
    }
}

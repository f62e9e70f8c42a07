// Stand-in for Minecraft's client: only the members this mod calls, plus host extras the launcher uses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import java.util.ArrayDeque;
import java.util.Deque;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderAvatarEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;

public final class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    /** Entities farther than this from the camera are not drawn. */
    private static final double AVATAR_RENDER_DISTANCE = 64.0D;

    public LocalPlayer player;
    public ClientLevel level;
    public final Gui gui = new Gui(this);
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    private final Window window = new Window(427, 240);
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager(soundManager);
    private final Deque<Runnable> tasks = new ArrayDeque<>();
    // The host renders right after a whole tick, so entities are drawn at their current positions.
    private final DeltaTracker deltaTracker = runsNormally -> 1.0F;

    private Minecraft() {}

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    /** Queues a task for the client thread; run by {@link #runTasks()} (at the latest at the start of the next tick). */
    public synchronized void execute(Runnable task) {
        tasks.add(task);
    }

    // ---- Host extras (stand-in only, called by the launcher) ----

    /** Host: posts AddGuiOverlayLayersEvent once so the mod's HUD layers are kept by the Gui. */
    public void setupGui() {
        gui.layers().clear();
        AddGuiOverlayLayersEvent.BUS.post(new AddGuiOverlayLayersEvent(gui.layers()));
    }

    /** Host: binds the client to the logged-in server player (its UUID and the level it is in). */
    public void connect(ServerPlayer serverPlayer) {
        player = new LocalPlayer(serverPlayer.getUUID());
        musicManager.reset();
        level = serverPlayer.level() instanceof ServerLevel serverLevel ? new ClientLevel(serverLevel) : null;
    }

    /** Host: forgets the player, its level, the open screen and queued tasks. */
    public void disconnect() {
        if (gui.screen() != null) {
            gui.setScreen(null);
        }
        synchronized (this) {
            tasks.clear();
        }
        window.releaseKeys();
        soundManager.stopAll();
        player = null;
        level = null;
    }

    /** Host: runs every queued client task, including tasks queued while running them. */
    public void runTasks() {
        while (true) {
            Runnable task;
            synchronized (this) {
                task = tasks.poll();
            }
            if (task == null) {
                return;
            }
            task.run();
        }
    }

    /** Host: one client tick: queued tasks, screen tick, movement input from the held keys, ClientTickEvent.Post, keys go up, music, sounds. */
    public void tick() {
        runTasks();
        followPlayerLevel();
        Screen screen = gui.screen();
        if (screen != null) {
            screen.tick();
        }
        if (player != null) {
            player.input = new ClientInput(InputConstants.isKeyDown(window, InputConstants.KEY_SPACE));
            MovementInputUpdateEvent.BUS.post(new MovementInputUpdateEvent(player, player.input));
        }
        TickEvent.ClientTickEvent.Post.BUS.post(new TickEvent.ClientTickEvent.Post());
        window.releaseKeys();
        if (player != null) {
            musicManager.tick();
        }
        soundManager.tick();
    }

    /** Host: a key press: the key reads as down until the end of the next client tick, and the open screen gets it. */
    public void pressKey(int keyCode) {
        window.pressKey(keyCode);
        Screen screen = gui.screen();
        if (screen != null) {
            screen.keyPressed(new KeyEvent(keyCode));
        }
    }

    /** Host: presses the yes (true) or no (false) button of the open confirm screen; false if none is open. */
    public boolean answerConfirm(boolean yes) {
        if (gui.screen() instanceof ConfirmScreen confirm) {
            confirm.press(yes);
            return true;
        }
        return false;
    }

    /** Host: draws avatars, every HUD layer and the open screen, printing each recorded line as [render]. */
    public void render() {
        runTasks();
        followPlayerLevel();
        ServerPlayer serverPlayer = player == null ? null : player.serverPlayer();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        if (serverPlayer != null) {
            Camera camera = gameRenderer.mainCamera();
            camera.setup(serverPlayer);
            ViewportEvent.ComputeCameraAngles angles = new ViewportEvent.ComputeCameraAngles(
                    camera, deltaTracker.getGameTimeDeltaPartialTick(false), camera.yaw(), camera.pitch(), 0.0F);
            ViewportEvent.ComputeCameraAngles.BUS.post(angles);
            camera.setRotation(angles.getYaw(), angles.getPitch(), angles.getRoll());
            renderAvatars(graphics, serverPlayer, camera);
        }
        gui.render(graphics, deltaTracker);
        for (String line : graphics.lines()) {
            host.Console.out("render", line);
        }
    }

    private void renderAvatars(GuiGraphicsExtractor graphics, ServerPlayer self, Camera camera) {
        if (level == null) {
            return;
        }
        for (Entity entity : level.entitiesForRendering()) {
            if (entity == self || !(entity instanceof Mannequin || entity instanceof Player)
                    || entity.position().distanceTo(camera.position()) > AVATAR_RENDER_DISTANCE) {
                continue;
            }
            AvatarRenderState state = new AvatarRenderState();
            state.id = entity.getId();
            state.isInvisible = entity.isInvisible();
            state.isInvisibleToPlayer = entity.isInvisible();
            if (RenderAvatarEvent.Pre.BUS.post(new RenderAvatarEvent.Pre(state)) || state.isInvisibleToPlayer) {
                continue;
            }
            StringBuilder line = new StringBuilder("avatar ").append(entity.getName().getString())
                    .append(" #").append(state.id);
            if (state.isInvisible) {
                line.append(" translucent");
            }
            if (state.outlineColor != 0) {
                line.append(String.format(" outline #%06X", state.outlineColor & 0xFFFFFF));
            }
            graphics.record(line.toString());
        }
    }

    /** The client level follows the server level the player is in (a new ClientLevel after a dimension change). */
    private void followPlayerLevel() {
        ServerPlayer serverPlayer = player == null ? null : player.serverPlayer();
        if (serverPlayer != null && serverPlayer.level() instanceof ServerLevel serverLevel
                && (level == null || level.serverLevel() != serverLevel)) {
            level = new ClientLevel(serverLevel);
        }
    }
}

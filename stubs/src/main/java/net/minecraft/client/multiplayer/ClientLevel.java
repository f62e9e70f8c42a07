// Stand-in for Minecraft's ClientLevel: the client's view of the server level the player is in (one process).
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class ClientLevel {
    private final ServerLevel serverLevel;

    public ClientLevel(ServerLevel serverLevel) {
        this.serverLevel = serverLevel;
    }

    /**
     * Gives the server entity, not Minecraft's client copy.
     */
    public Entity getEntity(int id) {
        return serverLevel.getEntity(id);
    }

    public Iterable<Entity> entitiesForRendering() {
        return serverLevel.getAllEntities();
    }

    // ---- Host extra (stand-in only) ----

    public ServerLevel serverLevel() {
        return serverLevel;
    }
}

// Stand-in for Minecraft's ClientInput: the movement the local player asks for this tick (the host never moves).
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

public final class ClientInput {
    public Vec2 moveVector = Vec2.ZERO;
    public Input keyPresses = Input.EMPTY;
}

// Stand-in for Minecraft's ClientInput: the movement the local player asks for this tick (the host only jumps).
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

public final class ClientInput {
    public Vec2 moveVector = Vec2.ZERO;
    public Input keyPresses = Input.EMPTY;

    public ClientInput() {
    }

    /** Stand-in extra: the input of a tick in which the jump key is held or not. */
    public ClientInput(boolean jump) {
        keyPresses = new Input(false, false, false, false, jump, false, false);
    }
}

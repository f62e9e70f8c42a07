// Stand-in for Minecraft's Camera: eye position and view axes of the entity the client looks through.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class Camera {
    private Vec3 position = new Vec3(0.0D, 0.0D, 0.0D);
    private float yaw;
    private float pitch;
    private final Vector3f forward = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);

    public Vec3 position() {
        return position;
    }

    public Vector3fc forwardVector() {
        return forward;
    }

    public Vector3fc upVector() {
        return up;
    }

    public Vector3fc leftVector() {
        return left;
    }

    // ---- Host extras (stand-in only) ----

    /** Host: places the camera at the entity's eyes, looking where it looks. */
    public void setup(Entity entity) {
        position = entity.getEyePosition();
        setRotation(entity.getYRot(), entity.getXRot(), 0.0F);
    }

    public float yaw() {
        return yaw;
    }

    public float pitch() {
        return pitch;
    }

    /** Host: yaw 0 looks toward +Z, positive pitch looks down; roll turns left/up around the view axis. */
    public void setRotation(float yaw, float pitch, float roll) {
        this.yaw = yaw;
        this.pitch = pitch;
        double y = Math.toRadians(yaw);
        double p = Math.toRadians(pitch);
        double r = Math.toRadians(roll);
        forward.set((float) (-Math.sin(y) * Math.cos(p)), (float) -Math.sin(p), (float) (Math.cos(y) * Math.cos(p)));
        Vector3f flatLeft = new Vector3f((float) Math.cos(y), 0.0F, (float) Math.sin(y));
        Vector3f flatUp = forward.cross(flatLeft, new Vector3f());
        left.set(flatLeft).mul((float) Math.cos(r)).add(new Vector3f(flatUp).mul((float) Math.sin(r)));
        up.set(flatUp).mul((float) Math.cos(r)).sub(new Vector3f(flatLeft).mul((float) Math.sin(r)));
    }
}

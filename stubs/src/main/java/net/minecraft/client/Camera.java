// Stand-in for Minecraft's Camera: only what PrideRix uses; plain bodies.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * The view: where the eye is and where it looks. {@link #setup} follows an entity each frame;
 * PrideRix patches calculateFov (return value) and the two view-rotation calls in alignWithEntity.
 */
public class Camera {
    private static final float NEAR = 0.05F;

    private Entity entity;
    private boolean initialized;
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private float fov = 70.0F;
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);

    /** Places the camera at the entity's eyes for this frame. */
    public void setup(Entity entity, float partialTick) {
        // The camera always sits at the entity's eyes here. The game's setup also takes the level
        // and the view mode, and pulls the camera back for third person.
        this.entity = entity;
        this.initialized = entity != null;
        if (entity != null) {
            alignWithEntity(partialTick);
        }
        this.fov = calculateFov(partialTick);
    }

    /** Takes the entity's view rotation and eye position. */
    protected void alignWithEntity(float partialTick) {
        float yaw = entity.getViewYRot(partialTick);
        float pitch = entity.getViewXRot(partialTick);
        setRotation(yaw, pitch);
        // The eyes go at 0.85 of the box height, from the position without interpolation. The game
        // uses the entity's own eye height and interpolates both by partialTick.
        Vec3 feet = entity.position();
        setPosition(new Vec3(feet.x, feet.y + entity.getBbHeight() * 0.85, feet.z));
    }

    /** The field of view in degrees for this frame: the player's setting. */
    protected float calculateFov(float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        // This stub returns only the options setting, or 70 when there is no game or options. The
        // game also changes the field of view for effects such as sprinting or being under water.
        return minecraft == null || minecraft.options == null ? 70.0F : minecraft.options.fov().get().floatValue();
    }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        forwards.set((float) (-Math.sin(yaw) * Math.cos(pitch)), (float) -Math.sin(pitch),
            (float) (Math.cos(yaw) * Math.cos(pitch)));
        up.set((float) (-Math.sin(yaw) * Math.sin(pitch)), (float) Math.cos(pitch),
            (float) (Math.cos(yaw) * Math.sin(pitch)));
        up.cross(forwards, left);
    }

    protected void setPosition(Vec3 position) {
        this.position = position;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Entity entity() {
        return entity;
    }

    public Vec3 position() {
        return position;
    }

    public float yRot() {
        return yRot;
    }

    public float xRot() {
        return xRot;
    }

    public float getFov() {
        return fov;
    }

    public Vector3fc forwardVector() {
        return forwards;
    }

    public Vector3fc upVector() {
        return up;
    }

    /**
     * Projection times view rotation (no translation): maps a camera-relative world offset to clip
     * space, y up.
     */
    public Matrix4f getViewRotationProjectionMatrix(Matrix4f dest) {
        Minecraft minecraft = Minecraft.getInstance();
        Window window = minecraft == null ? null : minecraft.getWindow();
        float aspect = window == null ? 16F / 9F : window.getWidth() / (float) Math.max(1, window.getHeight());
        float far = minecraft == null || minecraft.options == null ? 256F
            : Math.max(32F, minecraft.options.renderDistance().get() * 16F * 4F);
        Matrix4f view = new Matrix4f().lookAlong(forwards.x(), forwards.y(), forwards.z(), up.x(), up.y(), up.z());
        return dest.setPerspective((float) Math.toRadians(fov), aspect, NEAR, far).mul(view);
    }
}

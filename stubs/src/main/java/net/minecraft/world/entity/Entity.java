// Stand-in for Minecraft's Entity: only what PrideRix uses; plain bodies.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private final Level level;
    private final int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    protected boolean wasTouchingWater;
    private boolean removed;
    private boolean shiftKeyDown;
    private boolean sprinting;
    protected Entity vehicle;
    private float bbWidth = 0.6F, bbHeight = 1.8F;
    public int tickCount;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    /**
     * Uses the type's toString. The game shows a custom name if one is set, and otherwise the
     * type's translated description.
     */
    public Component getName() { return Component.literal(type != null ? type.toString() : "entity"); }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public float getViewYRot(float partialTick) { return partialTick == 1.0F ? yRot : yRotO + (yRot - yRotO) * partialTick; }
    public float getViewXRot(float partialTick) { return partialTick == 1.0F ? xRot : xRotO + (xRot - xRotO) * partialTick; }
    public Direction getDirection() { return Direction.fromYRot(yRot); }

    /** The eyes, at 0.85 of the height (where the camera sits). */
    public Vec3 getEyePosition(float partialTick) { return new Vec3(x, y + bbHeight * 0.85, z); }

    /** The unit vector the entity looks along. */
    public Vec3 getViewVector(float partialTick) {
        double pitch = Math.toRadians(getViewXRot(partialTick)), yaw = Math.toRadians(getViewYRot(partialTick));
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /** Mouse look: turns by the deltas (scaled by 0.15) and keeps the pitch within ±90°. */
    public void turn(double yaw, double pitch) {
        float dx = (float) pitch * 0.15F;
        float dy = (float) yaw * 0.15F;
        setXRot(Mth.clamp(getXRot() + dx, -90.0F, 90.0F));
        setYRot(getYRot() + dy);
        xRotO = Mth.clamp(xRotO + dx, -90.0F, 90.0F);
        yRotO += dy;
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public boolean onGround() { return onGround; }
    public boolean isInWater() { return wasTouchingWater; }
    public boolean isRemoved() { return removed; }
    public boolean isPassenger() { return vehicle != null; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public float getBbWidth() { return bbWidth; }
    public float getBbHeight() { return bbHeight; }
    public AABB getBoundingBox() { return new AABB(x - bbWidth / 2, y, z - bbWidth / 2, x + bbWidth / 2, y + bbHeight, z + bbWidth / 2); }
    /** Whether the crosshair can pick it. */
    public boolean isPickable() { return false; }

    public float distanceTo(Entity other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}

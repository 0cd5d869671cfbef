// Stand-in for Minecraft's net.minecraft.world.entity.Entity (host type): only what OmniControl calls.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {

    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private double x, y, z;
    private float yRot, xRot;
    private boolean shiftKeyDown;
    private boolean removed;

    protected Entity(Level level) { this.level = level; }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }

    public UUID getUUID() { return uuid; }

    /**
     * Gives the class's simple name here; the game gives the custom name or the entity type's
     * name.
     */
    public Component getName() { return Component.literal(getClass().getSimpleName()); }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public Vec3 position() { return new Vec3(x, y, z); }

    public BlockPos blockPosition() { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public float getYRot() { return yRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    public float getXRot() { return xRot; }

    /**
     * Clamps to -90..90 here; the game's setXRot does not clamp.
     */
    public void setXRot(float xRot) { this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot)); }

    /**
     * Always 0 here, so getEyeY equals getY; the game uses the current pose's eye height.
     */
    public float getEyeHeight() { return 0.0F; }

    public double getEyeY() { return y + getEyeHeight(); }

    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }

    /** Unit vector the entity looks along (pitch xRot, yaw yRot, in degrees). */
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cosPitch = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cosPitch, -Math.sin(pitch), Math.cos(yaw) * cosPitch);
    }

    /** Horizontal facing from the yaw: 0 = south, 90 = west, 180 = north, 270 = east. */
    public Direction getDirection() {
        int quarter = Math.floorMod((int) Math.floor(yRot / 90.0 + 0.5), 4);
        return switch (quarter) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }

    public boolean isSpectator() { return false; }

    public boolean isAlive() { return !removed; }

    public boolean isRemoved() { return removed; }

    public void discard() { removed = true; }

    /**
     * Empty here; the game's tick runs the base entity tick.
     */
    public void tick() {}

    public boolean mayInteract(Level level, BlockPos pos) { return true; }

    @Override public String toString() {
        return getClass().getSimpleName() + "[" + getName().getString() + " @ " + x + ", " + y + ", " + z + "]";
    }
}

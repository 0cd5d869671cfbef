// Stand-in for Minecraft's net.minecraft.client.Camera (host type): only what OmniControl calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;

    public Vec3 getPosition() {
        return position;
    }

    /** Host: move the camera (the game follows the player's eyes). */
    public void setPosition(Vec3 position) {
        this.position = position;
    }
}

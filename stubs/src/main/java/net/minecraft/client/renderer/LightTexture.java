// Stand-in for Minecraft's net.minecraft.client.renderer.LightTexture (host type): only what OmniControl calls.
package net.minecraft.client.renderer;

public class LightTexture {
    public static final int FULL_BRIGHT = 0xF000F0;

}

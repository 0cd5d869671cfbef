// Stand-in for Minecraft's net.minecraft.world.entity.player.Abilities (host type): only what OmniControl calls.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean instabuild;
    public boolean mayBuild = true;
}

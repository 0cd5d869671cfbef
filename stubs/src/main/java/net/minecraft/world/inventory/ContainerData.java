// Stand-in for Minecraft's net.minecraft.world.inventory.ContainerData (host type): only what OmniControl calls.
package net.minecraft.world.inventory;

public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}

// Stand-in for Minecraft's net.minecraft.world.inventory.DataSlot (host type): only what OmniControl calls.
package net.minecraft.world.inventory;

public abstract class DataSlot {
    private int prevValue;

    public abstract int get();

    public abstract void set(int value);

    /** True when the value changed since the last call. */
    public boolean checkAndClearUpdateFlag() {
        int value = get();
        boolean changed = value != prevValue;
        prevValue = value;
        return changed;
    }

    public static DataSlot forContainer(ContainerData data, int index) {
        return new DataSlot() {
            @Override public int get() { return data.get(index); }
            @Override public void set(int value) { data.set(index, value); }
        };
    }
}

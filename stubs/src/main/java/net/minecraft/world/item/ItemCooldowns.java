// Stand-in for Minecraft's net.minecraft.world.item.ItemCooldowns (host type): only what OmniControl calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** Per-item cooldowns counted in ticks; tick() advances them. */
public class ItemCooldowns {
    private final Map<Item, Integer> endTicks = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(Item item) { return getCooldownPercent(item, 0.0F) > 0.0F; }

    public float getCooldownPercent(Item item, float partialTick) {
        Integer end = endTicks.get(item);
        if (end == null) return 0.0F;
        return Math.max(0.0F, (end - (tickCount + partialTick)));
    }

    public void addCooldown(Item item, int ticks) { endTicks.put(item, tickCount + ticks); }

    public void removeCooldown(Item item) { endTicks.remove(item); }

    public void tick() {
        tickCount++;
        endTicks.values().removeIf(end -> end <= tickCount);
    }
}

// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.ItemTooltipEvent (host type): only what OmniControl calls.
package net.neoforged.neoforge.event.entity.player;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Posted after an item's tooltip lines were built; listeners may add lines. The player may be null. */
public class ItemTooltipEvent extends PlayerEvent {
    private final ItemStack itemStack;
    private final List<Component> toolTip;

    public ItemTooltipEvent(ItemStack itemStack, Player player, List<Component> list) {
        super(player);
        this.itemStack = itemStack;
        this.toolTip = list;
    }

    public ItemStack getItemStack() { return itemStack; }

    /** The tooltip lines, modifiable. */
    public List<Component> getToolTip() { return toolTip; }
}

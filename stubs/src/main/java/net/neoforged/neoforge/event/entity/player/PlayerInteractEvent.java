// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.PlayerInteractEvent (host type): only what OmniControl calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.util.TriState;

/** A player's click on a block, posted on NeoForge.EVENT_BUS on both sides before the game handles it. */
public abstract class PlayerInteractEvent extends PlayerEvent {
    private final InteractionHand hand;
    private final BlockPos pos;

    protected PlayerInteractEvent(Player player, InteractionHand hand, BlockPos pos) {
        super(player);
        this.hand = hand;
        this.pos = pos;
    }

    public InteractionHand getHand() { return hand; }

    public ItemStack getItemStack() { return getEntity().getItemInHand(hand); }

    public BlockPos getPos() { return pos; }

    public Level getLevel() { return getEntity().level(); }

    /**
     * Right click on a block. Cancelling stops the whole use; otherwise getUseBlock() FALSE skips the block's own
     * use (useItemOn / useWithoutItem) and getUseItem() FALSE skips the item's (onItemUseFirst / useOn).
     */
    public static class RightClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        private TriState useBlock = TriState.DEFAULT;
        private TriState useItem = TriState.DEFAULT;

        public RightClickBlock(Player player, InteractionHand hand, BlockPos pos) {
            super(player, hand, pos);
        }

        public TriState getUseBlock() { return useBlock; }

        public TriState getUseItem() { return useItem; }

        public void setUseBlock(TriState useBlock) { this.useBlock = useBlock; }

        @Override public void setCanceled(boolean canceled) {
            ICancellableEvent.super.setCanceled(canceled);
            if (canceled) {
                useBlock = TriState.FALSE;
                useItem = TriState.FALSE;
            }
        }
    }

    /** Left click on a block (starting to break it). Cancelling stops the break. */
    public static class LeftClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        public LeftClickBlock(Player player, BlockPos pos) {
            super(player, InteractionHand.MAIN_HAND, pos);
        }
    }
}

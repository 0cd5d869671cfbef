// Stand-in for Minecraft's net.minecraft.world.ItemInteractionResult (host type): only what OmniControl calls.
package net.minecraft.world;

/**
 * Lacks the game's CONSUME_PARTIAL, SKIP_DEFAULT_BLOCK_INTERACTION and FAIL constants.
 */
public enum ItemInteractionResult {
    SUCCESS,
    CONSUME,
    PASS_TO_DEFAULT_BLOCK_INTERACTION;

    public boolean consumesAction() { return result().consumesAction(); }

    public InteractionResult result() {
        return switch (this) {
            case SUCCESS -> InteractionResult.SUCCESS;
            case CONSUME -> InteractionResult.CONSUME;
            case PASS_TO_DEFAULT_BLOCK_INTERACTION -> InteractionResult.PASS;
        };
    }

    public static ItemInteractionResult sidedSuccess(boolean clientSide) { return clientSide ? SUCCESS : CONSUME; }
}

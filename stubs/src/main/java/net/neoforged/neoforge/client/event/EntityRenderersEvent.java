// Stand-in for NeoForge's net.neoforged.neoforge.client.event.EntityRenderersEvent (host type): only what OmniControl calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;

/**
 * Only RegisterRenderers exists here, without NeoForge's registerEntityRenderer or its
 * layer-definition events.
 */
public abstract class EntityRenderersEvent extends Event {
    protected EntityRenderersEvent() {
    }

    /** Mod bus: block entity renderer providers go into BlockEntityRenderers. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        public RegisterRenderers() {
        }

        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> blockEntityType,
                                                                        BlockEntityRendererProvider<T> blockEntityRendererProvider) {
            BlockEntityRenderers.register(blockEntityType, blockEntityRendererProvider);
        }
    }
}

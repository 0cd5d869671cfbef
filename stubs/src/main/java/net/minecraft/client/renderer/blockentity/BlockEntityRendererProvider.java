// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider (host type): only what OmniControl calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    class Context {
        private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;
        private final EntityModelSet modelSet;

        public Context(BlockEntityRenderDispatcher blockEntityRenderDispatcher, EntityModelSet modelSet) {
            this.blockEntityRenderDispatcher = blockEntityRenderDispatcher;
            this.modelSet = modelSet;
        }

    }
}

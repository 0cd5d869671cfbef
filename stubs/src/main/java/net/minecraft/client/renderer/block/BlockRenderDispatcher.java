// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockRenderDispatcher (host type): only what OmniControl calls.
package net.minecraft.client.renderer.block;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * No model files are loaded: every block state gets a plain unit cube with one full quad per face,
 * textured with the sprite "<namespace>:block/<path>"; air gets a model without quads.
 */
public class BlockRenderDispatcher {
    private static final int STRIDE = 8;
    private final Map<BlockState, BakedModel> models = new HashMap<>();

    public BakedModel getBlockModel(BlockState state) {
        return models.computeIfAbsent(state, BlockRenderDispatcher::cube);
    }

    private static BakedModel cube(BlockState state) {
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // Each sprite spans the whole atlas, 0 to 1 in u and v, so getU and getV return the
        // fraction unchanged, where a game sprite covers its own small rectangle of the atlas.
        TextureAtlasSprite sprite = new TextureAtlasSprite(
                ResourceLocation.fromNamespaceAndPath(key.getNamespace(), "block/" + key.getPath()), 0f, 1f, 0f, 1f);
        Map<Direction, List<BakedQuad>> faces = new EnumMap<>(Direction.class);
        if (!state.isAir()) for (Direction face : Direction.values()) faces.put(face, List.of(face(face, sprite)));
        return new BakedModel() {
            @Override
            public List<BakedQuad> getQuads(BlockState s, Direction side, RandomSource random) {
                return side == null ? List.of() : faces.getOrDefault(side, List.of());
            }

            @Override
            public boolean isCustomRenderer() {
                return false;
            }

            @Override
            public TextureAtlasSprite getParticleIcon() {
                return sprite;
            }
        };
    }

    private static BakedQuad face(Direction face, TextureAtlasSprite sprite) {
        int axis = face.getAxis() == Direction.Axis.X ? 0 : face.getAxis() == Direction.Axis.Y ? 1 : 2;
        int u = (axis + 1) % 3, v = (axis + 2) % 3;
        float plane = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1f : 0f;
        float[][] corners = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        int[] data = new int[4 * STRIDE];
        List<Integer> order = new ArrayList<>(List.of(0, 1, 2, 3));
        // Negative faces wind the other way so every quad faces outward.
        if (plane == 0f) java.util.Collections.reverse(order);
        for (int i = 0; i < 4; i++) {
            float[] c = corners[order.get(i)];
            float[] p = new float[3];
            p[axis] = plane;
            p[u] = c[0];
            p[v] = c[1];
            int base = i * STRIDE;
            for (int a = 0; a < 3; a++) data[base + a] = Float.floatToRawIntBits(p[a]);
            data[base + 3] = 0xFFFFFFFF;
            data[base + 4] = Float.floatToRawIntBits(sprite.getU(c[0]));
            data[base + 5] = Float.floatToRawIntBits(sprite.getV(c[1]));
            data[base + 6] = 0;
            data[base + 7] = (face.getStepX() * 127 & 0xFF) | (face.getStepY() * 127 & 0xFF) << 8 | (face.getStepZ() * 127 & 0xFF) << 16;
        }
        // Tint index -1 leaves every quad untinted, so blocks the game tints, such as grass, come
        // out without tint here.
        return new BakedQuad(data, -1, face, sprite, true, true);
    }
}

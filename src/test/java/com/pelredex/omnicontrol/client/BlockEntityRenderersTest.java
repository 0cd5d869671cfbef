/*
 * Builds a stone strip, places the mod's blocks on it and covers the cable's top face with a stone
 * cover. Each client-side block entity is then drawn through the block entity render dispatcher
 * into a Recorder. One test checks that every position has a renderer that emits vertices, and
 * that the cable also draws into a layer other than textBackground. The other test takes the
 * cable's textBackground mesh, splits it into 24-vertex boxes and checks that each quad's winding
 * normal points away from its box's centre. Recorder keeps only vertex positions, grouped by
 * render type.
 */
package com.pelredex.omnicontrol.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.pelredex.omnicontrol.Play.*;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelredex.omnicontrol.CableCovers;
import com.pelredex.omnicontrol.OmniControl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.loading.GameLauncher;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Issue 7: cables, connectors, covers and machine appearance are drawn by the renderers the mod registers. */
class BlockEntityRenderersTest {
    /**
     * CONNECTOR sits at x -229, right next to the cable; the other blocks stand two blocks apart
     * from x -226 to -220, all at y 100 above the stone strip.
     */
    private static final BlockPos CABLE = new BlockPos(-230, 100, 230), CONNECTOR = CABLE.east(),
            PROCESSOR = new BlockPos(-226, 100, 230), GENERATOR = new BlockPos(-224, 100, 230),
            MODULES = new BlockPos(-222, 100, 230), LEGACY = new BlockPos(-220, 100, 230);

    @BeforeAll
    static void build() {
        GameLauncher.start();
        GameLauncher.player().moveTo(-226.5, 101, 226.5, 0, 0);
        // The strip at y 99 runs from x -231 to -219 and so lies under every position, since
        // place() works by using an item on the top face of the block below.
        for (int x = -231; x <= -219; x++) GameLauncher.level().setBlockAndUpdate(new BlockPos(x, 99, 230), Blocks.STONE.defaultBlockState());
        place(OmniControl.CABLE.get(), CABLE);
        place(OmniControl.CONNECTOR.get(), CONNECTOR);
        place(OmniControl.MATERIAL_PROCESSOR.get(), PROCESSOR);
        place(OmniControl.COAL_GENERATOR.get(), GENERATOR);
        place(OmniControl.MODULE_ARRAY.get(), MODULES);
        // No item places the legacy block; it is only met in old worlds.
        GameLauncher.level().setBlockAndUpdate(LEGACY, OmniControl.LEGACY_MODULE_ARRAY.get().defaultBlockState());
        // The player covers the cable's top face with a stone cover.
        hold(CableCovers.item(Blocks.STONE.defaultBlockState(), 1));
        // The cover is used on the cable's top face, which is the face the first test reads back
        // through covers().at(Direction.UP).
        GameLauncher.useItemOn(CABLE, Direction.UP);
        // The ticks give the cover time to reach the client-side cable, which is what the first
        // assertion reads.
        GameLauncher.tick(2);
    }

    @AfterEach
    void emptyHand() {
        hold(ItemStack.EMPTY);
    }

    @Test
    void everyRegisteredRendererDrawsItsPlacedBlock() {
        // The client's cable is cast to CableCovers.Owner to read its cover state.
        assertEquals(Blocks.STONE.defaultBlockState(), ((CableCovers.Owner) clientEntity(CABLE)).covers().at(Direction.UP),
                "the cover reached the client's cable");
        BlockEntityRenderDispatcher dispatcher = GameLauncher.client().getBlockEntityRenderDispatcher();
        for (BlockPos pos : List.of(CABLE, CONNECTOR, PROCESSOR, GENERATOR, MODULES, LEGACY)) {
            BlockEntity entity = clientEntity(pos);
            assertNotNull(dispatcher.getRenderer(entity), "renderer for " + entity.getType());
            Recorder buffers = new Recorder();
            // Partial tick 0 and a fresh PoseStack; the call's result must be true for every
            // entity.
            assertTrue(dispatcher.render(entity, 0F, new PoseStack(), buffers));
            assertTrue(buffers.total() > 0, "geometry drawn for " + entity.getType());
        }
        // The cover is drawn through the entity layers, next to the cable's own mesh.
        Recorder cable = new Recorder();
        dispatcher.render(clientEntity(CABLE), 0F, new PoseStack(), cable);
        // The cable's own mesh goes to textBackground, as the next test reads it, so any other
        // layer holding vertices can only come from the cover.
        assertTrue(cable.vertices.keySet().stream().anyMatch(type -> type != RenderType.textBackground()), "cover geometry");
    }

    /** Every box of the cable mesh is drawn with its quads wound outward, so culling keeps its outer faces. */
    @Test
    void cableBoxesFaceOutward() {
        Recorder buffers = new Recorder();
        GameLauncher.client().getBlockEntityRenderDispatcher().render(clientEntity(CABLE), 0F, new PoseStack(), buffers);
        List<Vector3f> mesh = buffers.vertices.get(RenderType.textBackground());
        // Each box is 6 quads of 4 vertices, so a mesh of 3 boxes has 72 vertices; a leftover
        // vertex count means a partial box.
        assertEquals(0, mesh.size() % 24, "six quads per box");
        for (int box = 0; box < mesh.size(); box += 24) {
            // For an axis-aligned box, the mean of its 24 corners is its centre.
            Vector3f centre = mean(mesh.subList(box, box + 24));
            for (int quad = box; quad < box + 24; quad += 4) {
                List<Vector3f> q = mesh.subList(quad, quad + 4);
                // The normal is (v1 − v0) × (v2 − v1), copied first so the recorded vertices stay
                // unchanged. Take v0 (0,1,0), v1 (0,1,1) and v2 (1,1,1): this gives (0,0,1) ×
                // (1,0,0) = (0,1,0). The quad mean (0.5,1,0.5) minus the centre (0.5,0.5,0.5) is
                // (0,0.5,0), so the dot product is 0.5 and the test passes.
                Vector3f normal = new Vector3f(q.get(1)).sub(q.get(0)).cross(new Vector3f(q.get(2)).sub(q.get(1)));
                // (quad − box) / 4 numbers the quads 0 to 5 within their box.
                assertTrue(normal.dot(mean(q).sub(centre)) > 0, "quad " + (quad - box) / 4 + " of box " + box / 24 + " faces inward");
            }
        }
    }

    private static Vector3f mean(List<Vector3f> points) {
        Vector3f sum = new Vector3f();
        // JOML's add changes sum in place, so sum collects every point; callers only pass 24 or 4
        // points.
        points.forEach(sum::add);
        // div also works in place and returns sum, so callers get a new vector they may change, as
        // the caller does with sub(centre).
        return sum.div(points.size());
    }

    private static void place(Block block, BlockPos pos) {
        hold(new ItemStack(block));
        GameLauncher.useItemOn(pos.below(), Direction.UP);
        assertTrue(GameLauncher.level().getBlockState(pos).is(block), "placed " + block);
    }

    /**
     * The entity is read from the client level rather than GameLauncher.level(), since renderers
     * draw client-side entities.
     */
    private static BlockEntity clientEntity(BlockPos pos) {
        BlockEntity entity = GameLauncher.client().level.getBlockEntity(pos);
        assertNotNull(entity, "client block entity at " + pos);
        return entity;
    }

    /** Keeps the positions of the vertices each render type was given. */
    private static final class Recorder implements MultiBufferSource {
        /**
         * LinkedHashMap keeps the render types in the order they were first asked for.
         */
        final Map<RenderType, List<Vector3f>> vertices = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // Repeated requests for the same type append to one list.
            List<Vector3f> out = vertices.computeIfAbsent(type, t -> new ArrayList<>());
            return new VertexConsumer() {
                // Only the position is kept; the other setters return this so chained vertex calls
                // still complete.
                @Override public VertexConsumer addVertex(float x, float y, float z) { out.add(new Vector3f(x, y, z)); return this; }
                @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
                @Override public VertexConsumer setUv(float u, float v) { return this; }
                @Override public VertexConsumer setUv1(int u, int v) { return this; }
                @Override public VertexConsumer setUv2(int u, int v) { return this; }
                @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
            };
        }

        int total() {
            return vertices.values().stream().mapToInt(List::size).sum();
        }
    }
}

// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource (host type): only what OmniControl calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    /** Collects vertices per render type; ending a batch drops them (nothing is drawn). */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, Collector> pending = new LinkedHashMap<>();
        private long flushedVertices;
        private final List<String> pendingText = new ArrayList<>();
        /** Host: text (Font.drawInBatch) handed over by ended batches, in call order. */
        public final List<String> drawnText = new ArrayList<>();

        public BufferSource() {
        }

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return pending.computeIfAbsent(renderType, type -> new Collector());
        }

        public void endBatch() {
            pending.values().forEach(c -> flushedVertices += c.vertices);
            pending.clear();
            drawnText.addAll(pendingText);
            pendingText.clear();
        }

        /** Host: Font.drawInBatch queues its text here until the batch ends. */
        public void queueText(String text) {
            pendingText.add(text);
        }

        public void endBatch(RenderType renderType) {
            Collector c = pending.remove(renderType);
            if (c != null) flushedVertices += c.vertices;
        }

        /** Host: vertices handed over by ended batches so far. */
        public long flushedVertices() {
            return flushedVertices;
        }
    }

    final class Collector implements VertexConsumer {
        int vertices;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            vertices++;
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }
}

// Stand-in for Minecraft 26.1 (net.minecraft.client): plain replacement so the mod runs without the game.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.rendertype.RenderType;

// Hands out vertex buffers per render type; with no GPU the vertices are only counted, then dropped.
public class MultiBufferSource {
    private int vertices;
    private final VertexConsumer drop = new VertexConsumer() {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            vertices++;
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            return this;
        }
    };

    public VertexConsumer getBuffer(RenderType type) {
        return drop;
    }

    // Host: the number of vertices received since the last call.
    public int takeVertexCount() {
        int n = vertices;
        vertices = 0;
        return n;
    }
}

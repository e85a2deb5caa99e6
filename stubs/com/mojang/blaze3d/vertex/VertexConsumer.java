// Stand-in for Minecraft 26.1 (com.mojang.blaze3d): plain replacement so the mod runs without the game.
package com.mojang.blaze3d.vertex;

// Receives vertices: a position, then its colour, normal and line width.
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int r, int g, int b, int a);

    VertexConsumer setNormal(float x, float y, float z);

    VertexConsumer setLineWidth(float width);
}

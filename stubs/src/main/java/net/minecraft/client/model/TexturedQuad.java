// Stand-in for Minecraft 1.7.10: net.minecraft.client.model.TexturedQuad (no registry serves it); only what this mod uses.
package net.minecraft.client.model;

import net.minecraft.client.renderer.Tessellator;

public class TexturedQuad {
    public PositionTextureVertex[] field_78239_a;

    public TexturedQuad(PositionTextureVertex[] vertices) {
        this.field_78239_a = vertices;
    }

    public TexturedQuad(PositionTextureVertex[] vertices, int u1, int v1, int u2, int v2, float textureWidth, float textureHeight) {
        this(vertices);
        vertices[0] = vertices[0].func_78240_a(u2 / textureWidth, v1 / textureHeight);
        vertices[1] = vertices[1].func_78240_a(u1 / textureWidth, v1 / textureHeight);
        vertices[2] = vertices[2].func_78240_a(u1 / textureWidth, v2 / textureHeight);
        vertices[3] = vertices[3].func_78240_a(u2 / textureWidth, v2 / textureHeight);
    }

    public void func_78235_a() {
        PositionTextureVertex[] flipped = new PositionTextureVertex[field_78239_a.length];
        for (int i = 0; i < field_78239_a.length; i++) {
            flipped[i] = field_78239_a[field_78239_a.length - i - 1];
        }
        field_78239_a = flipped;
    }

    /**
     * Draws nothing here; Minecraft sends the four vertices to the tessellator with the quad's
     * normal.
     */
    public void func_78236_a(Tessellator tessellator, float scale) {}
}

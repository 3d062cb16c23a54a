// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.texture.AbstractTexture (only what the mod uses).
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.server.packs.resources.ResourceManager;

public abstract class AbstractTexture implements AutoCloseable {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    protected int f_117950_ = -1;
    protected boolean f_117951_;
    protected boolean f_117952_;

    public void m_117960_(boolean blur, boolean mipmap) {
        this.f_117951_ = blur;
        this.f_117952_ = mipmap;
    }

    /**
     * Ids come from a counter starting at 1, not from OpenGL as in Minecraft, and binding only
     * assigns one.
     */
    public int m_117963_() {
        if (this.f_117950_ == -1) {
            this.f_117950_ = NEXT_ID.getAndIncrement();
        }
        return this.f_117950_;
    }

    public void m_117964_() {
        this.f_117950_ = -1;
    }

    public abstract void m_6704_(ResourceManager resourceManager) throws IOException;

    public void m_117966_() {
        this.m_117963_();
    }

    @Override
    public void close() {
    }
}

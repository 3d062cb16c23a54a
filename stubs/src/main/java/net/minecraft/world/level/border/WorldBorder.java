// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.border.WorldBorder (only what the mod uses).
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/** A square border around a center; everything inside it is within bounds. */
public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7D;

    public boolean m_61937_(BlockPos pos) {
        return pos.m_123341_() + 1 > this.m_61955_() && pos.m_123341_() < this.m_61957_()
            && pos.m_123343_() + 1 > this.m_61956_() && pos.m_123343_() < this.m_61958_();
    }

    public boolean m_61935_(AABB box) {
        return box.f_82291_ > this.m_61955_() && box.f_82288_ < this.m_61957_() && box.f_82293_ > this.m_61956_() && box.f_82290_ < this.m_61958_();
    }

    public double m_61955_() {
        return this.centerX - this.size / 2.0D;
    }

    public double m_61956_() {
        return this.centerZ - this.size / 2.0D;
    }

    public double m_61957_() {
        return this.centerX + this.size / 2.0D;
    }

    public double m_61958_() {
        return this.centerZ + this.size / 2.0D;
    }

    public double m_61959_() {
        return this.size;
    }

    public void m_61917_(double size) {
        // The size changes at once and no listener is told, unlike Minecraft, which notifies the
        // border's listeners.
        this.size = size;
    }

    public void m_61949_(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }
}

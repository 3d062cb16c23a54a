// Stand-in for Minecraft 1.18.2: net.minecraft.world.phys.Vec2 (only what the mod uses).
package net.minecraft.world.phys;

public class Vec2 {
    public static final Vec2 f_82462_ = new Vec2(0.0F, 0.0F);

    public final float f_82470_;
    public final float f_82471_;
    /** x and y, as some callers name them */
    public final float x;
    public final float y;

    public Vec2(float x, float y) {
        this.f_82470_ = x;
        this.f_82471_ = y;
        this.x = x;
        this.y = y;
    }

    /** normalized */
    public Vec2 m_165902_() {
        float d = (float) Math.sqrt(this.f_82470_ * this.f_82470_ + this.f_82471_ * this.f_82471_);
        return d < 1.0E-4F ? f_82462_ : new Vec2(this.f_82470_ / d, this.f_82471_ / d);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Vec2 v && v.f_82470_ == this.f_82470_ && v.f_82471_ == this.f_82471_;
    }

    @Override
    public int hashCode() {
        return 31 * Float.hashCode(this.f_82470_) + Float.hashCode(this.f_82471_);
    }
}

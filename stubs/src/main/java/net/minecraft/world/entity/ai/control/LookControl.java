// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.control.LookControl (only what the mod uses).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl {
    protected final Mob f_24937_;
    protected float f_24938_;
    protected float f_24939_;
    protected boolean f_24940_;
    protected double f_24941_;
    protected double f_24942_;
    protected double f_24943_;

    public LookControl(Mob mob) {
        this.f_24937_ = mob;
    }

    public void m_24964_(Vec3 pos) {
        this.m_24946_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public void m_148051_(Entity entity) {
        this.m_24946_(entity.m_20185_(), entity.m_20188_(), entity.m_20189_());
    }

    public void m_24960_(Entity entity, float yMax, float xMax) {
        this.m_24950_(entity.m_20185_(), entity.m_20188_(), entity.m_20189_(), yMax, xMax);
    }

    public void m_24946_(double x, double y, double z) {
        this.m_24950_(x, y, z, (float) this.f_24937_.m_8085_(), (float) this.f_24937_.m_8132_());
    }

    public void m_24950_(double x, double y, double z, float yMax, float xMax) {
        this.f_24941_ = x;
        this.f_24942_ = y;
        this.f_24943_ = z;
        this.f_24938_ = yMax;
        this.f_24939_ = xMax;
        this.f_24940_ = true;
    }

    /**
     * Minecraft turns the head gradually, capped by the stored speed limits; this stub sets head
     * yaw and pitch in one tick and never reads those limits.
     */
    public void m_8128_() {
        if (this.f_24940_) {
            this.f_24940_ = false;
            double dx = this.f_24941_ - this.f_24937_.m_20185_();
            double dy = this.f_24942_ - this.f_24937_.m_20188_();
            double dz = this.f_24943_ - this.f_24937_.m_20189_();
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            if (Math.abs(dx) > 1.0E-5D || Math.abs(dz) > 1.0E-5D) {
                this.f_24937_.f_20885_ = (float) (Math.atan2(dz, dx) * (180F / Math.PI)) - 90.0F;
                this.f_24937_.m_146926_((float) (-(Math.atan2(dy, horizontal) * (180F / Math.PI))));
            }
        }
    }

    public boolean m_186069_() {
        return this.f_24940_;
    }

    public double m_24969_() {
        return this.f_24941_;
    }

    public double m_24970_() {
        return this.f_24942_;
    }

    public double m_24971_() {
        return this.f_24943_;
    }
}

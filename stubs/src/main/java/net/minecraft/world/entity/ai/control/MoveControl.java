// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.control.MoveControl (only what the mod uses).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    protected final Mob f_24974_;
    protected double f_24975_;
    protected double f_24976_;
    protected double f_24977_;
    protected double f_24978_;
    protected float f_24979_;
    protected float f_24980_;
    protected Operation f_24981_ = Operation.WAIT;

    public MoveControl(Mob mob) {
        this.f_24974_ = mob;
    }

    public boolean m_24995_() {
        return this.f_24981_ == Operation.MOVE_TO;
    }

    public double m_24999_() {
        return this.f_24978_;
    }

    public void m_6849_(double x, double y, double z, double speed) {
        this.f_24975_ = x;
        this.f_24976_ = y;
        this.f_24977_ = z;
        this.f_24978_ = speed;
        if (this.f_24981_ != Operation.JUMPING) {
            this.f_24981_ = Operation.MOVE_TO;
        }
    }

    public void m_24988_(float forward, float strafe) {
        this.f_24981_ = Operation.STRAFE;
        this.f_24979_ = forward;
        this.f_24980_ = strafe;
        this.f_24978_ = 0.25D;
    }

    public void m_8126_() {
        if (this.f_24981_ == Operation.MOVE_TO) {
            this.f_24981_ = Operation.WAIT;
            double dx = this.f_24975_ - this.f_24974_.m_20185_();
            double dy = this.f_24976_ - this.f_24974_.m_20186_();
            double dz = this.f_24977_ - this.f_24974_.m_20189_();
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (dist < 2.5E-4D) {
                this.f_24974_.m_21564_(0.0F);
                return;
            }
            float yaw = (float) (Math.atan2(dz, dx) * (180F / Math.PI)) - 90.0F;
            this.f_24974_.m_146922_(this.m_24991_(this.f_24974_.m_146908_(), yaw, 90.0F));
            float speed = (float) (this.f_24978_ * this.f_24974_.m_21133_(Attributes.f_22279_));
            this.f_24974_.m_7910_(speed);
            double step = Math.min(dist, speed);
            // Minecraft only sets yaw and speed and lets travel move the mob; this stub also moves
            // it itself, up to the speed value in blocks straight toward the target, without
            // collision.
            this.f_24974_.m_6034_(this.f_24974_.m_20185_() + dx / dist * step, this.f_24974_.m_20186_() + dy / dist * step,
                    this.f_24974_.m_20189_() + dz / dist * step);
        } else if (this.f_24981_ == Operation.STRAFE) {
            // Minecraft applies the strafe inputs here; this stub only drops back to WAIT.
            this.f_24981_ = Operation.WAIT;
        } else {
            this.f_24974_.m_21564_(0.0F);
        }
    }

    protected float m_24991_(float from, float to, float maxChange) {
        float delta = to - from;
        while (delta < -180.0F) {
            delta += 360.0F;
        }
        while (delta >= 180.0F) {
            delta -= 360.0F;
        }
        delta = Math.max(-maxChange, Math.min(maxChange, delta));
        return from + delta;
    }

    public double m_25000_() {
        return this.f_24975_;
    }

    public double m_25001_() {
        return this.f_24976_;
    }

    public double m_25002_() {
        return this.f_24977_;
    }

    public enum Operation {
        WAIT,
        MOVE_TO,
        STRAFE,
        JUMPING
    }
}

// Stand-in for Minecraft 1.18.2: net.minecraft.client.particle.Particle (only what the mod uses).
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.Random;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public abstract class Particle {
    private static final AABB INITIAL_AABB = new AABB(0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D);
    protected final ClientLevel f_107208_;
    protected double f_107209_;
    protected double f_107210_;
    protected double f_107211_;
    protected double f_107212_;
    protected double f_107213_;
    protected double f_107214_;
    protected double f_107215_;
    protected double f_107216_;
    protected double f_107217_;
    private AABB bb = INITIAL_AABB;
    protected boolean f_107218_;
    protected boolean f_107219_ = true;
    protected boolean f_107220_;
    protected float f_107221_ = 0.6F;
    protected float f_107222_ = 1.8F;
    protected final Random f_107223_ = new Random();
    protected int f_107224_;
    protected int f_107225_;
    protected float f_107226_;
    protected float f_107227_ = 1.0F;
    protected float f_107228_ = 1.0F;
    protected float f_107229_ = 1.0F;
    protected float f_107230_ = 1.0F;
    protected float f_107231_;
    protected float f_107204_;
    protected float f_172258_ = 0.98F;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.f_107208_ = level;
        this.m_107250_(0.2F, 0.2F);
        this.m_107264_(x, y, z);
        this.f_107209_ = x;
        this.f_107210_ = y;
        this.f_107211_ = z;
        this.f_107225_ = (int) (4.0F / (this.f_107223_.nextFloat() * 0.9F + 0.1F));
    }

    public Particle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        this(level, x, y, z);
        this.f_107215_ = xSpeed + (Math.random() * 2.0D - 1.0D) * 0.4F;
        this.f_107216_ = ySpeed + (Math.random() * 2.0D - 1.0D) * 0.4F;
        this.f_107217_ = zSpeed + (Math.random() * 2.0D - 1.0D) * 0.4F;
        double speed = (Math.random() + Math.random() + 1.0D) * 0.15F;
        double length = Math.sqrt(this.f_107215_ * this.f_107215_ + this.f_107216_ * this.f_107216_ + this.f_107217_ * this.f_107217_);
        if (length > 0.0D) {
            this.f_107215_ = this.f_107215_ / length * speed * 0.4F;
            this.f_107216_ = this.f_107216_ / length * speed * 0.4F + 0.1F;
            this.f_107217_ = this.f_107217_ / length * speed * 0.4F;
        }
    }

    public void m_172260_(double xd, double yd, double zd) {
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
    }

    public Particle m_6569_(float scale) {
        this.m_107250_(0.2F * scale, 0.2F * scale);
        return this;
    }

    public void m_107253_(float red, float green, float blue) {
        this.f_107227_ = red;
        this.f_107228_ = green;
        this.f_107229_ = blue;
    }

    protected void m_107271_(float alpha) {
        this.f_107230_ = alpha;
    }

    public void m_107257_(int lifetime) {
        this.f_107225_ = lifetime;
    }

    public void m_5989_() {
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
        } else {
            this.f_107216_ -= 0.04D * this.f_107226_;
            this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
            this.f_107215_ *= this.f_172258_;
            this.f_107216_ *= this.f_172258_;
            this.f_107217_ *= this.f_172258_;
            if (this.f_107218_) {
                this.f_107215_ *= 0.7F;
                this.f_107217_ *= 0.7F;
            }
        }
    }

    public abstract void m_5744_(VertexConsumer buffer, Camera camera, float partialTick);

    public abstract ParticleRenderType m_7556_();

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ", Pos (" + this.f_107212_ + "," + this.f_107213_ + "," + this.f_107214_
                + "), RGBA (" + this.f_107227_ + "," + this.f_107228_ + "," + this.f_107229_ + "," + this.f_107230_ + "), Age " + this.f_107224_;
    }

    public void m_107274_() {
        this.f_107220_ = true;
    }

    protected void m_107250_(float width, float height) {
        if (width != this.f_107221_ || height != this.f_107222_) {
            this.f_107221_ = width;
            this.f_107222_ = height;
            AABB box = this.m_107277_();
            double cx = (box.f_82288_ + box.f_82291_ - width) / 2.0D;
            double cz = (box.f_82290_ + box.f_82293_ - width) / 2.0D;
            this.m_107259_(new AABB(cx, box.f_82289_, cz, cx + this.f_107221_, box.f_82289_ + this.f_107222_, cz + this.f_107221_));
        }
    }

    public void m_107264_(double x, double y, double z) {
        this.f_107212_ = x;
        this.f_107213_ = y;
        this.f_107214_ = z;
        float half = this.f_107221_ / 2.0F;
        this.m_107259_(new AABB(x - half, y, z - half, x + half, y + this.f_107222_, z + half));
    }

    /**
     * No block collision is done here. The box moves the full distance, f_107219_ is never read,
     * and f_107218_ is never set, so the damping in m_5989_ that tests it never runs. Minecraft's
     * move collides the box with the level's blocks when physics are on, sets the ground flag,
     * zeroes a blocked horizontal speed and stops moving the particle for good once a movement
     * along y is blocked.
     */
    public void m_6257_(double x, double y, double z) {
        if (x != 0.0D || y != 0.0D || z != 0.0D) {
            this.m_107259_(this.m_107277_().m_82386_(x, y, z));
            this.m_107275_();
        }
    }

    protected void m_107275_() {
        AABB box = this.m_107277_();
        this.f_107212_ = (box.f_82288_ + box.f_82291_) / 2.0D;
        this.f_107213_ = box.f_82289_;
        this.f_107214_ = (box.f_82290_ + box.f_82293_) / 2.0D;
    }

    protected int m_6355_(float partialTick) {
        BlockPos pos = new BlockPos(this.f_107212_, this.f_107213_, this.f_107214_);
        // A null level gives 0 here, where Minecraft's method reads the level with no such check.
        return this.f_107208_ != null && this.f_107208_.m_46805_(pos) ? LevelRenderer.m_109541_(this.f_107208_, pos) : 0;
    }

    // Forge: whether the particle may be left out when outside the view.
    public boolean shouldCull() {
        return true;
    }

    public boolean m_107276_() {
        return !this.f_107220_;
    }

    public AABB m_107277_() {
        return this.bb;
    }

    public void m_107259_(AABB box) {
        this.bb = box;
    }
}

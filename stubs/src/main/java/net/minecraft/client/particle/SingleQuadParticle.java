// Stand-in for Minecraft 1.18.2: net.minecraft.client.particle.SingleQuadParticle (only what the mod uses).
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Quaternion;
import com.mojang.math.Vector3f;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

public abstract class SingleQuadParticle extends Particle {
    protected float f_107663_ = 0.1F * (this.f_107223_.nextFloat() * 0.5F + 0.5F) * 2.0F;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    @Override
    public void m_5744_(VertexConsumer buffer, Camera camera, float partialTick) {
        Vec3 cam = camera.m_90583_();
        float x = (float) (this.f_107209_ + (this.f_107212_ - this.f_107209_) * partialTick - cam.f_82479_);
        float y = (float) (this.f_107210_ + (this.f_107213_ - this.f_107210_) * partialTick - cam.f_82480_);
        float z = (float) (this.f_107211_ + (this.f_107214_ - this.f_107211_) * partialTick - cam.f_82481_);
        // The quad always faces the camera unturned, because the roll in f_107231_ and f_107204_
        // is not applied; Minecraft turns the quad about the view axis by the roll, interpolated
        // with partialTick.
        Quaternion rotation = camera.m_90591_();
        Vector3f[] corners = {new Vector3f(-1.0F, -1.0F, 0.0F), new Vector3f(-1.0F, 1.0F, 0.0F),
                new Vector3f(1.0F, 1.0F, 0.0F), new Vector3f(1.0F, -1.0F, 0.0F)};
        float size = this.m_5902_(partialTick);
        for (Vector3f corner : corners) {
            corner.m_122251_(rotation);
            corner.m_122261_(size);
            corner.m_122272_(x, y, z);
        }
        float u0 = this.m_5970_();
        float u1 = this.m_5952_();
        float v0 = this.m_5951_();
        float v1 = this.m_5950_();
        int light = this.m_6355_(partialTick);
        buffer.m_5483_(corners[0].m_122239_(), corners[0].m_122260_(), corners[0].m_122269_()).m_7421_(u1, v1)
                .m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, this.f_107230_).m_85969_(light).m_5752_();
        buffer.m_5483_(corners[1].m_122239_(), corners[1].m_122260_(), corners[1].m_122269_()).m_7421_(u1, v0)
                .m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, this.f_107230_).m_85969_(light).m_5752_();
        buffer.m_5483_(corners[2].m_122239_(), corners[2].m_122260_(), corners[2].m_122269_()).m_7421_(u0, v0)
                .m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, this.f_107230_).m_85969_(light).m_5752_();
        buffer.m_5483_(corners[3].m_122239_(), corners[3].m_122260_(), corners[3].m_122269_()).m_7421_(u0, v1)
                .m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, this.f_107230_).m_85969_(light).m_5752_();
    }

    public float m_5902_(float scaleFactor) {
        return this.f_107663_;
    }

    @Override
    public Particle m_6569_(float scale) {
        this.f_107663_ *= scale;
        return super.m_6569_(scale);
    }

    protected abstract float m_5970_();

    protected abstract float m_5952_();

    protected abstract float m_5951_();

    protected abstract float m_5950_();
}

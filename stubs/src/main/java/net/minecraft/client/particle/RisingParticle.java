// Stand-in for Minecraft 1.18.2: net.minecraft.client.particle.RisingParticle (only what the mod uses).
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public abstract class RisingParticle extends TextureSheetParticle {
    protected RisingParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
        this.f_172258_ = 0.96F;
        this.f_107215_ = this.f_107215_ * 0.01F + xSpeed;
        this.f_107216_ = this.f_107216_ * 0.01F + ySpeed;
        this.f_107217_ = this.f_107217_ * 0.01F + zSpeed;
        this.f_107212_ += (this.f_107223_.nextFloat() - this.f_107223_.nextFloat()) * 0.05F;
        this.f_107213_ += (this.f_107223_.nextFloat() - this.f_107223_.nextFloat()) * 0.05F;
        this.f_107214_ += (this.f_107223_.nextFloat() - this.f_107223_.nextFloat()) * 0.05F;
        this.f_107225_ = (int) (8.0D / (Math.random() * 0.8D + 0.2D)) + 4;
    }
}

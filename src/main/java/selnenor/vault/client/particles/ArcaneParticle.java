/*
 * A rising particle shrinks in drawn size and gains light as it ages, unless it is marked full
 * bright. The Factory picks the particle by Look. If the look has a modern glow and classic mode
 * is off, it returns the pixel from NovaWaveParticles.beamGlowPixel instead. Otherwise it builds
 * an ArcaneParticle and sets the look's lifetime, full-bright flag and sprite set on it.
 */
package selnenor.vault.client.particles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.RisingParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ArcaneParticle extends RisingParticle {
	/**
	 * Set only by the Factory after construction, and false until then; when true, the light
	 * method returns the fixed 0xF000F0 and skips the age-based boost.
	 */
	private boolean fullBright;

	public ArcaneParticle(ClientLevel world, double x, double y, double z, double motionX, double motionY,
			double motionZ) {
		super(world, x, y, z, motionX, motionY, motionZ);

	}

	@Override
	public ParticleRenderType m_7556_() {
		return ParticleRenderType.f_107431_;
	}

	@Override
	public void m_6257_(double x, double y, double z) {
        this.m_107259_(this.m_107277_().m_82386_(x, y, z));
        this.m_107275_();
	}

    @Override
	public float m_5902_(float scaleFactor) {
        // f is the age share plus the partial tick, so the factor falls from 0.4 at f = 0 to 0.2
        // at f = 1; for example, f = 0.5 gives 0.4 * 0.875 = 0.35.
        float f = (this.f_107224_ + scaleFactor) / this.f_107225_;
        return 0.4F * this.f_107663_ * (1.0F - f * f * 0.5F);
    }

	@Override
	public int m_6355_(float partialTick) {
		if (fullBright)
			return 0xF000F0;
		float f = ((float) this.f_107224_ + partialTick) / (float) this.f_107225_;
        f = Mth.m_14036_(f, 0.0F, 1.0F);
        int i = super.m_6355_(partialTick);
        // j is the low byte and k the byte from bit 16 up; only j is raised, and k is packed back
        // unchanged.
        int j = i & 0xFF;
        int k = i >> 16 & 0xFF;
        // The boost grows with age: at f = 0.5, j = 0 becomes 120, and the cap keeps j at 240 or
        // below.
        j += (int) (f * 15.0F * 16.0F);
        if (j > 240) {
           j = 240;
        }
        return j | k << 16;
	}

	@OnlyIn(Dist.CLIENT)
	public static class Factory implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet spriteSet;
		private final Look look;

		public Factory(SpriteSet spriteSet, Look look) {
			this.spriteSet = spriteSet;
			this.look = look;
		}

		@Override
		public Particle m_6966_(SimpleParticleType pType, ClientLevel pLevel, double pX, double pY,
				double pZ, double pXSpeed, double pYSpeed, double pZSpeed) {
			// Looks with a modern glow use it unless classic particles are enabled.
			if (this.look.modernGlow != null && !ClassicAbilityParticles.isClassic())
				return NovaWaveParticles.beamGlowPixel(pLevel, pX, pY, pZ, this.look.modernGlow);

			ArcaneParticle particle = new ArcaneParticle(pLevel, pX, pY, pZ, pXSpeed, pYSpeed, pZSpeed);
			particle.fullBright = this.look.classicFullBright;
			particle.m_107257_(this.look.classicLifetime);
			particle.m_108335_(this.spriteSet);
			return particle;
		}
	}

	// Classic lifetime and brightness per look, and the glow used outside classic mode (null = always classic).
	@OnlyIn(Dist.CLIENT)
	public enum Look {
		ARCANE_SPARK(5, false, null),
		RAIL(14, true, NovaWaveParticles.RAIL_GLOW),
		ARCANE_BEAM(5, false, NovaWaveParticles.ARCANE_BEAM_GLOW);

		private final int classicLifetime;
		private final boolean classicFullBright;
		private final NovaWaveParticles.BeamGlow modernGlow;

		Look(int classicLifetime, boolean classicFullBright, NovaWaveParticles.BeamGlow modernGlow) {
			this.classicLifetime = classicLifetime;
			this.classicFullBright = classicFullBright;
			this.modernGlow = modernGlow;
		}
	}
}

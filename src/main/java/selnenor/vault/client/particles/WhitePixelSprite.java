package selnenor.vault.client.particles;

import javax.annotation.Nullable;

import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Keeps the sprite set handed over at particle provider registration, so the trail particle code
 * can look up its sprite.
 */
@OnlyIn(Dist.CLIENT)
public final class WhitePixelSprite {

   private static SpriteSet sprites;

   private WhitePixelSprite() {
   }

   /**
    * Stores {@code spriteSet} and returns a provider that creates no particles; only
    * {@link #get()} makes use of what was captured.
    */
   public static ParticleProvider<SimpleParticleType> capture(SpriteSet spriteSet) {
      sprites = spriteSet;
      // The provider creates no particles, so registering it only captures the set.
      return (options, level, x, y, z, xSpeed, ySpeed, zSpeed) -> null;
   }

   /** The captured sprite, or {@code null} before {@link #capture} was called. */
   @Nullable
   public static TextureAtlasSprite get() {
      // Always the first sprite of the set. A later capture replaces the stored set.
      return sprites == null ? null : sprites.m_5819_(0, 1);
   }
}

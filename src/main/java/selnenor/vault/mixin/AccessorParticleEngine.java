/*
 * Mixin accessor for the particle engine's map, which holds one queue of particles for each
 * particle render type.
 */
package selnenor.vault.mixin;

import java.util.Map;
import java.util.Queue;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ParticleEngine.class)
public interface AccessorParticleEngine {
    @Accessor("particles")
    Map<ParticleRenderType, Queue<Particle>> getParticles();
}

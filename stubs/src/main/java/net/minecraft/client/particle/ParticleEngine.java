// Stand-in for Minecraft 1.18.2: net.minecraft.client.particle.ParticleEngine (only what the mod uses).
package net.minecraft.client.particle;

import com.google.common.collect.EvictingQueue;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import javax.annotation.Nullable;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;

public class ParticleEngine {
    protected ClientLevel f_107287_;
    private final Map<ParticleRenderType, Queue<Particle>> particles = Maps.newIdentityHashMap();
    private final Queue<Particle> particlesToAdd = Queues.newArrayDeque();
    private final TextureManager textureManager;
    private final Map<ResourceLocation, ParticleProvider<?>> providers = Maps.newHashMap();
    private final Map<ResourceLocation, MutableSpriteSet> spriteSets = Maps.newHashMap();
    public final TextureAtlas f_107296_ = new TextureAtlas(TextureAtlas.f_118260_);

    /**
     * No providers are registered here, so m_107370_ gives null for every type the mod has not
     * registered; Minecraft's constructor registers providers for its own particle types.
     */
    public ParticleEngine(ClientLevel level, TextureManager textureManager) {
        this.f_107287_ = level;
        this.textureManager = textureManager;
    }

    public <T extends ParticleOptions> void m_107378_(ParticleType<T> type, ParticleProvider<T> provider) {
        this.providers.put(type.getRegistryName(), provider);
    }

    public <T extends ParticleOptions> void m_107381_(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        ResourceLocation id = type.getRegistryName();
        MutableSpriteSet sprites = new MutableSpriteSet();
        // The set gets only the atlas sprite named by the type's own id; in Minecraft it starts
        // empty and resource reload fills it with the textures the particle's description lists.
        sprites.sprites.add(this.f_107296_.m_118316_(id));
        this.spriteSets.put(id, sprites);
        this.providers.put(id, registration.m_107419_(sprites));
    }

    @Nullable
    public Particle m_107370_(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        Particle particle = this.makeParticle(options, x, y, z, xSpeed, ySpeed, zSpeed);
        if (particle != null) {
            this.m_107344_(particle);
            return particle;
        }
        return null;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    private <T extends ParticleOptions> Particle makeParticle(T options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        ParticleProvider<T> provider = (ParticleProvider<T>) this.providers.get(options.m_6012_().getRegistryName());
        return provider == null ? null : provider.m_6966_(options, this.f_107287_, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    public void m_107344_(Particle particle) {
        this.particlesToAdd.add(particle);
    }

    public void m_107388_() {
        this.particles.forEach((type, queue) -> {
            Iterator<Particle> iterator = queue.iterator();
            while (iterator.hasNext()) {
                Particle particle = iterator.next();
                particle.m_5989_();
                if (!particle.m_107276_()) {
                    iterator.remove();
                }
            }
        });
        Particle particle;
        while ((particle = this.particlesToAdd.poll()) != null) {
            this.particles.computeIfAbsent(particle.m_7556_(), type -> EvictingQueue.create(16384)).add(particle);
        }
    }

    public void m_107342_(@Nullable ClientLevel level) {
        this.f_107287_ = level;
        this.particles.clear();
        this.particlesToAdd.clear();
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> m_107419_(SpriteSet sprites);
    }

    static class MutableSpriteSet implements SpriteSet {
        private final List<TextureAtlasSprite> sprites = new ArrayList<>();

        @Override
        public TextureAtlasSprite m_5819_(int age, int lifetime) {
            // Math.max keeps a lifetime of 0 from dividing by zero; Minecraft divides by the
            // lifetime as it is.
            return this.sprites.get(age * (this.sprites.size() - 1) / Math.max(1, lifetime));
        }

        @Override
        public TextureAtlasSprite m_7102_(Random random) {
            return this.sprites.get(random.nextInt(this.sprites.size()));
        }
    }
}

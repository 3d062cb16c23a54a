/*
 * Each client tick, spawns cosmetic particle trails behind moving players that have a trail entry
 * in the client-side trail data. onClientTick filters the tick phase and the level state, then
 * hands each player in the client level to renderTrailForPlayer. That method throttles by the
 * player's tick counter, looks up the trail colour and type, and works out a spawn point just
 * behind the player from their motion. It then emits two jittered particles whose kind and
 * colouring depend on the trail type. The shared RANDOM instance supplies the size and position
 * jitter for every particle.
 */
package selnenor.vault.client.render;

import com.mojang.math.Vector3f;

import selnenor.vault.client.particles.GridGatewayParticle;
import selnenor.vault.init.ModParticles;
import selnenor.vault.item.PlayerParticleTrailItem;
import selnenor.vault.world.data.PlayerParticleTrailData;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge event bus for the client dist only, so the static tick handler is never
 * wired up on a dedicated server.
 */
@Mod.EventBusSubscriber(Dist.CLIENT)
public class PlayerParticleTrailRenderer {
    /**
     * One generator shared across all players and ticks, used only for per-particle size and
     * offset jitter.
     */
    private static final Random RANDOM = new Random();

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Forge fires the client tick event in both START and END phases, so filtering to END
        // keeps the trail to a single pass per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        // Without a client level there are no players to iterate; the m_91104_ check also skips
        // the pass entirely when it holds.
        if (mc.f_91073_ == null || mc.m_91104_()) {
            return;
        }

        // Render trails for all players in the world
        for (Player player : mc.f_91073_.m_6907_()) {
            // Skip local player in first person
            if (player == Minecraft.m_91087_().f_91074_ &&
                    Minecraft.m_91087_().f_91066_.m_92176_().m_90612_()) {
                continue;
            }

            // The level is passed along so the DUST and HEART cases can add particles through it,
            // while the other cases go through the client particle engine.
            renderTrailForPlayer(player, mc.f_91073_);
        }
    }

    /**
     * Combines the every-other-tick gate with two particles per pass, so a moving player with a
     * trail produces about one particle per tick on average.
     */
    private static void renderTrailForPlayer(Player player, Level level) {
        // Only render every 2 ticks
        if (player.f_19797_ % 2 != 0) {
            return;
        }

        // Get trail data
        PlayerParticleTrailData.TrailEntry trail = PlayerParticleTrailData.CLIENT.getTrail(player.m_142081_()).orElse(null);
        // Players with no trail entry, which is the usual case, stop here before any colour or
        // position work.
        if (trail == null) {
            return;
        }

        int colour = trail.getColour();
        PlayerParticleTrailItem.TrailType type = trail.getType();

        // Skip players that are (horizontally) standing still
        Vec3 motion = player.m_20184_();
        // The 0.001 threshold is on the m_165925_ value of the motion, so a player falling or
        // jumping straight up with no horizontal movement also gets no trail.
        if (motion.m_165925_() < 0.001) {
            return;
        }

        // Offset from player position (behind them based on movement)
        Vec3 reverseMotion = motion.m_82541_().m_82490_(-0.3);
        double trailX = player.m_20185_() + reverseMotion.f_82479_;
        // The base point is raised by 30% of the player's m_20206_ value, so particles appear
        // around the lower body rather than at the feet.
        double trailY = player.m_20186_() + (player.m_20206_() * 0.3) + reverseMotion.f_82480_;
        double trailZ = player.m_20189_() + reverseMotion.f_82481_;

        // Unpacks a 0xRRGGBB int into 0–1 floats; for example 0xFF8000 gives r = 1.0, g = 128/255
        // ≈ 0.502 and b = 0.0.
        float r = ((colour >> 16) & 0xFF) / 255.0f;
        float g = ((colour >> 8) & 0xFF) / 255.0f;
        float b = (colour & 0xFF) / 255.0f;

        // Spawn particles based on type
        for (int i = 0; i < 2; i++) {
            float size = 0.3f + RANDOM.nextFloat() * 0.4f; // Random size 0.3-0.7
            // Each axis gets an independent jitter in [-0.3, 0.3), so the two particles of a pass
            // land in a 0.6-block cube around the trail point.
            double offsetX = (RANDOM.nextDouble() - 0.5) * 0.6;
            double offsetY = (RANDOM.nextDouble() - 0.5) * 0.6;
            double offsetZ = (RANDOM.nextDouble() - 0.5) * 0.6;

            switch (type) {
                case DUST -> {
                    // Dust takes its colour and scale directly from its options, so no post-spawn
                    // adjustment is needed, and it drifts upward at 0.02 per tick.
                    DustParticleOptions dustOptions = new DustParticleOptions(new Vector3f(r, g, b), size);
                    level.m_7106_(dustOptions,
                        trailX + offsetX, trailY + offsetY, trailZ + offsetZ,
                        0, 0.02, 0);
                }
                case SCRAPE -> {
                    Particle particle = Minecraft.m_91087_().f_91061_.m_107370_(
                        ParticleTypes.f_175831_,
                        trailX + offsetX, trailY + offsetY, trailZ + offsetZ,
                        0, 0.01, 0);
                    // The null check matters because the particle engine call may return no
                    // particle, and recolouring or scaling one would then fail.
                    if (particle != null) {
                        particle.m_107253_(r, g, b);
                        particle.m_6569_(size);
                    }
                }
                case GRID_GATEWAY -> {
                    Particle particle = Minecraft.m_91087_().f_91061_.m_107370_(
                        (ParticleOptions) ModParticles.GRID_GATEWAY.get(),
                        trailX + offsetX, trailY + offsetY, trailZ + offsetZ,
                        0, 0.02, 0);
                    // The pattern match also covers a null result, and this type receives the
                    // packed int colour instead of the three float channels.
                    if (particle instanceof GridGatewayParticle gridParticle) {
                        gridParticle.setColor(colour);
                    }
                }
                case HEART -> {
                    // Unlike the other cases, the three trailing arguments here carry the r, g, b
                    // channels rather than a 0, y, 0 motion vector.
                    level.m_7106_((ParticleOptions) ModParticles.HEART.get(),
                        trailX + offsetX, trailY + offsetY, trailZ + offsetZ,
                        r, g, b);
                }
                case FLAME -> {
                    Particle particle = Minecraft.m_91087_().f_91061_.m_107370_(
                        ParticleTypes.f_123744_,
                        trailX + offsetX, trailY + offsetY, trailZ + offsetZ,
                        0, 0.02, 0);
                    if (particle != null) {
                        particle.m_107253_(r, g, b);
                        // Halving the random size gives flame particles a scale factor between
                        // 0.15 and 0.35.
                        particle.m_6569_(size * 0.5f);
                    }
                }
                case SOUL -> {
                    Particle particle = Minecraft.m_91087_().f_91061_.m_107370_(
                        ParticleTypes.f_123745_,
                        trailX + offsetX, trailY + offsetY, trailZ + offsetZ,
                        0, 0.03, 0);
                    if (particle != null) {
                        particle.m_107253_(r, g, b);
                        // Scaling by 0.6 gives soul particles a factor between 0.18 and 0.42, and
                        // they rise faster than the others at 0.03.
                        particle.m_6569_(size * 0.6f);
                    }
                }
                // Any trail type without a case here spawns nothing, so the data can hold a type
                // that has no visual effect.
                default -> {
                }
            }
        }
    }
}

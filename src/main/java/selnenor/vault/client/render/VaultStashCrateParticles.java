/*
 * Drives a ring of trail particles circling above each stash crate that shows a trail. On each
 * call for a crate, tick looks up the crate's trail and its emitter. It drops the emitter if there
 * is no usable trail or the level is not a client level. It also stays silent when particles are
 * disabled or the camera is more than 32 blocks away. Otherwise it advances the crate's ring angle
 * by a fixed step and asks the trail emission to fill the arc between the old and new points,
 * limited by the per-player particle cap.
 */
package selnenor.vault.client.render;

import selnenor.vault.block.entity.VaultStashTileEntity;
import selnenor.vault.client.particles.TrailEmission;
import selnenor.vault.client.particles.TrailPixelParticle;
import selnenor.vault.config.customisation.TrailsConfig;
import selnenor.vault.init.ModConfigs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class VaultStashCrateParticles {

    /**
     * 32 blocks, squared to 1024 so it can be compared with a squared distance.
     */
    private static final double MAX_DISTANCE_SQUARED = 32.0D * 32.0D;
    private static final double CIRCLE_RADIUS = 0.42D;
    /**
     * At 0.11 radians per tick, one full loop takes about 57 ticks.
     */
    private static final double CIRCLE_STEP_RADIANS = 0.11D;
    private static final double BLOCK_CENTER = 0.5D;
    private static final int OWNER_COLOUR = 0xFFFFFF;

    // Emitters are keyed by crate; each crate keeps its own ring state.
    private static final Map<VaultStashTileEntity, Emitter> EMITTERS = new WeakHashMap<>();
    private static final Random RANDOM = new Random();

    private VaultStashCrateParticles() {
    }

    /**
     * Feeds one crate's ring of trail pixels. A missing or unknown trail, or a non-client
     * level, removes the crate's emitter instead.
     */
    public static void tick(Level level, BlockPos pos, VaultStashTileEntity crate) {
        Minecraft mc = Minecraft.m_91087_();
        String trailId = crate.getShownTrail();
        // An empty trail id, unloaded trail config or unknown id all give null.
        TrailsConfig.Trail trail = !trailId.isEmpty() && ModConfigs.TRAILS != null
                ? ModConfigs.TRAILS.getTrail(trailId) : null;

        if (trail == null || !(level instanceof ClientLevel clientLevel)) {
            EMITTERS.remove(crate);
            return;
        }

        // Zero or less means the particle setting allows no trail particles.
        float share = PlayerTrailRenderer.countShare(mc.f_91066_.f_92073_);
        double centerX = pos.m_123341_() + BLOCK_CENTER;
        double centerZ = pos.m_123343_() + BLOCK_CENTER;

        // Skip emitting when particles are off or the crate is too far from the camera.
        if (share <= 0.0F || mc.f_91063_.m_109153_().m_90583_()
                .m_82531_(centerX, pos.m_123342_(), centerZ) > MAX_DISTANCE_SQUARED) {
            return;
        }

        Emitter emitter = EMITTERS.computeIfAbsent(crate, key -> new Emitter());
        // A changed trail id restarts the emission so state from the old trail is not carried
        // over.
        if (!trailId.equals(emitter.emission.trailId())) {
            emitter.emission.reset(trailId);
        }

        // Dead particles are pruned before counting, so room reflects only live ones. For example,
        // a cap of 40 with 35 alive leaves room for 5.
        emitter.alive.removeIf(particle -> !particle.m_107276_());
        int room = ModConfigs.TRAILS.getPerPlayerCap() - emitter.alive.size();
        if (room <= 0) {
            return;
        }

        double prevX = centerX + Mth.m_14089_((float) emitter.angle) * CIRCLE_RADIUS;
        double prevZ = centerZ + Mth.m_14031_((float) emitter.angle) * CIRCLE_RADIUS;
        // The angle wraps at 2π so it stays small. The arc from the previous point to the current
        // one is the segment handed to the emission.
        emitter.angle = (emitter.angle + CIRCLE_STEP_RADIANS) % (Math.PI * 2.0D);
        double currentX = centerX + Mth.m_14089_((float) emitter.angle) * CIRCLE_RADIUS;
        double currentZ = centerZ + Mth.m_14031_((float) emitter.angle) * CIRCLE_RADIUS;

        // Pixels are placed one block above the crate's base, in white. Each created particle is
        // added to the particle engine and tracked in alive so it counts against the cap.
        emitter.emission.advance(trail, ModConfigs.TRAILS.getStepLength(),
                prevX, prevZ, currentX, currentZ, pos.m_123342_() + 1.0D, OWNER_COLOUR,
                share, room, RANDOM, pixel -> {
                    TrailPixelParticle particle = new TrailPixelParticle(clientLevel, pixel);
                    mc.f_91061_.m_107344_(particle);
                    emitter.alive.add(particle);
                });
    }

    /**
     * Per-crate state: the emission progress, the particles still counted against the cap, and the
     * ring angle in radians.
     */
    private static final class Emitter {
        private final TrailEmission emission = new TrailEmission();
        private final List<TrailPixelParticle> alive = new ArrayList<>();
        private double angle;
    }
}

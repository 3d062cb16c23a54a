package selnenor.vault.client.render;

import selnenor.vault.client.particles.TrailEmission;
import selnenor.vault.client.particles.TrailPixelParticle;
import selnenor.vault.config.customisation.TrailsConfig;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.world.data.PlayerParticleTrailData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Spawns trail pixel particles behind players wearing a particle trail, once per client tick.
 *
 * <p>Per-player emission is delegated to {@link TrailEmission}.
 */
@Mod.EventBusSubscriber(Dist.CLIENT)
public final class PlayerTrailRenderer {

    /** Squared-distance cull, measured from the camera to the tracked player. */
    private static final double MAX_DISTANCE_SQR = 32.0 * 32.0;

    /** Beyond this single-tick jump on either axis a player is treated as teleported, not walking, and nothing is
     *  emitted for that tick. */
    private static final double TELEPORT_DISTANCE = 1.5;

    /** How much of the particle budget survives the {@link ParticleStatus#DECREASED} setting. */
    private static final float DECREASED_PARTICLES_SHARE = 0.50F;

    /**
     * Only touched from the client tick, so a plain HashMap is used. Cleared whenever there is no
     * level, no local player or no trails config.
     */
    private static final Map<UUID, Walker> WALKERS = new HashMap<>();

    /** Randomness for the emitted pixels; purely visual. */
    private static final Random RANDOM = new Random();

    private PlayerTrailRenderer() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase emits, so there is one emission per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || mc.f_91074_ == null || ModConfigs.TRAILS == null) {
            WALKERS.clear();
            return;
        }

        // Nothing is emitted while the game is paused.
        if (mc.m_91104_()) {
            // Returning here also skips the last-position update and the pruning, so walker state
            // stays frozen while paused.
            return;
        }

        // Even with a share of 0, tickPlayer still runs so that last positions keep up.
        float share = countShare(mc.f_91066_.f_92073_);
        Set<UUID> present = new HashSet<>();

        for (Player player : level.m_6907_()) {
            present.add(player.m_142081_());
            tickPlayer(mc, level, player, share);
        }

        // A player who left the level sheds their walker state with them.
        WALKERS.keySet().retainAll(present);
    }

    /**
     * Share of the trail particle budget kept under the given particle setting.
     */
    public static float countShare(ParticleStatus setting) {
        // There is no default branch, so every ParticleStatus constant must be listed here.
        return switch (setting) {
            case ALL -> 1.0F;
            case DECREASED -> DECREASED_PARTICLES_SHARE;
            case MINIMAL -> 0.0F;
        };
    }

    private static void tickPlayer(Minecraft mc, ClientLevel level, Player player, float share) {
        Optional<PlayerParticleTrailData.TrailEntry> entry = PlayerParticleTrailData.CLIENT.getTrail(player.m_142081_());
        TrailsConfig.Trail trail = entry.map(e -> ModConfigs.TRAILS.getTrail(e.getTrailId())).orElse(null);
        // Dropping the walker means the player's next qualifying tick only records a position and
        // emits nothing.
        if (trail == null || player.m_5833_() || player.m_20145_()) {
            WALKERS.remove(player.m_142081_());
            return;
        }

        Walker walker = WALKERS.computeIfAbsent(player.m_142081_(), id -> new Walker());

        // Reset the emission state as soon as the player wears a different trail.
        String trailId = entry.get().getTrailId();
        // The entry's id is the receiver, so a null id held by the emission just triggers a reset.
        if (!trailId.equals(walker.emission.trailId())) {
            walker.emission.reset(trailId);
        }

        double cx = player.m_20185_();
        double cz = player.m_20189_();
        double fx = walker.lastX;
        double fz = walker.lastZ;
        boolean hadPrev = walker.hasLast;
        // The baseline moves before any early return below, so each segment spans exactly one
        // tick, even after a teleport or a cull.
        walker.lastX = cx;
        walker.lastZ = cz;
        walker.hasLast = true;

        // Dead pixels are pruned before headroom is computed; otherwise they would keep using up
        // the cap.
        walker.alive.removeIf(p -> !p.m_107276_());

        // The check is per axis, not Euclidean. A 2-block jump in x skips the tick, but a diagonal
        // step of 1.4 on both axes (about 1.98) does not.
        boolean teleported = hadPrev
                && (Math.abs(cx - fx) > TELEPORT_DISTANCE || Math.abs(cz - fz) > TELEPORT_DISTANCE);
        if (!hadPrev || teleported) {
            return;
        }

        // The local player's own trail is skipped in first person.
        boolean ownFirstPerson = player == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_();
        if (ownFirstPerson || share <= 0.0F || player.m_20238_(mc.f_91063_.m_109153_().m_90583_()) > MAX_DISTANCE_SQR) {
            return;
        }

        // For example, a cap of 40 with 35 alive lets this tick emit at most 5 pixels.
        int headroom = ModConfigs.TRAILS.getPerPlayerCap() - walker.alive.size();
        if (headroom <= 0) {
            return;
        }

        walker.emission.advance(trail, ModConfigs.TRAILS.getStepLength(), fx, fz, cx, cz, player.m_20186_(),
                entry.get().getColour(), share, headroom, RANDOM,
                pixel -> {
                    TrailPixelParticle p = new TrailPixelParticle(level, pixel);
                    mc.f_91061_.m_107344_(p);
                    // Tracked here so the new pixel counts against the cap until it dies.
                    walker.alive.add(p);
                }
        );
    }

    /**
     * Per-player state: the trail emission, the pixels we spawned that are still alive, and the last position.
     */
    private static final class Walker {
        private final TrailEmission emission = new TrailEmission();
        private final List<TrailPixelParticle> alive = new ArrayList<>();
        private double lastX, lastZ;
        private boolean hasLast;
    }
}

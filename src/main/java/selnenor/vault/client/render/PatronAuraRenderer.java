package selnenor.vault.client.render;

import selnenor.vault.client.data.ClientPatronAuras;
import selnenor.vault.client.particles.EffectCloudFloorLayerParticle;
import selnenor.vault.client.particles.FloorPlacement;
import selnenor.vault.client.particles.PatronAuraPattern;
import selnenor.vault.client.particles.TrailPixel;
import selnenor.vault.client.particles.TrailPixelParticle;
import selnenor.vault.client.particles.VaultParticleDensity;
import selnenor.vault.config.customisation.PatronAurasConfig;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModOptions;
import selnenor.vault.www.patreon.PatreonTier;

import java.util.EnumMap;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tends patron auras around every visible patron player: spawns their motes and hands their patterns to
 * {@link EffectCloudFloorLayerParticle}, which layers them into the shared floor-hugging cloud.
 */
@Mod.EventBusSubscriber(Dist.CLIENT)
public final class PatronAuraRenderer {

    /** Players farther than 32 blocks from the camera show no aura. */
    private static final double MAX_DISTANCE_SQR = 32.0 * 32.0;

    private static final float TICKS_PER_SECOND = 20f;
    /** Motes spawn within this share of the aura radius. */
    private static final float MOTE_RADIUS_SHARE = 0.9f;
    private static final Random RANDOM = new Random();

    private static final Map<PatreonTier, PatronAuraPattern> PATTERNS = new EnumMap<>(PatreonTier.class);

    private PatronAuraRenderer() {}

    /** The tick-animated pattern for {@code tier}'s aura, or {@code null} when no aura is configured for it. */
    @Nullable
    public static PatronAuraPattern patternFor(@Nullable PatreonTier tier) {
        // With the config not loaded, or no aura for the tier, no pattern is made.
        PatronAurasConfig.Aura aura = ModConfigs.PATRON_AURAS == null ? null : ModConfigs.PATRON_AURAS.getAura(tier);
        if (aura == null) {
            return null;
        }
        PatronAuraPattern pattern = PATTERNS.get(tier);
        // Compared by identity, so a reloaded config object rebuilds the pattern even if its
        // contents are equal.
        if (pattern == null || pattern.aura() != aura) {
            // Seeded per tier; rebuilt whenever the configured aura changes.
            pattern = new PatronAuraPattern(aura, (long) tier.ordinal() + 1);
            PATTERNS.put(tier, pattern);
        }
        return pattern;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, at the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Paused games neither spawn motes nor keep or drop cloud layers.
        if (level == null || mc.f_91074_ == null || mc.m_91104_()) {
            return;
        }

        boolean enabled = ModOptions.PATRON_AURAS.getValue();
        float moteShare = PlayerTrailRenderer.countShare(mc.f_91066_.f_92073_);
        for (Player player : level.m_6907_()) {
            PatronAuraPattern pattern = enabled && isVisible(mc, player)
                    ? patternFor(ClientPatronAuras.get(player.m_142081_()))
                    : null;
            // Disabled, hidden or aura-less players have their cloud layer dropped, so no stale
            // layer outlives them.
            if (pattern == null) {
                EffectCloudFloorLayerParticle.dropPatronAura(player);
                continue;
            }
            EffectCloudFloorLayerParticle.keepForPatronAura(level, player, pattern);
            spawnMotes(mc, level, player, pattern.aura(), moteShare);
        }
    }

    private static boolean isVisible(Minecraft mc, Player player) {
        return !player.m_5833_()
                && !player.m_20145_()
                && !VaultParticleDensity.isLocalCameraInFirstPerson(player)
                && player.m_20238_(mc.f_91063_.m_109153_().m_90583_()) <= MAX_DISTANCE_SQR;
    }

    /** Spawns motes at each detail's configured rate, scaled by the particle setting share. */
    private static void spawnMotes(Minecraft mc, ClientLevel level, Player player, PatronAurasConfig.Aura aura, float share) {
        // A zero share from the particle setting spawns nothing.
        if (share <= 0f) {
            return;
        }
        // Motes spawn on the floor below the player.
        double floorY = FloorPlacement.floorBelow(level, player.m_20182_());
        for (PatronAurasConfig.Detail detail : aura.getDetails()) {
            if (detail.getMote() == null) {
                continue;
            }
            // This is the expected count per tick. For example, rate 30 at share 0.5 gives 0.75:
            // no whole mote plus a 75% chance of one.
            float expected = detail.getRate() * share / TICKS_PER_SECOND;
            // The fractional part of the expected count is the chance of one extra mote.
            int count = Mth.m_14143_(expected) + (RANDOM.nextFloat() < (expected - Mth.m_14143_(expected)) ? 1 : 0);
            for (int i = 0; i < count; i++) {
                // A random angle in the range 0 to 2π radians.
                float angle = RANDOM.nextFloat() * 6.2831855F;
                // The square root spreads motes evenly over the disc's area instead of bunching
                // them at the centre. They reach at most 0.9 of the aura radius.
                float radius = Mth.m_14116_(RANDOM.nextFloat()) * aura.getRadius() * MOTE_RADIUS_SHARE;
                TrailPixel mote = TrailPixel.spawn(
                        detail.getMote(),
                        player.m_20185_() + Mth.m_14089_(angle) * radius,
                        floorY,
                        player.m_20189_() + Mth.m_14031_(angle) * radius,
                        0,
                        0,
                        0,
                        0,
                        aura.motePalette(detail),
                        RANDOM);
                mc.f_91061_.m_107344_(new TrailPixelParticle(level, mote, player));
            }
        }
    }
}

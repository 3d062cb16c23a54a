/*
 * Emits client-side dust particles for a boss's traits each time renderTraits is called from
 * drawing. A weak map records the last tick handled per boss, so repeated draws within one tick do
 * nothing. Each supported trait then runs its own helper, which fires only on ticks divisible by
 * its interval, so particles appear only if the boss is drawn on exactly such a tick. Traits of
 * any other type are ignored.
 */
package selnenor.vault.entity.renderer;

import com.mojang.math.Vector3f;

import selnenor.vault.entity.boss.VaultBossEntity;
import selnenor.vault.entity.boss.trait.ITrait;
import selnenor.vault.entity.boss.trait.RuneReviveTrait;
import selnenor.vault.entity.boss.trait.RuneShieldTrait;
import selnenor.vault.entity.boss.trait.RuneWaveBlastTrait;

import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.world.BossEvent;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Shows a boss's traits on the client while it is drawn: motes in the shield's colour circle the
 * boss at the shield radius, revive charges show as gold sparks rising at its feet, and a wave
 * blast shows as a faint purple ring at its base. The renderer may draw a boss several times a
 * tick, so each boss gets its motes at most once per game tick.
 */
@OnlyIn(Dist.CLIENT)
public final class VaultBossTraitRenderer {
    /**
     * Weak keys keep this map from holding a boss in memory after the rest of the game has dropped
     * it.
     */
    private static final Map<VaultBossEntity, Integer> LAST_TICK = new WeakHashMap<>();
    private static final Random RANDOM = new Random();
    private static final Vector3f REVIVE_RGB = new Vector3f(1.0F, 0.84F, 0.2F);
    private static final Vector3f WAVE_RGB = new Vector3f(0.6F, 0.3F, 1.0F);

    private VaultBossTraitRenderer() {
    }

    public static void renderTraits(VaultBossEntity entity) {
        Level level = entity.f_19853_;
        // Returns with nothing recorded unless the level exists, f_46443_ is true and the boss has
        // at least one trait.
        if (level == null || !level.f_46443_ || entity.getTraits().isEmpty()) {
            return;
        }
        Integer last = LAST_TICK.get(entity);
        // Integer compared with int unboxes here. A boss drawn three times in tick 40 therefore
        // passes once and returns early on the next two calls.
        if (last != null && last == entity.f_19797_) {
            return;
        }
        // The tick is stored before the traits run, so it counts as handled even if every helper
        // skips this tick.
        LAST_TICK.put(entity, entity.f_19797_);

        // If a boss holds two traits of the same type, the matching helper runs once for each.
        for (ITrait trait : entity.getTraits()) {
            if (trait instanceof RuneShieldTrait shield) {
                shieldMotes(level, entity, shield);
            } else if (trait instanceof RuneReviveTrait revive) {
                reviveSparks(level, entity, revive);
            } else if (trait instanceof RuneWaveBlastTrait) {
                waveRing(level, entity);
            }
        }
    }

    private static void shieldMotes(Level level, VaultBossEntity entity, RuneShieldTrait shield) {
        if (entity.f_19797_ % 4 != 0) {
            return;
        }
        // A particle radius of zero or less falls back to m_20205_.
        float radius = shield.getParticleRadius() > 0.0F ? shield.getParticleRadius() : entity.m_20205_();
        // The angle grows by 0.15 rad per tick, so each emission four ticks apart turns the motes
        // by 0.6 rad. At tick 40 the three motes sit at 6.0, about 8.09 and about 10.19 rad, 120
        // degrees apart.
        double angle = entity.f_19797_ * 0.15D;
        DustParticleOptions dust = new DustParticleOptions(colorOf(shield.getColor()), 1.2F);
        for (int i = 0; i < 3; i++) {
            double a = angle + i * (Math.PI * 2.0D / 3.0D);
            level.m_7106_(dust, entity.m_20185_() + Math.cos(a) * radius, entity.m_20186_() + entity.m_20206_() * 0.5D,
                    entity.m_20189_() + Math.sin(a) * radius, 0.0D, 0.0D, 0.0D);
        }
    }

    private static void reviveSparks(Level level, VaultBossEntity entity, RuneReviveTrait revive) {
        if (revive.getReviveCount() <= 0 || entity.f_19797_ % 10 != 0) {
            return;
        }
        DustParticleOptions dust = new DustParticleOptions(REVIVE_RGB, 1.0F);
        // Capped at five sparks: a count of 8 gives 5 sparks and a count of 2 gives 2. Each spark
        // gets a random x/z offset within half of m_20205_ either side and drifts upward at 0.05.
        for (int i = 0; i < Math.min(revive.getReviveCount(), 5); i++) {
            level.m_7106_(dust, entity.m_20185_() + (RANDOM.nextDouble() - 0.5D) * entity.m_20205_(), entity.m_20186_() + 0.1D,
                    entity.m_20189_() + (RANDOM.nextDouble() - 0.5D) * entity.m_20205_(), 0.0D, 0.05D, 0.0D);
        }
    }

    private static void waveRing(Level level, VaultBossEntity entity) {
        if (entity.f_19797_ % 20 != 0) {
            return;
        }
        DustParticleOptions dust = new DustParticleOptions(WAVE_RGB, 0.8F);
        // With m_20205_ at 2.0 the ring radius is 2.0 × 0.75 + 0.5 = 2.0. The twelve points are 30
        // degrees apart at fixed angles, so the ring does not turn.
        double radius = entity.m_20205_() * 0.75D + 0.5D;
        for (int i = 0; i < 12; i++) {
            double a = i * Math.PI * 2.0D / 12.0D;
            level.m_7106_(dust, entity.m_20185_() + Math.cos(a) * radius, entity.m_20186_() + 0.05D,
                    entity.m_20189_() + Math.sin(a) * radius, 0.0D, 0.0D, 0.0D);
        }
    }

    private static Vector3f colorOf(BossEvent.BossBarColor color) {
        // A null colour gives white motes instead of reaching the switch.
        if (color == null) {
            return new Vector3f(1.0F, 1.0F, 1.0F);
        }
        // A switch expression over an enum must be exhaustive, so each BossBarColor constant needs
        // its own case here.
        return switch (color) {
            case PINK -> new Vector3f(1.0F, 0.45F, 0.8F);
            case BLUE -> new Vector3f(0.25F, 0.55F, 1.0F);
            case RED -> new Vector3f(1.0F, 0.2F, 0.2F);
            case GREEN -> new Vector3f(0.3F, 1.0F, 0.3F);
            case YELLOW -> new Vector3f(1.0F, 0.95F, 0.3F);
            case PURPLE -> new Vector3f(0.65F, 0.3F, 1.0F);
            case WHITE -> new Vector3f(1.0F, 1.0F, 1.0F);
        };
    }
}

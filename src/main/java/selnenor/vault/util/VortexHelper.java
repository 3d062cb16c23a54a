/*
 * Runs short-lived pull fields on the server that draw nearby living entities toward a point,
 * stored per level in the static ACTIVE map. The spawn overloads hand a new entry to
 * ServerScheduler, which appends it to its level's list and sends a particle message to viewers of
 * the source. Each START world tick then sums every valid entry's pull per target, applies it to
 * velocity once with damping and a horizontal speed cap, counts each entry down, and drops entries
 * marked invalid.
 */
package selnenor.vault.util;

import selnenor.vault.entity.IPlayerAttackIgnore;
import selnenor.vault.entity.entity.PetEntity;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.LuckyHitVortexParticleMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE, modid = "the_vault")
public final class VortexHelper {
    /**
     * Keyed by level; a list is created on the first spawn in a level and kept afterwards even
     * when emptied.
     */
    private static final Map<ResourceKey<Level>, List<VortexEntry>> ACTIVE = new HashMap<ResourceKey<Level>, List<VortexEntry>>();
    private static final double CENTER_FALLOFF_DISTANCE = 0.75;
    private static final double DAMPING = 0.85;
    private static final double MAX_HORIZONTAL_SPEED = 0.6;
    private static final double IMPULSE_EPSILON_SQR = 1.0E-4;

    public static void spawn(ServerLevel level, Vec3 center, float radius, int durationTicks, @Nullable LivingEntity source) {
        VortexHelper.spawn(level, center, radius, durationTicks, source, 1.0f);
    }

    /**
     * A negative strengthMultiplier is raised to 0 when stored, giving an entry that pulls nothing
     * but still sends particles.
     */
    public static void spawn(ServerLevel level, Vec3 center, float radius, int durationTicks, @Nullable LivingEntity source, float strengthMultiplier) {
        VortexHelper.spawn(level, center, radius, durationTicks, source, strengthMultiplier, false);
    }

    /**
     * Before adding, invalidates earlier entries from the same source that were also made through
     * this method; entries from the other overloads are left alone.
     */
    public static void spawnReplacingOwn(ServerLevel level, Vec3 center, float radius, int durationTicks, LivingEntity source) {
        VortexHelper.spawn(level, center, radius, durationTicks, source, 1.0f, true);
    }

    private static void spawn(ServerLevel level, Vec3 center, float radius, int durationTicks, @Nullable LivingEntity source, float strengthMultiplier, boolean replacesOwnPrevious) {
        ServerScheduler.INSTANCE.schedule(1, () -> {
            List<VortexEntry> entries = ACTIVE.computeIfAbsent(level.m_46472_(), key -> new ArrayList());
            if (replacesOwnPrevious) {
                // Sources are compared by identity, so only the same entity object counts as a
                // previous owner.
                entries.stream().filter(entry -> entry.replacesOwnPrevious && entry.source == source).forEach(entry -> {
                    entry.valid = false;
                });
            }
            entries.add(new VortexEntry(center, radius, durationTicks, source, Math.max(0.0f, strengthMultiplier), replacesOwnPrevious));
            if (source != null) {
                ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> source),
                        new LuckyHitVortexParticleMessage(center, radius));
            }
        });
    }

    @SubscribeEvent
    public static void onWorldTick(TickEvent.WorldTickEvent event) {
        // Handles only the START phase of worlds where m_5776_ is false, so each entry is
        // processed once per tick.
        if (event.phase != TickEvent.Phase.START || event.world.m_5776_()) {
            return;
        }
        List<VortexEntry> list = ACTIVE.get(event.world.m_46472_());
        if (list == null) {
            return;
        }
        // Pulls are summed per target across all vortices and applied after the loop, so
        // overlapping vortices add together instead of overwriting each other.
        Map<LivingEntity, Vec3> pulls = new HashMap<LivingEntity, Vec3>();
        for (VortexEntry vortexEntry : list) {
            if (!vortexEntry.valid) {
                continue;
            }
            ArrayList<LivingEntity> targets = new ArrayList<LivingEntity>();
            EntityHelper.getEntitiesInRange(event.world, vortexEntry.center, vortexEntry.radius,
                    entity -> EntityHelper.VAULT_TARGET_SELECTOR.test((Entity) entity)
                            && entity instanceof LivingEntity && vortexEntry.canAffect(entity),
                    targets);
            for (LivingEntity target : targets) {
                Vec3 offset = vortexEntry.center.m_82546_(target.m_20182_());
                double dist = offset.m_82553_();
                // A target exactly at the center is skipped, which also keeps the later division
                // by dist from dividing by zero.
                if (dist <= 0.0) {
                    continue;
                }
                // With radius 3 and multiplier 1: at dist 1.5, normalizedDistance is 0.5,
                // centerFalloff is 1 and strength is 0.18 * 0.5 + 0.05 = 0.14; at dist 0.375
                // centerFalloff drops to 0.5, halving the pull near the center.
                double normalizedDistance = Math.min(1.0, dist / vortexEntry.radius);
                double centerFalloff = Math.min(1.0, dist / CENTER_FALLOFF_DISTANCE);
                final double strength = Math.min(0.25, 0.18 * (1.0 - normalizedDistance) + 0.05)
                        * centerFalloff * vortexEntry.strengthMultiplier;
                // A target whose Attributes.f_22278_ value is 1 or more gets a multiplier of 0 and
                // is not pulled.
                double knockbackMultiplier = Math.max(0.0, 1.0 - target.m_21133_(Attributes.f_22278_));
                Vec3 pull = offset.m_82490_(strength * knockbackMultiplier / dist);
                pull = new Vec3(pull.f_82479_, pull.f_82480_ * 0.05, pull.f_82481_);
                pulls.merge(target, pull, Vec3::m_82549_);
            }
            // ticks counts down, so a 20-tick vortex sends particles at 20, 15, 10 and 5.
            if (vortexEntry.ticks % 5 == 0) {
                ModNetwork.CHANNEL.send(
                        PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(vortexEntry.center.f_82479_,
                                vortexEntry.center.f_82480_, vortexEntry.center.f_82481_, 64.0, event.world.m_46472_())),
                        new LuckyHitVortexParticleMessage(vortexEntry.center, vortexEntry.radius));
            }
            // Counting down after the pull means a duration of 1 or less still acts for exactly
            // one tick.
            vortexEntry.decrement();
        }
        pulls.forEach((target, pull) -> {
            if (pull.m_82556_() <= IMPULSE_EPSILON_SQR) {
                return;
            }
            Vec3 current = target.m_20184_();
            // Existing velocity is scaled by DAMPING before the pull is added, so motion from
            // earlier ticks fades by 15% each tick.
            Vec3 next = current.m_82490_(DAMPING).m_82549_(pull);
            // Only x and z are rescaled: an m_165925_ of 1.0 gives scale 0.6, while y keeps its
            // value.
            if (next.m_165925_() > MAX_HORIZONTAL_SPEED * MAX_HORIZONTAL_SPEED) {
                double scale = MAX_HORIZONTAL_SPEED / Math.sqrt(next.m_165925_());
                next = new Vec3(next.f_82479_ * scale, next.f_82480_, next.f_82481_ * scale);
            }
            // Velocity is written and f_19812_ set only when the change exceeds the epsilon,
            // skipping negligible updates.
            if (next.m_82546_(current).m_82556_() > IMPULSE_EPSILON_SQR) {
                target.m_20256_(next);
                target.f_19812_ = true;
            }
        });
        // Removing after iteration keeps the loop above from modifying the list it walks; entries
        // invalidated by a replacing spawn are dropped here too.
        list.removeIf(e -> !e.valid);
    }

    private static class VortexEntry {
        private final Vec3 center;
        private final float radius;
        @Nullable
        private final LivingEntity source;
        private final float strengthMultiplier;
        private final boolean replacesOwnPrevious;
        private int ticks;
        private boolean valid = true;

        private VortexEntry(Vec3 center, float radius, int ticks, @Nullable LivingEntity source, float strengthMultiplier, boolean replacesOwnPrevious) {
            this.center = center;
            this.radius = radius;
            this.ticks = ticks;
            this.source = source;
            this.strengthMultiplier = strengthMultiplier;
            this.replacesOwnPrevious = replacesOwnPrevious;
        }

        private void decrement() {
            --this.ticks;
            if (this.ticks <= 0) {
                this.valid = false;
            }
        }

        /**
         * Never affects its own source or any PetEntity; a Player source also filters targets
         * through IPlayerAttackIgnore, while a null source allows every other target.
         */
        private boolean canAffect(LivingEntity target) {
            if (target == this.source || target instanceof PetEntity) {
                return false;
            }
            return !(this.source instanceof Player player) || !IPlayerAttackIgnore.isIgnoredByPlayerAttack(player, target);
        }
    }

    private VortexHelper() {
    }
}

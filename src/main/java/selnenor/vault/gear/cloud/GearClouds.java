package selnenor.vault.gear.cloud;

import selnenor.vault.entity.entity.EffectCloudEntity;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.gear.etching.EtchingGearAttributes;
import selnenor.vault.gear.etching.EtchingHelper;
import selnenor.vault.snapshot.AttributeSnapshot;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.util.Entropy;
import selnenor.vault.util.calc.AreaOfEffectHelper;
import selnenor.vault.util.calc.EffectDurationHelper;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = "the_vault",
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class GearClouds {
    /** Each owner's latest proc cloud id per kind; a new proc replaces it. */
    private static final Map<UUID, Map<GearCloudKind, UUID>> LIVE_CLOUD_IDS_BY_OWNER = new ConcurrentHashMap<>();
    /** Radius of trail clouds. */
    private static final float TRAIL_CLOUD_RADIUS = 0.75F;
    /** Horizontal reach of the cloud search around an entity. */
    private static final double CLOUD_SEARCH_HORIZONTAL_REACH = 16.0;
    /** Vertical reach of the cloud search around an entity. */
    private static final double CLOUD_SEARCH_VERTICAL_REACH = 2.0;

    private GearClouds() {
    }

    /** Rolls every kind's on-hit chance; {@code hitDamageBeforeMultipliers} feeds the poison cloud's tick damage. */
    public static void rollOnHit(LivingEntity attacker, LivingEntity target, float hitDamageBeforeMultipliers) {
        roll(attacker, GearCloudTrigger.ON_HIT, target.m_20182_(), hitDamageBeforeMultipliers);
    }

    /** Rolls every kind's when-hit chance; {@code hitDamage} feeds the poison cloud's tick damage. */
    public static void rollWhenHit(LivingEntity target, float hitDamage) {
        roll(target, GearCloudTrigger.WHEN_HIT, target.m_20182_(), hitDamage);
    }

    /** A small trail cloud of {@code kind} without hit damage. */
    public static void spawnTrail(ServerPlayer owner, GearCloudKind kind, Vec3 pos, int durationTicks) {
        // The radius and duration are used as given, without the owner adjustments applied to
        // procs.
        spawnStandalone(owner, kind, pos, TRAIL_CLOUD_RADIUS, durationTicks, 0.0F);
    }

    /** A proc-sized cloud of {@code kind} at the owner's position with owner-adjusted scale. */
    public static void spawnAround(ServerPlayer owner, GearCloudKind kind, int durationTicks, float hitDamage) {
        float radius = AreaOfEffectHelper.adjustAreaOfEffect(owner, null, kind.getRadius());
        spawnStandalone(owner, kind, owner.m_20182_(), radius,
                EffectDurationHelper.adjustEffectDurationFloor(owner, durationTicks), hitDamage);
    }

    /**
     * These clouds are not recorded in LIVE_CLOUD_IDS_BY_OWNER.
     */
    private static void spawnStandalone(ServerPlayer owner, GearCloudKind kind, Vec3 pos, float radius, int durationTicks, float hitDamage) {
        // both hit damage values get the same magnitude
        owner.m_183503_().m_7967_(EffectCloudEntity.gearCloud(
                owner.m_183503_(), owner, kind, pos, radius, durationTicks, hitDamage, hitDamage));
    }

    @SubscribeEvent
    public static void forgetLiveCloudsOnLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the entry keeps offline owners out of the map. A later proc after login starts
        // with no previous cloud to retire.
        LIVE_CLOUD_IDS_BY_OWNER.remove(event.getPlayer().m_142081_());
    }

    /** True while {@code entity} stands in any working gear cloud, whoever owns it. */
    public static boolean isInsideAnyGearCloud(LivingEntity entity) {
        // Only clouds whose own box is within 16 blocks across and 2 blocks up or down are found,
        // even if their radius would reach the entity.
        AABB searchBox = entity.m_142469_().m_82377_(CLOUD_SEARCH_HORIZONTAL_REACH, CLOUD_SEARCH_VERTICAL_REACH, CLOUD_SEARCH_HORIZONTAL_REACH);
        return !entity.f_19853_.m_6443_(EffectCloudEntity.class, searchBox,
                cloud -> cloud.isWorkingGearCloud() && cloud.isInsideGearCloud(entity)).isEmpty();
    }

    /** Like {@link #isInsideAnyGearCloud} but counts only {@code owner}'s own clouds. */
    public static boolean isInsideOwnGearCloud(ServerPlayer owner, LivingEntity entity) {
        AABB searchBox = entity.m_142469_().m_82377_(CLOUD_SEARCH_HORIZONTAL_REACH, CLOUD_SEARCH_VERTICAL_REACH, CLOUD_SEARCH_HORIZONTAL_REACH);
        return !entity.f_19853_.m_6443_(EffectCloudEntity.class, searchBox,
                cloud -> cloud.isWorkingGearCloud() && cloud.getOwner() == owner
                        && cloud.isInsideGearCloud(entity)).isEmpty();
    }

    /** Bonus fraction from the best cloud proc chance etching of {@code entity}, applied to every gear-cloud proc roll. */
    public static float getProcChanceBonus(LivingEntity entity) {
        // Returns 0 without the etching, leaving proc chances unchanged.
        return EtchingHelper.getBestEtching(entity, EtchingGearAttributes.CLOUD_PROC_CHANCE)
                .map(etching -> etching.getValue()).orElse(0.0F);
    }

    private static void roll(LivingEntity entity, GearCloudTrigger trigger, Vec3 pos, float hitDamage) {
        // Non-player entities never proc clouds.
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }

        AttributeSnapshot snapshot = AttributeSnapshotHelper.getInstance().getSnapshot(player);
        float procChanceBonus = getProcChanceBonus(player);
        // Each kind rolls independently, so one hit can spawn several kinds.
        for (GearCloudKind kind : GearCloudKind.values()) {
            float chance = snapshot.getAttributeValue(kind.chanceAttribute(trigger), VaultGearAttributeTypeMerger.floatSum());
            // A zero chance skips the entropy call entirely. Otherwise the bonus scales the chance
            // and it is capped at 1. For example, 0.3 with a 0.5 bonus becomes 0.45, and 0.8 with
            // a 0.5 bonus becomes 1.0.
            if (chance <= 0.0F
                    || !Entropy.canExecute(player, kind.entropyStat(trigger), Math.min(1.0F, chance * (1.0F + procChanceBonus)))) {
                continue;
            }

            spawnReplacingPrevious(player, kind, pos, hitDamage);
        }
    }

    private static void spawnReplacingPrevious(ServerPlayer owner, GearCloudKind kind, Vec3 pos, float hitDamage) {
        ServerLevel level = owner.m_183503_();
        Map<GearCloudKind, UUID> liveCloudIds = LIVE_CLOUD_IDS_BY_OWNER.computeIfAbsent(
                owner.m_142081_(), id -> new EnumMap<>(GearCloudKind.class));
        UUID previousId = liveCloudIds.get(kind);
        // If the stored id no longer resolves to an existing cloud, nothing is retired and a new
        // cloud is spawned.
        if (previousId != null && level.m_8791_(previousId) instanceof EffectCloudEntity previous && !previous.m_146910_()) {
            // With the cloud zone damage etching, a still-live cloud is kept and this proc is
            // dropped without spawning.
            if (previous.isLiveGearCloud() && EtchingHelper.hasEtching(owner, EtchingGearAttributes.CLOUD_ZONE_DAMAGE)) {
                return;
            }
            previous.retireGearCloud();
        }

        float radius = AreaOfEffectHelper.adjustAreaOfEffect(owner, null, kind.getRadius());
        int durationTicks = EffectDurationHelper.adjustEffectDurationFloor(owner, kind.getDurationTicks());
        EffectCloudEntity cloud = EffectCloudEntity.gearCloud(level, owner, kind, pos, radius, durationTicks, hitDamage, hitDamage);
        level.m_7967_(cloud);
        // The id is recorded only after the spawn, so the next proc of this kind replaces this
        // cloud.
        liveCloudIds.put(kind, cloud.m_142081_());
    }
}

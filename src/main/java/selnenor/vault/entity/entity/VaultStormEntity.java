/*
 * Runs a storm cloud on the server and mirrors its look on clients. fromArrow copies a landed
 * arrow's settings and places the cloud CLOUD_HEIGHT above the ground point. Each server tick then
 * registers the storm in LIVE_STORMS under its owner and removes it once its age reaches duration.
 * On every intervalTicks-th tick it looks up the owner in this level and, if found, runs
 * blizzardTick or smiteTick against targetsUnder. Type and radius are synched, and the client tick
 * only hands them to StormArrowLook. Removal takes the storm back out of LIVE_STORMS, which
 * ownsLiveStorm and anyOwnStormCovers read.
 */
package selnenor.vault.entity.entity;

import selnenor.vault.client.particles.StormArrowLook;
import selnenor.vault.gear.etching.EtchingHitShare;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModEntities;
import selnenor.vault.util.calc.AbilityPowerHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import javax.annotation.Nullable;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * The storm cloud a storm arrow leaves above where it landed. For its duration it strikes below
 * itself every interval: the BASE storm drops a bolt on one random enemy under it (ability power
 * times a rolled percentage, through the caster's etching share); the BLIZZARD chills everything
 * under it, hurts it with ice shards, may frostbite it, and freezes those that stayed long enough
 * (hypothermia). Players are only hit in PvP vaults. Clients draw the cloud (StormArrowLook).
 */
public class VaultStormEntity extends Entity {

    /**
     * Type and radius are in synched data because the client draws the cloud from them. The other
     * settings exist only on the server.
     */
    private static final EntityDataAccessor<Integer> TYPE = SynchedEntityData.m_135353_(VaultStormEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.m_135353_(VaultStormEntity.class, EntityDataSerializers.f_135029_);
    /** Height of the cloud above the ground it covers. */
    public static final double CLOUD_HEIGHT = 8.0D;
    /** Live storms by owner, server side. */
    private static final Map<UUID, Set<VaultStormEntity>> LIVE_STORMS = new ConcurrentHashMap<>();

    @Nullable
    private UUID owner;
    private int duration = 200;
    private int intervalTicks = 20;
    private float abilityPowerPercentMin;
    private float abilityPowerPercentMax;
    private EtchingHitShare etchingHitShare = EtchingHitShare.NO_ETCHING_SHARE;
    private boolean allowPvP;
    private int slowDuration;
    private int frostbiteDuration;
    private int amplifier;
    private int intervalHypothermiaTicks;
    private float frostbiteChance;
    private float damagePerShard;
    private float percentAttackDamageDealt;
    /**
     * Per-target time under this blizzard, in ticks, summed once per strike and keyed by entity
     * UUID.
     */
    private final Map<UUID, Integer> ticksInside = new HashMap<>();

    public VaultStormEntity(EntityType<? extends VaultStormEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    /** A storm of the arrow's settings over the given ground point. */
    public static VaultStormEntity fromArrow(VaultStormArrow arrow, Vec3 ground) {
        VaultStormEntity storm = new VaultStormEntity(ModEntities.STORM, arrow.f_19853_);
        storm.m_6034_(ground.f_82479_, ground.f_82480_ + CLOUD_HEIGHT, ground.f_82481_);
        // With no shooter the owner stays null, and a storm without an owner never strikes.
        storm.owner = arrow.m_37282_() == null ? null : arrow.m_37282_().m_142081_();
        storm.setStormType(arrow.getStormArrowType());
        storm.setRadius(arrow.getRadius());
        storm.duration = arrow.getDuration();
        // At least 1 because the tick uses it as a modulus; an arrow interval of 0 would otherwise
        // divide by zero.
        storm.intervalTicks = Math.max(1, arrow.getIntervalTicks());
        storm.abilityPowerPercentMin = arrow.getAbilityPowerPercentMin();
        storm.abilityPowerPercentMax = arrow.getAbilityPowerPercentMax();
        storm.etchingHitShare = arrow.getEtchingHitShare();
        storm.allowPvP = arrow.isAllowPvP();
        storm.slowDuration = arrow.getSlowDuration();
        storm.frostbiteDuration = arrow.getFrostbiteDuration();
        storm.amplifier = arrow.getAmplifier();
        storm.intervalHypothermiaTicks = arrow.getIntervalHypothermiaTicks();
        storm.frostbiteChance = arrow.getFrostbiteChance();
        storm.damagePerShard = arrow.getDamagePerShard();
        storm.percentAttackDamageDealt = arrow.getPercentAttackDamageDealt();
        return storm;
    }

    /** Whether the player owns a storm that is still alive. */
    public static boolean ownsLiveStorm(Player player) {
        Set<VaultStormEntity> storms = LIVE_STORMS.get(player.m_142081_());
        // Storms already flagged as removed do not count, even while they are still in the map.
        return storms != null && storms.stream().anyMatch(storm -> !storm.m_146910_());
    }

    /** Whether the player stands under one of their own live storms. */
    public static boolean anyOwnStormCovers(Player player) {
        Set<VaultStormEntity> storms = LIVE_STORMS.get(player.m_142081_());
        return storms != null && storms.stream().anyMatch(storm -> !storm.m_146910_() && storm.covers(player));
    }

    /**
     * A point in the disc of the radius around the centre, scattered with the random and drifting
     * slowly with time; belly points sit lower and closer to the middle, as the cloud's underside.
     */
    public static Vec3 generatePointInCircle(Vec3 center, float radius, float time, Random random, boolean belly) {
        // Adding time turns the whole scatter around the centre as time grows.
        double angle = random.nextDouble() * Math.PI * 2.0D + time;
        // The square root spreads points evenly over the disc's area instead of crowding the
        // middle. A roll of 0.25 lands at half the radius, or at 0.4 of it for a belly point.
        double distance = Math.sqrt(random.nextDouble()) * radius * (belly ? 0.8D : 1.0D);
        // Belly points sit 0.5 to 1.0 below the centre; other points sit 0 to 0.5 above it.
        double y = center.f_82480_ + (belly ? -0.5D - random.nextDouble() * 0.5D : random.nextDouble() * 0.5D);
        return new Vec3(center.f_82479_ + Math.cos(angle) * distance, y, center.f_82481_ + Math.sin(angle) * distance);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(TYPE, VaultStormArrow.StormType.BASE.ordinal());
        // Defaults until fromArrow or loading sets them: BASE and a radius of 4.
        this.f_19804_.m_135372_(RADIUS, 4.0F);
    }

    public VaultStormArrow.StormType getStormType() {
        return VaultStormArrow.StormType.byOrdinal(this.f_19804_.m_135370_(TYPE));
    }

    public void setStormType(VaultStormArrow.StormType type) {
        this.f_19804_.m_135381_(TYPE, type.ordinal());
    }

    public float getRadius() {
        return this.f_19804_.m_135370_(RADIUS);
    }

    public void setRadius(float radius) {
        this.f_19804_.m_135381_(RADIUS, radius);
    }

    @Nullable
    public UUID getOwnerId() {
        return this.owner;
    }

    /** Whether the entity stands in the column under the cloud. */
    public boolean covers(Entity entity) {
        double dx = entity.m_20185_() - this.m_20185_();
        double dz = entity.m_20189_() - this.m_20189_();
        double dy = this.m_20186_() - entity.m_20186_();
        float radius = this.getRadius();
        // The column runs from one block above the cloud down to CLOUD_HEIGHT plus 4 below it.
        // With the cloud at y 72, heights from 60 to 73 count. With radius 4, an entity 3 east and
        // 3 south is outside, since 18 exceeds 16.
        return dx * dx + dz * dz <= radius * radius && dy >= -1.0D && dy <= CLOUD_HEIGHT + 4.0D;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.f_19853_.f_46443_) {
            // Clients only draw; all striking and bookkeeping happen on the server.
            StormArrowLook.tickCloud(this, this.getStormType(), this.getRadius());
            return;
        }
        if (this.owner != null) {
            // Registered on every tick rather than once, so a storm loaded from a save is tracked
            // too. Adding it to the set again changes nothing.
            LIVE_STORMS.computeIfAbsent(this.owner, id -> ConcurrentHashMap.newKeySet()).add(this);
        }
        // Checked before striking, so a strike due at the final age is skipped. With duration 200
        // and interval 20, the last strike comes at age 180.
        if (this.f_19797_ >= this.duration) {
            this.m_146870_();
            return;
        }
        // Strikes only at ages that are multiples of intervalTicks, and only while the owner is a
        // player in this same level. An owner who is absent pauses the strikes, but the storm
        // still expires on time.
        if (this.f_19797_ % this.intervalTicks == 0 && this.f_19853_ instanceof ServerLevel level
                && this.owner != null && level.m_46003_(this.owner) instanceof ServerPlayer caster) {
            if (this.getStormType() == VaultStormArrow.StormType.BLIZZARD) {
                this.blizzardTick(caster);
            } else {
                this.smiteTick(level, caster);
            }
        }
    }

    private List<LivingEntity> targetsUnder(ServerPlayer caster) {
        float radius = this.getRadius();
        // The query box spans the same heights that covers accepts, and covers then trims the
        // square down to the circle.
        AABB box = new AABB(this.m_20185_() - radius, this.m_20186_() - CLOUD_HEIGHT - 4.0D, this.m_20189_() - radius,
                this.m_20185_() + radius, this.m_20186_() + 1.0D, this.m_20189_() + radius);
        // Skips the dead, the caster, eternals and pets, and skips players unless the arrow
        // allowed PvP.
        return this.f_19853_.m_6443_(LivingEntity.class, box, entity -> entity.m_6084_() && entity != caster
                && this.covers(entity) && (!(entity instanceof Player) || this.allowPvP)
                && !(entity instanceof EternalEntity) && !(entity instanceof PetEntity));
    }

    private void smiteTick(ServerLevel level, ServerPlayer caster) {
        List<LivingEntity> targets = this.targetsUnder(caster);
        if (targets.isEmpty()) {
            return;
        }
        // One target per strike, picked uniformly among those under the cloud.
        LivingEntity target = targets.get(this.f_19796_.nextInt(targets.size()));
        // The percentage rolls between min and max; if max is below min the spread clamps to 0 and
        // min is used. For example, min 0.5, max 1.0 and a roll of 0.4 give 0.7, so 100 ability
        // power deals 70 damage.
        float percent = this.abilityPowerPercentMin + this.f_19796_.nextFloat() * Math.max(0.0F, this.abilityPowerPercentMax - this.abilityPowerPercentMin);
        float damage = AbilityPowerHelper.getAbilityPower(caster) * percent;
        // The bolt entity is only the visible strike; the damage comes from the etching share
        // below.
        SmiteBolt bolt = new SmiteBolt(ModEntities.THUNDERSTORM_BOLT, level);
        bolt.m_6034_(target.m_20185_(), target.m_20186_(), target.m_20189_());
        level.m_7967_(bolt);
        this.etchingHitShare.hurt(target, DamageSource.m_19344_(caster), damage);
    }

    private void blizzardTick(ServerPlayer caster) {
        // Computed once per strike for every target. For example, 2 per shard plus 50% of 10
        // attack damage gives 7.
        float damage = this.damagePerShard + (float) caster.m_21133_(Attributes.f_22281_) * this.percentAttackDamageDealt;
        List<LivingEntity> targets = this.targetsUnder(caster);
        // Drops the counters of entities no longer under the cloud, so stepping out resets a
        // target's hypothermia build-up.
        this.ticksInside.keySet().retainAll(targets.stream().map(Entity::m_142081_).collect(Collectors.toSet()));
        for (LivingEntity target : targets) {
            if (this.slowDuration > 0) {
                target.m_7292_(new MobEffectInstance(ModEffects.CHILLED, this.slowDuration, this.amplifier));
            }
            // Frostbite needs a duration, a chance above zero and a roll under that chance. Each
            // target rolls on its own.
            if (this.frostbiteDuration > 0 && this.frostbiteChance > 0.0F && this.f_19796_.nextFloat() < this.frostbiteChance) {
                target.m_7292_(new MobEffectInstance(ModEffects.FREEZE, this.frostbiteDuration, 0));
            }
            // Each strike adds one interval. With interval 20 and a hypothermia interval of 60,
            // the third strike in a row brings the count to 60, freezes the target and sets the
            // count back to 0.
            int inside = this.ticksInside.merge(target.m_142081_(), this.intervalTicks, Integer::sum);
            // Hypothermia also needs a frostbite duration, which sets how long the freeze lasts.
            if (this.intervalHypothermiaTicks > 0 && inside >= this.intervalHypothermiaTicks && this.frostbiteDuration > 0) {
                this.ticksInside.put(target.m_142081_(), 0);
                target.m_7292_(new MobEffectInstance(ModEffects.FREEZE, this.frostbiteDuration, 0));
            }
            // Damage is skipped when the shard settings give nothing, but the effects above still
            // apply.
            if (damage > 0.0F) {
                this.etchingHitShare.hurt(target, DamageSource.m_19344_(caster), damage);
            }
        }
    }

    @Override
    public void m_142687_(RemovalReason reason) {
        super.m_142687_(reason);
        if (this.owner != null) {
            // Unregisters the storm. The owner's key goes once the set is empty, so the map keeps
            // no empty sets.
            Set<VaultStormEntity> storms = LIVE_STORMS.get(this.owner);
            if (storms != null) {
                storms.remove(this);
                if (storms.isEmpty()) {
                    LIVE_STORMS.remove(this.owner);
                }
            }
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // A missing owner loads as null, which stops the storm from striking.
        this.owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        this.setStormType(VaultStormArrow.StormType.byOrdinal(tag.m_128451_("Type")));
        this.setRadius(tag.m_128457_("Radius"));
        this.duration = tag.m_128451_("Duration");
        // Clamped as in fromArrow, so a zero or missing interval never reaches the modulus.
        this.intervalTicks = Math.max(1, tag.m_128451_("Interval"));
        this.abilityPowerPercentMin = tag.m_128457_("PercentMin");
        this.abilityPowerPercentMax = tag.m_128457_("PercentMax");
        this.allowPvP = tag.m_128471_("AllowPvP");
        this.slowDuration = tag.m_128451_("SlowDuration");
        this.frostbiteDuration = tag.m_128451_("FrostbiteDuration");
        this.amplifier = tag.m_128451_("Amplifier");
        this.intervalHypothermiaTicks = tag.m_128451_("HypothermiaInterval");
        this.frostbiteChance = tag.m_128457_("FrostbiteChance");
        this.damagePerShard = tag.m_128457_("DamagePerShard");
        this.percentAttackDamageDealt = tag.m_128457_("PercentAttackDamage");
        // The age is restored, so a reloaded storm carries on toward its duration instead of
        // starting over.
        this.f_19797_ = tag.m_128451_("Age");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (this.owner != null) {
            tag.m_128362_("Owner", this.owner);
        }
        tag.m_128405_("Type", this.getStormType().ordinal());
        tag.m_128350_("Radius", this.getRadius());
        tag.m_128405_("Duration", this.duration);
        tag.m_128405_("Interval", this.intervalTicks);
        tag.m_128350_("PercentMin", this.abilityPowerPercentMin);
        tag.m_128350_("PercentMax", this.abilityPowerPercentMax);
        tag.m_128379_("AllowPvP", this.allowPvP);
        tag.m_128405_("SlowDuration", this.slowDuration);
        tag.m_128405_("FrostbiteDuration", this.frostbiteDuration);
        tag.m_128405_("Amplifier", this.amplifier);
        tag.m_128405_("HypothermiaInterval", this.intervalHypothermiaTicks);
        tag.m_128350_("FrostbiteChance", this.frostbiteChance);
        tag.m_128350_("DamagePerShard", this.damagePerShard);
        tag.m_128350_("PercentAttackDamage", this.percentAttackDamageDealt);
        tag.m_128405_("Age", this.f_19797_);
    }

    @Override
    public Packet<?> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /** The bolt a base storm drops on its target: seen for LIFETIME ticks, then gone. */
    public static class SmiteBolt extends Entity {
        public static final int LIFETIME = 8;

        public SmiteBolt(EntityType<? extends SmiteBolt> type, Level level) {
            super(type, level);
            this.f_19794_ = true;
        }

        @Override
        protected void m_8097_() {
        }

        @Override
        public void m_8119_() {
            super.m_8119_();
            // Clients show the bolt through StormArrowLook, and only the server ends it after
            // LIFETIME ticks.
            if (this.f_19853_.f_46443_) {
                StormArrowLook.onBoltTick(this);
            } else if (this.f_19797_ >= LIFETIME) {
                this.m_146870_();
            }
        }

        @Override
        protected void m_7378_(CompoundTag tag) {
        }

        @Override
        protected void m_7380_(CompoundTag tag) {
        }

        @Override
        public Packet<?> m_5654_() {
            return NetworkHooks.getEntitySpawningPacket(this);
        }
    }

    /** The bolt is drawn by its particles and light only. */
    public static class SmiteBoltRenderer extends EntityRenderer<SmiteBolt> {
        public SmiteBoltRenderer(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public ResourceLocation m_5478_(SmiteBolt entity) {
            // The block atlas is the texture this renderer reports; the bolt's look comes from
            // StormArrowLook.
            return InventoryMenu.f_39692_;
        }
    }
}

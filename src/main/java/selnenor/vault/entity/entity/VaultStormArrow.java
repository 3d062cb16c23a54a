/*
 * Carries a storm ability's settings from the cast to the spot where the arrow lands. The caster
 * fills the fields through the setters. On the server, the first entity or block hit calls land,
 * which does one of two things and then discards the arrow: it builds a VaultStormEntity through
 * VaultStormEntity.fromArrow, which reads the getters, or it starts a meteor strike with the
 * stored payload. Only the storm type is synched to clients; the other settings stay on the
 * server.
 */
package selnenor.vault.entity.entity;

import selnenor.vault.gear.etching.EtchingHitShare;
import selnenor.vault.init.ModEntities;

import javax.annotation.Nullable;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * The arrow of the storm arrow abilities. It carries the cast's settings and, where it lands (on a
 * block or an entity), opens a storm of its type above that spot (BASE or BLIZZARD, see
 * VaultStormEntity), or, for METEOR, calls down a meteor strike there. It never deals arrow damage
 * itself and is gone once it has landed.
 */
public class VaultStormArrow extends AbstractArrow {

    /**
     * Holds the StormType ordinal, read back through StormType.byOrdinal so an out-of-range value
     * shows as BASE.
     */
    private static final EntityDataAccessor<Integer> TYPE = SynchedEntityData.m_135353_(VaultStormArrow.class, EntityDataSerializers.f_135028_);

    private boolean allowPvP;
    /**
     * Together with the radius and interval below, these defaults apply when the caster leaves
     * them unset: a storm lasting 200 ticks, with a radius of 4 blocks, striking every 20 ticks.
     */
    private int duration = 200;
    private float radius = 4.0F;
    private int intervalTicks = 20;
    private float abilityPowerPercentMin;
    private float abilityPowerPercentMax;
    private EtchingHitShare etchingHitShare = EtchingHitShare.NO_ETCHING_SHARE;
    @Nullable
    private MeteorStrikeEntity.Payload meteor;
    private int slowDuration;
    private int frostbiteDuration;
    private int amplifier;
    private int intervalHypothermiaTicks;
    private float frostbiteChance;
    private float damagePerShard;
    private float percentAttackDamageDealt;
    /**
     * Set by the first landing, so any later hit callback does nothing and each arrow makes at
     * most one storm or meteor.
     */
    private boolean landed;

    public VaultStormArrow(EntityType<? extends VaultStormArrow> type, Level level) {
        super(type, level);
    }

    public VaultStormArrow(Level level, LivingEntity shooter) {
        super(ModEntities.STORM_ARROW, shooter, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(TYPE, StormType.BASE.ordinal());
    }

    public StormType getStormArrowType() {
        return StormType.byOrdinal(this.f_19804_.m_135370_(TYPE));
    }

    public void setStormArrowType(StormType type) {
        this.f_19804_.m_135381_(TYPE, type.ordinal());
    }

    public boolean isAllowPvP() { return this.allowPvP; }
    public void setAllowPvP(boolean allowPvP) { this.allowPvP = allowPvP; }
    public int getDuration() { return this.duration; }
    public void setDuration(int duration) { this.duration = duration; }
    public float getRadius() { return this.radius; }
    public void setRadius(float radius) { this.radius = radius; }
    public int getIntervalTicks() { return this.intervalTicks; }
    public void setIntervalTicks(int intervalTicks) { this.intervalTicks = intervalTicks; }
    public float getAbilityPowerPercentMin() { return this.abilityPowerPercentMin; }
    public float getAbilityPowerPercentMax() { return this.abilityPowerPercentMax; }

    /**
     * The two ends between which a base storm's bolts roll their share of ability power. The storm
     * falls back to min when max is below it.
     */
    public void setAbilityPowerPercentRange(float min, float max) {
        this.abilityPowerPercentMin = min;
        this.abilityPowerPercentMax = max;
    }

    public EtchingHitShare getEtchingHitShare() { return this.etchingHitShare; }
    public void setEtchingHitShare(EtchingHitShare etchingHitShare) { this.etchingHitShare = etchingHitShare; }
    public void setMeteor(MeteorStrikeEntity.Payload meteor) { this.meteor = meteor; }
    public int getSlowDuration() { return this.slowDuration; }
    public void setSlowDuration(int slowDuration) { this.slowDuration = slowDuration; }
    public int getFrostbiteDuration() { return this.frostbiteDuration; }
    public void setFrostbiteDuration(int frostbiteDuration) { this.frostbiteDuration = frostbiteDuration; }
    public int getAmplifier() { return this.amplifier; }
    public void setAmplifier(int amplifier) { this.amplifier = amplifier; }
    public int getIntervalHypothermiaTicks() { return this.intervalHypothermiaTicks; }
    public void setIntervalHypothermiaTicks(int ticks) { this.intervalHypothermiaTicks = ticks; }
    public float getFrostbiteChance() { return this.frostbiteChance; }
    public void setFrostbiteChance(float frostbiteChance) { this.frostbiteChance = frostbiteChance; }
    public float getDamagePerShard() { return this.damagePerShard; }
    public float getPercentAttackDamageDealt() { return this.percentAttackDamageDealt; }

    /**
     * The blizzard's per-strike damage inputs: a flat amount per shard plus this share of the
     * caster's attack damage.
     */
    public void setShardBlizzardDamage(float damagePerShard, float percentAttackDamageDealt) {
        this.damagePerShard = damagePerShard;
        this.percentAttackDamageDealt = percentAttackDamageDealt;
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        // Hitting the shooter is ignored and the arrow flies on. The base hit handling is never
        // called, so the arrow deals no arrow damage of its own.
        if (result.m_82443_() == this.m_37282_()) {
            return;
        }
        // The storm centres on the hit entity's position, not on the exact point of impact.
        this.land(result.m_82443_().m_20182_());
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        // For a block, the exact impact point is used.
        this.land(result.m_82450_());
    }

    /** Opens the storm (or the meteor) over the spot, once. */
    private void land(Vec3 at) {
        // Client copies never land. The server spawns the result, and the removal reaches clients
        // from there.
        if (this.f_19853_.f_46443_ || this.landed) {
            return;
        }
        this.landed = true;
        if (this.getStormArrowType() == StormType.METEOR) {
            // A METEOR needs both a payload and an owner that is a server player; otherwise the
            // arrow is just removed.
            if (this.meteor != null && this.m_37282_() instanceof ServerPlayer owner) {
                MeteorStrikeEntity.start(owner, at, this.meteor);
            }
        } else {
            // BASE and BLIZZARD both become a storm entity, and the type it copies decides how it
            // strikes.
            this.f_19853_.m_7967_(VaultStormEntity.fromArrow(this, at));
        }
        this.m_146870_();
    }

    @Override
    protected ItemStack m_7941_() {
        // Nothing to pick up.
        return ItemStack.f_41583_;
    }

    @Override
    public Packet<?> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /** What a storm arrow calls down. */
    public enum StormType {
        BASE,
        BLIZZARD,
        METEOR;

        public static StormType byOrdinal(int ordinal) {
            // Falls back to BASE for any ordinal outside the enum, such as 3 or -1.
            return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : BASE;
        }
    }
}

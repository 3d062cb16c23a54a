/*
 * Earthquake variant whose shocks pull enemies together. It keeps the parent's scheduling,
 * aftershock and Focused Shake handling and replaces only triggerExplosion, which every regular
 * shock and aftershock calls. Each call damages targets by the shock's damage share and a distance
 * modifier, calls AbilityEtchings.applyVulnerable on survivors, spawns a vortex when pullStrength
 * is positive, breaks chests when the chest-loot etching is present, and plays sound and
 * particles. The focused-shake path strikes through hurtShockTarget instead, so no vortex appears
 * there. pullStrength is serialized after the inherited fields.
 */
package selnenor.vault.skill.ability.effect;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.event.ActiveFlags;
import selnenor.vault.gear.etching.AbilityEtchings;
import selnenor.vault.gear.etching.EtchingGearAttributes;
import selnenor.vault.gear.etching.EtchingHelper;
import selnenor.vault.gear.etching.EtchingHitShare;
import selnenor.vault.util.VortexHelper;
import selnenor.vault.util.damage.DamageUtil;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class EarthquakeSingularityAbility extends EarthquakeAbility {
    /**
     * Strength passed to VortexHelper; a value of 0 or less skips the vortex entirely.
     */
    private float pullStrength;

    public EarthquakeSingularityAbility(
            int unlockLevel,
            int learnPointCost,
            int regretPointCost,
            int cooldownTicks,
            float manaCost,
            float radius,
            float percentAttackDamageDealt,
            float knockbackStrengthMultiplier,
            int shockCount,
            int shockIntervalTicks,
            float blockDestructionChance,
            float blockReplacementChance,
            float pullStrength
    ) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost, radius,
                percentAttackDamageDealt, knockbackStrengthMultiplier,
                shockCount, shockIntervalTicks, blockDestructionChance, blockReplacementChance);
        this.pullStrength = pullStrength;
    }

    /**
     * pullStrength stays 0 until a read method fills it.
     */
    public EarthquakeSingularityAbility() {
    }

    public float getPullStrength() {
        return this.pullStrength;
    }

    @Override
    protected void triggerExplosion(ServerPlayer player, Vec3 pos, boolean extra, float damageShare,
                                    EtchingHitShare hitShare) {
        // Targets come from the inherited getTargetEntities around the shock position.
        List<LivingEntity> targetEntities = this.getTargetEntities(player.f_19853_, player, pos);
        // Aftershocks pass their reduced share here, and regular shocks pass 1.
        float attackDamage = this.getAttackDamage(player) * damageShare;
        DamageSource damageSource = DamageSource.m_19344_(player);
        float radius = this.getRadius(player);

        for (LivingEntity entity : targetEntities) {
            // Targets immune to this player-attack damage source are skipped entirely, Vulnerable
            // included.
            if (entity.m_6673_(damageSource)) {
                continue;
            }

            // Full 3D distance to the centre, unlike the horizontal check used by the focused
            // front.
            float distance = (float) java.lang.Math.sqrt(entity.m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_));
            // The modifier comes from getDamageModifier with this radius and distance.
            float distanceModifier = this.getDamageModifier(radius, distance);

            // Only deal the hit when no ability or AoE attack is already in progress
            ActiveFlags.IS_AP_ATTACKING.runIfNotSet(() ->
                    ActiveFlags.IS_AOE_ATTACKING.runIfNotSet(() ->
                            DamageUtil.shotgunAttack(entity, target ->
                                    hitShare.hurt(target, damageSource, attackDamage * distanceModifier)
                            )
                    )
            );

            // Only entities still alive after the hit get applyVulnerable, keyed by this ability's
            // spec id.
            if (entity.m_6084_()) {
                AbilityEtchings.applyVulnerable(player, AbilityEtchings.specIdOf(this), entity);
            }
        }

        // Suck entities in via a vortex at the impact point
        if (player.f_19853_ instanceof ServerLevel serverLevel && this.pullStrength > 0f) {
            // The fourth argument is the larger of 10 and the shock interval: an interval of 40
            // gives 40, and 5 gives 10.
            VortexHelper.spawn(
                    serverLevel,
                    pos,
                    radius,
                    Math.max(10, this.getShockIntervalTicks()),
                    player,
                    this.pullStrength
            );
        }

        // Chests break only when the chest-loot etching is present, and its value is passed to
        // breakChests.
        EtchingHelper.getBestEtching(player, EtchingGearAttributes.EARTHQUAKE_CHEST_LOOT).ifPresent(stack ->
                this.breakChests(player, pos, radius, stack.getValue())
        );

        // A null player means every nearby listener, the caster included, hears the impact.
        player.f_19853_.m_6263_(
                null,
                pos.f_82479_,
                pos.f_82480_,
                pos.f_82481_,
                SoundEvents.f_12377_,
                SoundSource.BLOCKS,
                0.8f,
                0.7f
        );

        if (player.f_19853_ instanceof ServerLevel serverLevel) {
            // The inherited explosion particles come first, then a burst scaled by the radius and
            // one extra particle at the centre.
            this.showExplosionParticles(serverLevel, pos, radius, false);
            // The count is at least 12 and otherwise 3 per block of radius (radius 6 gives 18),
            // spread over 0.35 of the radius horizontally.
            serverLevel.m_8767_(
                    ParticleTypes.f_123789_,
                    pos.f_82479_,
                    pos.f_82480_ + 0.2F,
                    pos.f_82481_,
                    Math.max(12, (int) (radius * 3.0F)),
                    radius * 0.35D,
                    0.15D,
                    radius * 0.35D,
                    0.02D
            );
            serverLevel.m_8767_(
                    ParticleTypes.f_123813_,
                    pos.f_82479_,
                    pos.f_82480_,
                    pos.f_82481_,
                    1,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D
            );
        }
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        // Order must match readBits: everything EarthquakeAbility writes, then pullStrength.
        super.writeBits(buffer);
        Adapters.FLOAT.writeBits(this.pullStrength, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.pullStrength = Adapters.FLOAT.readBits(buffer).orElseThrow();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.FLOAT.writeNbt(this.pullStrength).ifPresent(tag -> nbt.m_128365_("pullStrength", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // A missing key reads as 0, which leaves the vortex off.
        this.pullStrength = Adapters.FLOAT.readNbt(nbt.m_128423_("pullStrength")).orElse(0.0F);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.FLOAT.writeJson(this.pullStrength).ifPresent(element -> json.add("pullStrength", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.pullStrength = Adapters.FLOAT.readJson(json.get("pullStrength")).orElse(0.0F);
    }
}

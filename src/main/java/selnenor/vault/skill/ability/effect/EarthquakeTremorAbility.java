/*
 * Extends the earthquake ability with a stun roll on each target it damages, and adds the two stun
 * settings to every serialized form. The base ability calls triggerExplosion per shock position.
 * That call scales damage by distance from the centre and, on a successful roll, stuns and
 * optionally marks targets vulnerable. It then optionally breaks chests and plays sound and
 * particles. writeBits/readBits, writeNbt/readNbt and writeJson/readJson each defer to the
 * superclass first and then append or read stunChance and stunDurationTicks.
 */
package selnenor.vault.skill.ability.effect;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.effect.VulnerableEffect;
import selnenor.vault.event.ActiveFlags;
import selnenor.vault.gear.etching.EtchingGearAttributes;
import selnenor.vault.gear.etching.EtchingHelper;
import selnenor.vault.gear.etching.EtchingHitShare;
import selnenor.vault.util.EffectInstances;
import selnenor.vault.util.damage.DamageUtil;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class EarthquakeTremorAbility extends EarthquakeAbility {
    /**
     * Chance from 0 to 1 that a damaged target is stunned; it is bounded through Mth.m_14036_ when
     * rolled, so out-of-range values still work.
     */
    private float stunChance;
    /**
     * Length of the stun, and also of any vulnerable effect added from the TREMOR_VULNERABLE
     * etching.
     */
    private int stunDurationTicks;

    public EarthquakeTremorAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks, float manaCost, float radius, float percentAttackDamageDealt, float knockbackStrengthMultiplier, int shockCount, int shockIntervalTicks, float blockDestructionChance, float blockReplacementChance, float stunChance, int stunDurationTicks) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost, radius, percentAttackDamageDealt, knockbackStrengthMultiplier, shockCount, shockIntervalTicks, blockDestructionChance, blockReplacementChance);
        this.stunChance = stunChance;
        this.stunDurationTicks = stunDurationTicks;
    }

    /**
     * Leaves both stun fields at 0 until one of the read methods fills them.
     */
    public EarthquakeTremorAbility() {
    }

    public float getStunChance() {
        return this.stunChance;
    }

    public int getStunDurationTicks() {
        return this.stunDurationTicks;
    }

    protected boolean isRippleInward() {
        return true;
    }

    /**
     * damageShare scales the player's attack damage for this shock, and hitShare performs the
     * actual hurt, so etching effects can split or redirect the hit.
     */
    protected void triggerExplosion(ServerPlayer player, Vec3 pos, boolean extra, float damageShare, EtchingHitShare hitShare) {
        List<LivingEntity> targetEntities = getTargetEntities(player.f_19853_, player, pos);

        // For example, attack damage 10 with damageShare 0.5 gives 5, which is later multiplied by
        // each target's distance modifier.
        float attackDamage = getAttackDamage(player) * damageShare;
        final DamageSource damageSource = DamageSource.m_19344_(player);

        float radius = getRadius(player);

        for (LivingEntity entity : targetEntities) {
            // Targets for which m_6673_ returns true for this damage source get neither damage nor
            // a stun roll.
            if (entity.m_6673_(damageSource)) {
                continue;
            }

            // m_20275_ is squared, so its square root is the distance that getDamageModifier
            // compares against the radius.
            float distance = (float) Math.sqrt(entity.m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_));
            float distanceModifier = getDamageModifier(radius, distance);

            // The shotgun attack runs inside both runIfNotSet guards, so it is gated on
            // IS_AP_ATTACKING and IS_AOE_ATTACKING not already being set.
            ActiveFlags.IS_AP_ATTACKING.runIfNotSet(() ->
                ActiveFlags.IS_AOE_ATTACKING.runIfNotSet(() ->
                    DamageUtil.shotgunAttack(entity,
                        target -> hitShare.hurt(target, damageSource, attackDamage * distanceModifier))));

            // The roll happens per target and independently of whether the hit landed. With a
            // bounded chance of 0.25, a roll of 0.1 stuns and 0.3 does not.
            if (player.f_19853_.f_46441_.nextFloat() < Mth.m_14036_(this.stunChance, 0, 1)) {
                entity.m_7292_(EffectInstances.stunning(this.stunDurationTicks));
                // The vulnerable stacks come from the player's best TREMOR_VULNERABLE etching
                // value. It is added only if such an etching exists, and lasts as long as the
                // stun.
                EtchingHelper.getBestEtchingValue(player, EtchingGearAttributes.TREMOR_VULNERABLE)
                    .ifPresent(ruptureStacks -> entity.m_7292_(VulnerableEffect.withStacks(ruptureStacks, this.stunDurationTicks)));
            }
        }

        // Chest breaking happens once per shock, not per target, and only when an
        // EARTHQUAKE_CHEST_LOOT etching is present.
        EtchingHelper.getBestEtching(player, EtchingGearAttributes.EARTHQUAKE_CHEST_LOOT)
            .ifPresent(stack -> breakChests(player, pos, radius, stack.getValue()));

        player.f_19853_.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, SoundEvents.f_144108_, SoundSource.BLOCKS, 0.7F, 0.45F);
        if (player.f_19853_ instanceof ServerLevel serverLevel) {
            showExplosionParticles(serverLevel, pos, radius, false);
            // Particle count is at least 8, otherwise twice the radius: radius 3 gives 8, radius 6
            // gives 12. The spread is 35% of the radius horizontally.
            serverLevel.m_8767_(ParticleTypes.f_123797_, pos.f_82479_, pos.f_82480_ + 0.2F, pos.f_82481_,
                Math.max(8, (int) (radius * 2)), radius * 0.35, 0.1, radius * 0.35, 0.02D);
        }
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        // Field order must match readBits exactly, since the buffer carries no keys.
        super.writeBits(buffer);
        Adapters.FLOAT.writeBits(this.stunChance, buffer);
        Adapters.INT.writeBits(this.stunDurationTicks, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // Unlike the NBT and JSON readers, a missing value here throws instead of falling back to
        // a default.
        this.stunChance = Adapters.FLOAT.readBits(buffer).orElseThrow();
        this.stunDurationTicks = Adapters.INT.readBits(buffer).orElseThrow();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.FLOAT.writeNbt(this.stunChance).ifPresent(tag -> nbt.m_128365_("stunChance", tag));
            Adapters.INT.writeNbt(this.stunDurationTicks).ifPresent(tag -> nbt.m_128365_("stunDurationTicks", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // An absent key yields chance 0, meaning no stuns, and a 30-tick duration.
        this.stunChance = Adapters.FLOAT.readNbt(nbt.m_128423_("stunChance")).orElse(0f);
        this.stunDurationTicks = Adapters.INT.readNbt(nbt.m_128423_("stunDurationTicks")).orElse(30);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.FLOAT.writeJson(this.stunChance).ifPresent(element -> json.add("stunChance", element));
            Adapters.INT.writeJson(this.stunDurationTicks).ifPresent(element -> json.add("stunDurationTicks", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.stunChance = Adapters.FLOAT.readJson(json.get("stunChance")).orElse(0f);
        this.stunDurationTicks = Adapters.INT.readJson(json.get("stunDurationTicks")).orElse(30);
    }
}

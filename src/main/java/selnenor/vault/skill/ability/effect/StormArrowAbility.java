/*
 * Fires the base storm arrow for a server-side player and tunes how often it strikes using the
 * player's etched strike-rate bonus. doAction builds a VaultStormArrow and gives it the current
 * vault's PvP flag, aim, duration, radius, etched interval and a damage-percent range. It then
 * spawns the arrow, plays the cast sound and reports success with the cooldown delayed by that
 * same duration. The serialization overrides add nothing and only pass through to
 * AbstractStormArrowAbility.
 */
package selnenor.vault.skill.ability.effect;

import com.google.gson.JsonObject;

import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.entity.entity.VaultStormArrow;
import selnenor.vault.gear.etching.AbilityEtchings;
import selnenor.vault.gear.etching.EtchingGearAttributes;
import selnenor.vault.gear.etching.EtchingHelper;
import selnenor.vault.gear.etching.EtchingHitShare;
import selnenor.vault.init.ModSounds;
import selnenor.vault.skill.ability.effect.spi.AbstractStormArrowAbility;
import selnenor.vault.skill.ability.effect.spi.core.Ability;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.talent.type.LightningDamageTalent;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.Vec2;

public class StormArrowAbility extends AbstractStormArrowAbility {
	private static final int SHORTEST_STRIKE_PERIOD_TICKS = 3;

    public StormArrowAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks, float manaCost, float percentAbilityPowerDealtMin, float percentAbilityPowerDealtMax, float radius, int duration, int intervalTicks) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost, percentAbilityPowerDealtMin, percentAbilityPowerDealtMax, radius, duration, intervalTicks);
    }

    public StormArrowAbility() {
        super();
    }

    /**
     * Any source that is not a ServerPlayer yields a plain failure, so nothing is spawned and no
     * sound is played.
     */
    @Override
    protected Ability.ActionResult doAction(SkillContext context) {
        return context
        	.getSource()
        	.as(ServerPlayer.class)
        	.map(player -> {
				// Read once so the arrow's lifetime and the cooldown delay passed to
				// successCooldownDelayed stay equal.
				int duration = this.getDuration(player);
	            
	            VaultStormArrow projectile = new VaultStormArrow(player.f_19853_, player);
	            // Outside a vault, or in a vault that is not a PvP vault, this is false.
	            boolean allowPvP = VaultUtils
	            	.getVault(player.f_19853_)
	            	.map(VaultUtils::isPvPVault)
	            	.orElse(false);
	            projectile.setAllowPvP(allowPvP);
	            Vec2 shootRotation = getShootRotation(player);
	            projectile.m_37251_(player, shootRotation.f_82470_, shootRotation.f_82471_, 0.0F, 1.0F, 0.0F);
	            projectile.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
	            projectile.setStormArrowType(VaultStormArrow.StormType.BASE);
	            projectile.setDuration(duration);
	            projectile.setRadius(this.getRadius(player));
                projectile.setIntervalTicks(this.getEtchedIntervalTicks(player));
	            
	            // The maximum is fetched first because LightningDamageTalent derives the minimum
	            // from both the configured minimum and this maximum.
	            float maximum = this.getAbilityPowerPercentMax();
				float minimum = LightningDamageTalent.getMinimumDamagePercent(player, this.getAbilityPowerPercentMin(), maximum);
				projectile.setAbilityPowerPercentRange(minimum, maximum);
                projectile.setEtchingHitShare(EtchingHitShare.of(AbilityEtchings.damageShare(player, this)));
	            
	            player.f_19853_.m_7967_(projectile);
	            player.f_19853_.m_6269_(null, player, ModSounds.STORM_ARROW_CAST, SoundSource.PLAYERS, 1.0F, 1.25F);
	            return Ability.ActionResult.successCooldownDelayed(duration);
        	})
        	.orElse(Ability.ActionResult.fail());
    }

    // The strike period is the interval plus one tick; the etched rate bonus shortens it down to a floor.
    private int getEtchedIntervalTicks(ServerPlayer player) {
        // With no STORM_ARROW_RATE etching the bonus is 0, so the period is divided by one and
        // only the floor can change it.
        float strikeRateBonus = EtchingHelper.getBestEtchingValue(player, EtchingGearAttributes.STORM_ARROW_RATE).orElse(0.0F);
        int strikePeriodTicks = this.getIntervalTicks() + 1;
        // Example: interval 9 gives period 10, and a bonus of 0.5 gives round(6.67) = 7, so 6 is
        // returned. A bonus of 3 gives round(2.5) = 3, exactly the floor. An interval of 0 or 1 is
        // raised to the floor even with no bonus.
        int etchedStrikePeriodTicks = Math.max(SHORTEST_STRIKE_PERIOD_TICKS, Math.round(strikePeriodTicks / (1F + strikeRateBonus)));
        // Converting the period back to an interval means the returned value is never below 2.
        return etchedStrikePeriodTicks - 1;
    }

    /**
     * Adds no fields of its own; every encoding here defers wholly to the superclass.
     */
    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt()
            .map(nbt -> nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson()
            .map(json -> json);
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
    }
}

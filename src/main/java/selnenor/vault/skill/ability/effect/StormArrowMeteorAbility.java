/*
 * Launches a meteor-type storm arrow from a server-side player, carrying a payload of damage, area
 * and etching values computed at cast time. doAction refuses the cast near an ability suppressor.
 * Otherwise it spawns the arrow, plays the cast sound and starts the cooldown at once. The three
 * configured fields, percentAbilityPowerDealt, radius and fuseTicks, are written and read in bit,
 * NBT and JSON form after the superclass's own data, and each reads back as 0 when the adapter
 * yields nothing.
 */
package selnenor.vault.skill.ability.effect;

import com.google.gson.JsonObject;

import selnenor.vault.block.entity.AbilitySuppressorTileEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.entity.entity.MeteorStrikeEntity;
import selnenor.vault.entity.entity.VaultStormArrow;
import selnenor.vault.gear.etching.AbilityEtchings;
import selnenor.vault.gear.etching.EtchingGearAttributes;
import selnenor.vault.gear.etching.EtchingHelper;
import selnenor.vault.gear.etching.EtchingHitShare;
import selnenor.vault.init.ModSounds;
import selnenor.vault.skill.ability.AbilityCastOrigin;
import selnenor.vault.skill.ability.effect.spi.core.Ability;
import selnenor.vault.skill.ability.effect.spi.core.InstantManaAbility;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.util.calc.AbilityPowerHelper;
import selnenor.vault.util.calc.AreaOfEffectHelper;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.projectile.AbstractArrow;

public class StormArrowMeteorAbility extends InstantManaAbility {

    private static final float ARROW_SPEED = 1.0F;
    private static final float CAST_SOUND_VOLUME = 1.0F;
    private static final float CAST_SOUND_PITCH = 0.7F;
	
	/**
	 * Multiplier on the caster's ability power; 1.5 with power 40 gives a payload damage of 60.
	 */
	private float percentAbilityPowerDealt;
    /**
     * Base radius before AreaOfEffectHelper adjusts it per player, which is why its getter is
     * called unmodified.
     */
    private float radius;
	/**
	 * Passed to the payload as is, with no etching or player adjustment.
	 */
	private int fuseTicks;
    
    public StormArrowMeteorAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks, float manaCost, float percentAbilityPowerDealt, float radius, int fuseTicks) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost);
		this.percentAbilityPowerDealt = percentAbilityPowerDealt;
		this.radius = radius;
		this.fuseTicks = fuseTicks;
    }

    /**
     * Leaves all three fields at 0 until one of the read methods fills them.
     */
    public StormArrowMeteorAbility() {
        super();
    }

	public float getPercentAbilityPowerDealt() {
		return this.percentAbilityPowerDealt;
	}

	public float getUnmodifiedRadius() {
		return this.radius;
	}

	public int getFuseTicks() {
		return this.fuseTicks;
	}

    @Override
    protected Ability.ActionResult doAction(SkillContext context) {
		return context
			.getSource()
			.as(ServerPlayer.class)
			.map(player -> {
				// Checked before the arrow exists, so a suppressed cast spawns nothing, plays no
				// sound and shows the red message to the caster.
				if (AbilitySuppressorTileEntity.hasAbilitySuppressorAround(player)) {
                    player.m_5661_(new TextComponent("Ability Suppressor nearby").m_130940_(ChatFormatting.RED), true);
	            	return Ability.ActionResult.fail();
	            }
	        	VaultStormArrow arrow = new VaultStormArrow(player.f_19853_, player);
				arrow.setAllowPvP(VaultUtils.getVault(player.f_19853_).map(VaultUtils::isPvPVault).orElse(false));
				// Unlike the base storm arrow, the aim comes from AbilityCastOrigin rather than
				// from a shoot rotation passed to m_37251_.
				AbilityCastOrigin.launchFromHipAtCrosshair(arrow, player, ARROW_SPEED, 0.0F);
				arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
				arrow.setStormArrowType(VaultStormArrow.StormType.METEOR);
				// The payload numbers are computed now, from the caster's ability power, area
				// bonuses and etchings at the moment of casting.
				arrow.setMeteor(this.meteorFor(player));
				player.f_19853_.m_7967_(arrow);
				player.f_19853_.m_6269_(null, player, ModSounds.METEOR_ARROW_CAST, SoundSource.PLAYERS, CAST_SOUND_VOLUME, CAST_SOUND_PITCH);
				// The cooldown starts immediately, whereas the base storm arrow delays it by its
				// duration.
				return Ability.ActionResult.successCooldownImmediate();
        	})
        	.orElse(Ability.ActionResult.fail());
    }

	/**
	 * The scorched earth, shower and cage etchings default to 0 when the player has none. The cage
	 * value falls back to an integer 0, while the other two fall back to 0.0F.
	 */
	private MeteorStrikeEntity.Payload meteorFor(ServerPlayer player) {
		return new MeteorStrikeEntity.Payload(
			AbilityPowerHelper.getAbilityPower(player) * this.percentAbilityPowerDealt,
			AreaOfEffectHelper.adjustAreaOfEffect(player, this, this.radius),
			this.fuseTicks,
			EtchingHitShare.of(AbilityEtchings.damageShare(player, this)),
			EtchingHelper.getBestEtchingValue(player, EtchingGearAttributes.METEOR_SCORCHED_EARTH).orElse(0.0F),
			EtchingHelper.getBestEtchingValue(player, EtchingGearAttributes.METEOR_SHOWER).orElse(0.0F),
			EtchingHelper.getBestEtchingValue(player, EtchingGearAttributes.METEOR_CAGE).orElse(0)
		);
	}

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);

		// Field order here must match readBits exactly, since the bit stream carries no keys.
		// fuseTicks uses the segmented integer form here but plain INT in NBT and JSON.
		Adapters.FLOAT.writeBits(this.percentAbilityPowerDealt, buffer);
		Adapters.FLOAT.writeBits(this.radius, buffer);
		Adapters.INT_SEGMENTED_3.writeBits(this.fuseTicks, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);

		// A value the adapter cannot read becomes 0 rather than failing.
		this.percentAbilityPowerDealt = Adapters.FLOAT.readBits(buffer).orElse(0.0F);
		this.radius = Adapters.FLOAT.readBits(buffer).orElse(0.0F);
		this.fuseTicks = Adapters.INT_SEGMENTED_3.readBits(buffer).orElse(0);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt()
            .map(nbt -> {
				Adapters.FLOAT.writeNbt(this.percentAbilityPowerDealt)
					.ifPresent(tag -> nbt.m_128365_("percentAbilityPowerDealt", tag));
				Adapters.FLOAT.writeNbt(this.radius)
					.ifPresent(tag -> nbt.m_128365_("radius", tag));
				Adapters.INT.writeNbt(this.fuseTicks)
					.ifPresent(tag -> nbt.m_128365_("fuseTicks", tag));

                return nbt;
            });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);

		// Keys must match those written in writeNbt; an empty result from the adapter leaves the
		// field at 0.
		this.percentAbilityPowerDealt = Adapters.FLOAT.readNbt(nbt.m_128423_("percentAbilityPowerDealt")).orElse(0F);
		this.radius = Adapters.FLOAT.readNbt(nbt.m_128423_("radius")).orElse(0F);
		this.fuseTicks = Adapters.INT.readNbt(nbt.m_128423_("fuseTicks")).orElse(0);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson()
            .map(json -> {
				Adapters.FLOAT.writeJson(this.percentAbilityPowerDealt)
					.ifPresent(element -> json.add("percentAbilityPowerDealt", element));
				Adapters.FLOAT.writeJson(this.radius)
					.ifPresent(element -> json.add("radius", element));
				Adapters.INT.writeJson(this.fuseTicks)
					.ifPresent(element -> json.add("fuseTicks", element));
                return json;
            });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);

		// Same defaults as the NBT path: an empty result from the adapter gives 0.
		this.percentAbilityPowerDealt = Adapters.FLOAT.readJson(json.get("percentAbilityPowerDealt")).orElse(0F);
		this.radius = Adapters.FLOAT.readJson(json.get("radius")).orElse(0F);
		this.fuseTicks = Adapters.INT.readJson(json.get("fuseTicks")).orElse(0);
    }
}

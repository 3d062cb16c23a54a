/*
 * Defines an instant, mana-costed ability that lets a server-side player throw a damaging grenade.
 * On cast it refuses when an ability suppressor is near, then derives explosion damage from the
 * player's attack attribute, summed gear damage increase and damage multiplier. It builds a
 * VaultGrenade with an area-adjusted radius, duration, etching hit share, stickiness and an
 * optional chaos minefield, then launches and spawns it with two sounds. The five tuning values
 * round-trip through bit buffer, NBT and JSON pairs, each handling the parent's data first and
 * then the fields in one fixed order.
 */
package selnenor.vault.skill.ability.effect;

import com.google.gson.JsonObject;

import selnenor.vault.block.entity.AbilitySuppressorTileEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.entity.entity.ChaosMinefield;
import selnenor.vault.entity.entity.VaultGrenade;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.gear.etching.AbilityEtchings;
import selnenor.vault.gear.etching.AttackAbilityEtchings;
import selnenor.vault.gear.etching.EtchingGearAttributes;
import selnenor.vault.gear.etching.EtchingHelper;
import selnenor.vault.gear.etching.EtchingHitShare;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModSounds;
import selnenor.vault.skill.ability.effect.spi.core.Ability;
import selnenor.vault.skill.ability.effect.spi.core.InstantManaAbility;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.util.calc.AreaOfEffectHelper;
import selnenor.vault.util.damage.PlayerDamageHelper;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class GrenadeAbility extends InstantManaAbility {
	/**
	 * Base burst radius of a chaos minefield, before the same area-of-effect adjustment used for
	 * the grenade radius.
	 */
	private static final float CHAOS_MINE_BURST_RADIUS = 2f;

	/**
	 * Fraction of the boosted attack damage the explosion deals, for example 1.5 means 150%.
	 */
	private float percentAttackDamageDealt;
	private float radius;
	private int duration;
	/**
	 * Launch speed handed to the projectile; the no-argument constructor keeps this 1.0 until a
	 * read method overwrites it.
	 */
	private float throwPower = 1.0F;
	private boolean sticky;

	public GrenadeAbility(int learnLevel, int requiredLearnPoints, int requiredUnlearnPoints, int cooldown, float manaCost, float percentAttackDamageDealt, float radius, int duration, float throwPower) {
		// Delegates with sticky set to false.
		this(learnLevel, requiredLearnPoints, requiredUnlearnPoints, cooldown, manaCost, percentAttackDamageDealt, radius, duration, throwPower, false);
	}

	public GrenadeAbility(int learnLevel, int requiredLearnPoints, int requiredUnlearnPoints, int cooldown, float manaCost, float percentAttackDamageDealt, float radius, int duration, float throwPower, boolean sticky) {
		super(learnLevel, requiredLearnPoints, requiredUnlearnPoints, cooldown, manaCost);
		this.percentAttackDamageDealt = percentAttackDamageDealt;
		this.radius = radius;
		this.duration = duration;
		this.throwPower = throwPower;
		this.sticky = sticky;
	}

	/**
	 * Fields keep their defaults (zero, false, throwPower 1.0) until readBits, readNbt or readJson
	 * fills them.
	 */
	public GrenadeAbility() {
		super();
	}

	public float getPercentAttackDamageDealt() {
		return this.percentAttackDamageDealt;
	}

	public float getUnmodifiedRadius() {
		return this.radius;
	}

	/**
	 * A non-living attacker gets the configured radius unchanged; only a LivingEntity goes through
	 * the area-of-effect adjustment.
	 */
	public float getRadius(Entity attacker) {
		var r = getUnmodifiedRadius();
		if (attacker instanceof LivingEntity living)
			r = AreaOfEffectHelper.adjustAreaOfEffect(living, this, r);
		return r;
	}

	public int getDuration() {
		return this.duration;
	}

	public boolean isSticky() {
		return this.sticky;
	}

	/**
	 * The summed gear increase is a fraction applied to the base before the ability percent and
	 * the damage multiplier, e.g. base 10, increase 0.2 gives 12, times percent 1.5 gives 18,
	 * times multiplier 1.1 gives 19.8.
	 */
	protected float getAttackDamage(ServerPlayer player) {
		float base = (float)player.m_21133_(Attributes.f_22281_);
		float attackDamagePercentageIncrease = AttributeSnapshotHelper.getInstance().getSnapshot(player)
				.getAttributeValue(ModGearAttributes.DAMAGE_INCREASE, VaultGearAttributeTypeMerger.floatSum())
				.floatValue();
		float increase = base * attackDamagePercentageIncrease;
		base += increase;
		float damage = base * getPercentAttackDamageDealt();
		damage = damage * PlayerDamageHelper.getDamageMultiplier(player, true, false);
		return damage;
	}

	@Override
	protected Ability.ActionResult doAction(SkillContext context) {
		// Only a ServerPlayer source can cast; any other source falls through to the orElse
		// failure with no entity spawned.
		return context.getSource().as(ServerPlayer.class).map(player -> {
			// Checked before anything is built, so a suppressed cast spawns nothing and reports
			// failure through the action bar message.
			if (AbilitySuppressorTileEntity.hasAbilitySuppressorAround(player)) {
				player.m_5661_(new TextComponent("Ability Suppressor nearby").m_130940_(ChatFormatting.RED), true);
				return Ability.ActionResult.fail();
			}

			float unetchedExplosionDamage = getAttackDamage(player);
			// The damage passed here is unetched; etching effects are carried separately through
			// the hit share and minefield set below.
			VaultGrenade grenade = new VaultGrenade(player.f_19853_, player, unetchedExplosionDamage, getRadius(player), getDuration());
			// The hit share is the sum of two independent etching shares, the ability damage share
			// and the spend-cast share.
			grenade.setEtchingHitShare(EtchingHitShare.of(AbilityEtchings.damageShare(player, this) + AttackAbilityEtchings.spendCastShare(player)));
			grenade.setSticky(isSticky());
			// The minefield is computed from the same unetched damage as the grenade, so etching
			// shares never compound on each other.
			minefieldFor(player, unetchedExplosionDamage).ifPresent(grenade::setMinefield);
			// Aim comes from the player's two rotation values with zero offset and zero
			// inaccuracy; all configuration above happens before the grenade is added to the level
			// on the next line.
			grenade.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, this.throwPower, 0.0F);
			player.f_19853_.m_7967_(grenade);
			player.f_19853_.m_6269_(null, player, ModSounds.CHAOS_CUBE_THROW, SoundSource.PLAYERS, 0.7F, 0.65F);
			player.f_19853_.m_6269_(null, player, ModSounds.CHAOS_CUBE_THROW_CHARGE, SoundSource.PLAYERS, 0.45F, 1.45F);
			// The cooldown starts at once on success instead of waiting for anything further.
			return Ability.ActionResult.successCooldownImmediate();
		}).orElse(Ability.ActionResult.fail());
	}

	// A minefield etching turns its share of the explosion damage into a chaos minefield
	private Optional<ChaosMinefield> minefieldFor(ServerPlayer player, float unetchedExplosionDamage) {
		// With no minefield etching the Optional is empty and the grenade keeps no minefield;
		// otherwise the etching value scales the damage, e.g. 20 damage with 0.25 gives a 5-damage
		// minefield.
		return EtchingHelper.getBestEtchingValue(player, EtchingGearAttributes.MINEFIELD).map(shareOfBlast -> {
			return ChaosMinefield.forThrow(
					unetchedExplosionDamage * shareOfBlast,
					AreaOfEffectHelper.adjustAreaOfEffect(player, this, CHAOS_MINE_BURST_RADIUS)
			);
		});
	}

	public float getThrowPower() {
		return this.throwPower;
	}

	@Override
	public void writeBits(BitBuffer buffer) {
		// Parent data is written first, and readBits must consume fields in exactly this order and
		// with the same adapters or every later value shifts.
		super.writeBits(buffer);
		Adapters.FLOAT.writeBits(Float.valueOf(this.percentAttackDamageDealt), buffer);
		Adapters.FLOAT.writeBits(Float.valueOf(this.radius), buffer);
		// Duration uses the segmented integer adapter here, while NBT and JSON use the plain
		// integer adapter.
		Adapters.INT_SEGMENTED_3.writeBits(Integer.valueOf(this.duration), buffer);
		Adapters.FLOAT.writeBits(Float.valueOf(this.throwPower), buffer);
		Adapters.BOOLEAN.writeBits(Boolean.valueOf(this.sticky), buffer);
	}

	@Override
	public void readBits(BitBuffer buffer) {
		super.readBits(buffer);
		// A missing value reads as zero or false, so a read can set throwPower to 0 even though
		// the field initializer is 1.0.
		this.percentAttackDamageDealt = Adapters.FLOAT.readBits(buffer).orElse(Float.valueOf(0.0F)).floatValue();
		this.radius = Adapters.FLOAT.readBits(buffer).orElse(Float.valueOf(0.0F)).floatValue();
		this.duration = Adapters.INT_SEGMENTED_3.readBits(buffer).orElse(Integer.valueOf(0)).intValue();
		this.throwPower = Adapters.FLOAT.readBits(buffer).orElse(Float.valueOf(0.0F)).floatValue();
		this.sticky = Adapters.BOOLEAN.readBits(buffer).orElse(Boolean.valueOf(false)).booleanValue();
	}

	@Override
	public Optional<CompoundTag> writeNbt() {
		// When the parent produces no tag, no tag is returned and the fields are not written.
		return super.writeNbt().map(nbt -> {
			Adapters.FLOAT.writeNbt(Float.valueOf(this.percentAttackDamageDealt)).ifPresent(t -> nbt.m_128365_("percentAttackDamageDealt", t));
			Adapters.FLOAT.writeNbt(Float.valueOf(this.radius)).ifPresent(t -> nbt.m_128365_("radius", t));
			Adapters.INT.writeNbt(Integer.valueOf(this.duration)).ifPresent(t -> nbt.m_128365_("duration", t));
			Adapters.FLOAT.writeNbt(Float.valueOf(this.throwPower)).ifPresent(t -> nbt.m_128365_("throwPower", t));
			Adapters.BOOLEAN.writeNbt(Boolean.valueOf(this.sticky)).ifPresent(t -> nbt.m_128365_("sticky", t));
			return nbt;
		});
	}

	@Override
	public void readNbt(CompoundTag nbt) {
		super.readNbt(nbt);
		// Absent keys fall back to zero or false rather than leaving the current field values in
		// place.
		this.percentAttackDamageDealt = Adapters.FLOAT.readNbt(nbt.m_128423_("percentAttackDamageDealt")).orElse(Float.valueOf(0.0F)).floatValue();
		this.radius = Adapters.FLOAT.readNbt(nbt.m_128423_("radius")).orElse(Float.valueOf(0.0F)).floatValue();
		this.duration = Adapters.INT.readNbt(nbt.m_128423_("duration")).orElse(Integer.valueOf(0)).intValue();
		this.throwPower = Adapters.FLOAT.readNbt(nbt.m_128423_("throwPower")).orElse(Float.valueOf(0.0F)).floatValue();
		this.sticky = Adapters.BOOLEAN.readNbt(nbt.m_128423_("sticky")).orElse(Boolean.valueOf(false)).booleanValue();
	}

	@Override
	public Optional<JsonObject> writeJson() {
		// The JSON keys match the NBT keys, so both formats describe the same five fields.
		return super.writeJson().map(json -> {
			Adapters.FLOAT.writeJson(Float.valueOf(this.percentAttackDamageDealt)).ifPresent(e -> json.add("percentAttackDamageDealt", e));
			Adapters.FLOAT.writeJson(Float.valueOf(this.radius)).ifPresent(e -> json.add("radius", e));
			Adapters.INT.writeJson(Integer.valueOf(this.duration)).ifPresent(e -> json.add("duration", e));
			Adapters.FLOAT.writeJson(Float.valueOf(this.throwPower)).ifPresent(e -> json.add("throwPower", e));
			Adapters.BOOLEAN.writeJson(Boolean.valueOf(this.sticky)).ifPresent(e -> json.add("sticky", e));
			return json;
		});
	}

	@Override
	public void readJson(JsonObject json) {
		super.readJson(json);
		// As with NBT, a missing JSON key resets its field to zero or false.
		this.percentAttackDamageDealt = Adapters.FLOAT.readJson(json.get("percentAttackDamageDealt")).orElse(Float.valueOf(0.0F)).floatValue();
		this.radius = Adapters.FLOAT.readJson(json.get("radius")).orElse(Float.valueOf(0.0F)).floatValue();
		this.duration = Adapters.INT.readJson(json.get("duration")).orElse(Integer.valueOf(0)).intValue();
		this.throwPower = Adapters.FLOAT.readJson(json.get("throwPower")).orElse(Float.valueOf(0.0F)).floatValue();
		this.sticky = Adapters.BOOLEAN.readJson(json.get("sticky")).orElse(Boolean.valueOf(false)).booleanValue();
	}
}

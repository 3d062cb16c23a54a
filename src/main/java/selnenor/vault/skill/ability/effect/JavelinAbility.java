/*
 * Defines an instant, mana-costed ability that lets a server-side player throw a javelin along
 * his look. On cast it refuses when an ability suppressor is near, then derives the javelin's hit
 * from the player's attack attribute, summed gear damage increase and damage multiplier, as the
 * grenade does, and spawns a thrown JavelinEntity that strikes the first mob on its path. The one
 * tuning value round-trips through bit buffer, NBT and JSON after the parent's data.
 */
package selnenor.vault.skill.ability.effect;

import com.google.gson.JsonObject;

import selnenor.vault.block.entity.AbilitySuppressorTileEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.entity.boss.attack.vessel.JavelinEntity;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.skill.ability.effect.spi.core.Ability;
import selnenor.vault.skill.ability.effect.spi.core.InstantManaAbility;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.util.damage.PlayerDamageHelper;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class JavelinAbility extends InstantManaAbility {
	/**
	 * Fraction of the boosted attack damage the javelin's hit deals, for example 1.5 means 150%.
	 */
	private float percentAttackDamageDealt;

	public JavelinAbility(int learnLevel, int requiredLearnPoints, int requiredUnlearnPoints, int cooldown, float manaCost, float percentAttackDamageDealt) {
		super(learnLevel, requiredLearnPoints, requiredUnlearnPoints, cooldown, manaCost);
		this.percentAttackDamageDealt = percentAttackDamageDealt;
	}

	public JavelinAbility() {
		super();
	}

	public float getPercentAttackDamageDealt() {
		return this.percentAttackDamageDealt;
	}

	/** As {@link GrenadeAbility}'s: base plus gear increase, times the percent and the damage multiplier. */
	protected float getAttackDamage(ServerPlayer player) {
		float base = (float)player.m_21133_(Attributes.f_22281_);
		float attackDamagePercentageIncrease = AttributeSnapshotHelper.getInstance().getSnapshot(player)
				.getAttributeValue(ModGearAttributes.DAMAGE_INCREASE, VaultGearAttributeTypeMerger.floatSum())
				.floatValue();
		base += base * attackDamagePercentageIncrease;
		return base * getPercentAttackDamageDealt() * PlayerDamageHelper.getDamageMultiplier(player, true, false);
	}

	@Override
	protected Ability.ActionResult doAction(SkillContext context) {
		return context.getSource().as(ServerPlayer.class).map(player -> {
			if (AbilitySuppressorTileEntity.hasAbilitySuppressorAround(player)) {
				player.m_5661_(new TextComponent("Ability Suppressor nearby").m_130940_(ChatFormatting.RED), true);
				return Ability.ActionResult.fail();
			}

			player.f_19853_.m_7967_(new JavelinEntity(player.f_19853_, player, getAttackDamage(player)));
			return Ability.ActionResult.successCooldownImmediate();
		}).orElse(Ability.ActionResult.fail());
	}

	@Override
	public void writeBits(BitBuffer buffer) {
		super.writeBits(buffer);
		Adapters.FLOAT.writeBits(Float.valueOf(this.percentAttackDamageDealt), buffer);
	}

	@Override
	public void readBits(BitBuffer buffer) {
		super.readBits(buffer);
		this.percentAttackDamageDealt = Adapters.FLOAT.readBits(buffer).orElse(Float.valueOf(0.0F)).floatValue();
	}

	@Override
	public Optional<CompoundTag> writeNbt() {
		return super.writeNbt().map(nbt -> {
			Adapters.FLOAT.writeNbt(Float.valueOf(this.percentAttackDamageDealt)).ifPresent(t -> nbt.m_128365_("percentAttackDamageDealt", t));
			return nbt;
		});
	}

	@Override
	public void readNbt(CompoundTag nbt) {
		super.readNbt(nbt);
		this.percentAttackDamageDealt = Adapters.FLOAT.readNbt(nbt.m_128423_("percentAttackDamageDealt")).orElse(Float.valueOf(0.0F)).floatValue();
	}

	@Override
	public Optional<JsonObject> writeJson() {
		return super.writeJson().map(json -> {
			Adapters.FLOAT.writeJson(Float.valueOf(this.percentAttackDamageDealt)).ifPresent(e -> json.add("percentAttackDamageDealt", e));
			return json;
		});
	}

	@Override
	public void readJson(JsonObject json) {
		super.readJson(json);
		this.percentAttackDamageDealt = Adapters.FLOAT.readJson(json.get("percentAttackDamageDealt")).orElse(Float.valueOf(0.0F)).floatValue();
	}
}

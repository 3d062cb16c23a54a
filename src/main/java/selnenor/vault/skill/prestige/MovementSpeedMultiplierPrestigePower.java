/*
 * Keeps a multiplier and, on every tick for a server player, attaches or removes a single
 * attribute modifier that scales speedAttribute by it. onTick decides whether the power should
 * apply, and applyModifier brings the player's attribute in line with that decision, so locking or
 * disabling the power undoes the effect on the next tick. The multiplier is serialized after the
 * base power's data in all four formats and defaults to 2.0.
 */
package selnenor.vault.skill.prestige;

import com.google.gson.JsonObject;

import io.netty.buffer.ByteBuf;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.base.TickingSkill;
import selnenor.vault.skill.prestige.core.PrestigePower;
import selnenor.vault.skill.prestige.helper.PrestigeHelper;
import selnenor.vault.skill.source.EntitySkillSource;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public class MovementSpeedMultiplierPrestigePower extends PrestigePower implements TickingSkill {
	
	/**
	 * Fixed identity that lets later ticks find, compare and remove the modifier this class added.
	 */
	private static final UUID MODIFIER_UUID = UUID.fromString("a3f2c8d1-7e4b-4f9a-b6d5-e8c1f0a2b3d4");
	
	/**
	 * Total factor on the attribute, not the added amount; the constructor stores it without
	 * bounds.
	 */
	private double multiplier;
	
	public MovementSpeedMultiplierPrestigePower() {
		this.multiplier = 2.0;
	}
	
	public MovementSpeedMultiplierPrestigePower(int unlockLevel, int learnPointCost, int regretCost, double multiplier) {
		super(unlockLevel, learnPointCost, regretCost);
		this.multiplier = multiplier;
	}
	
	public double getMultiplier() {
		return multiplier;
	}
	
	@Override
	public void onTick(SkillContext context) {
		// Sources that are not entities, and entities that are not server players, leave the
		// attribute untouched.
		if (!(context.getSource() instanceof EntitySkillSource entitySource))
			return;
		
		entitySource.as(ServerPlayer.class).ifPresent(player -> {
			// When this is false the modifier is removed, so the PrestigeHelper disable check
			// takes effect on the next tick.
			boolean shouldApply = this.isUnlocked() && !PrestigeHelper.arePrestigePowersDisabled(player);
			this.applyModifier(player, shouldApply);
		});
	}
	
	private void applyModifier(Player player, boolean shouldApply) {
		AttributeInstance speedAttribute = player.m_21051_(Attributes.f_22279_);
		if (speedAttribute == null)
			return;
		
		AttributeModifier existing = speedAttribute.m_22111_(MODIFIER_UUID);
		
		if (shouldApply) {
			// MULTIPLY_TOTAL multiplies by one plus the amount, so a multiplier of 2.0 gives 1.0
			// and doubles the value, while 1.5 gives 0.5.
			double amount = this.multiplier - 1.0;
			
			// Replace the modifier only when it is missing or its amount changed
			if (existing == null || existing.m_22218_() != amount) {
				// Removing the old modifier first keeps a single modifier with this UUID on the
				// attribute when the amount changes.
				if (existing != null)
					speedAttribute.m_22120_(MODIFIER_UUID);
				
				speedAttribute.m_22118_(new AttributeModifier(
					MODIFIER_UUID,
					"Prestige Movement Speed Multiplier",
					amount,
					AttributeModifier.Operation.MULTIPLY_TOTAL
				));
			}
		} else {
			if (existing != null) {
				speedAttribute.m_22120_(MODIFIER_UUID);
			}
		}
	}
	
	@Override
	public void writeBits(BitBuffer buffer) {
		super.writeBits(buffer);
		Adapters.DOUBLE.writeBits(this.multiplier, buffer);
	}
	
	@Override
	public void readBits(BitBuffer buffer) {
		super.readBits(buffer);
		// Falls back to 2.0, the same value the no-argument constructor sets, when nothing is
		// read.
		this.multiplier = Adapters.DOUBLE.readBits(buffer).orElse(2.0);
	}
	
	@Override
	public Optional<CompoundTag> writeNbt() {
		return super.writeNbt().map(nbt -> {
			Adapters.DOUBLE.writeNbt(this.multiplier).ifPresent(tag -> nbt.m_128365_("multiplier", tag));
			return nbt;
		});
	}
	
	@Override
	public void readNbt(CompoundTag nbt) {
		super.readNbt(nbt);
		this.multiplier = Adapters.DOUBLE.readNbt(nbt.m_128423_("multiplier")).orElse(2.0);
	}
	
	@Override
	public Optional<JsonObject> writeJson() {
		return super.writeJson().map(json -> {
			Adapters.DOUBLE.writeJson(this.multiplier).ifPresent(element -> json.add("multiplier", element));
			return json;
		});
	}
	
	@Override
	public void readJson(JsonObject json) {
		super.readJson(json);
		this.multiplier = Adapters.DOUBLE.readJson(json.get("multiplier")).orElse(2.0);
	}
	
	@Override
	public void writeBytes(ByteBuf buffer) {
		super.writeBytes(buffer);
		Adapters.DOUBLE.writeBytes(this.multiplier, buffer);
	}
	
	@Override
	public void readBytes(ByteBuf buffer) {
		super.readBytes(buffer);
		this.multiplier = Adapters.DOUBLE.readBytes(buffer).orElse(2.0);
	}
	
}

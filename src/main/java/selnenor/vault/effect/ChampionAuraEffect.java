/*
 * Builds status effects that do nothing each tick and act only through attribute modifiers. The
 * public constructor leaves the share supplier null, so such effects use the normal
 * amplifier-based modifier amount. The changingMoveSpeed factory stores a supplier and registers
 * one MULTIPLY_TOTAL movement-speed modifier. The supplier is then read each time the modifier
 * amount is asked for, so a share of 0.2 makes total speed ×1.2.
 */
package selnenor.vault.effect;

import java.util.function.DoubleSupplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class ChampionAuraEffect extends MobEffect {
	private final DoubleSupplier moveSpeedShare;

	public ChampionAuraEffect(ResourceLocation id, MobEffectCategory category, int color) {
		this(id, category, color, null);
	}

	private ChampionAuraEffect(ResourceLocation id, MobEffectCategory category, int color, DoubleSupplier moveSpeedShare) {
		super(category, color);
		this.moveSpeedShare = moveSpeedShare;
		this.setRegistryName(id);
	}

	public static ChampionAuraEffect changingMoveSpeed(ResourceLocation id, MobEffectCategory category, int color, String modifierUuid, DoubleSupplier moveSpeedShare) {
		ChampionAuraEffect effect = new ChampionAuraEffect(id, category, color, moveSpeedShare);
		// The registered amount of 0 is never used while a supplier is set, because m_7048_
		// returns the supplier's value instead.
		effect.m_19472_(Attributes.f_22279_, modifierUuid, 0D, AttributeModifier.Operation.MULTIPLY_TOTAL);
		return effect;
	}

	@Override
	public double m_7048_(int amplifier, AttributeModifier modifier) {
		// Returns the current move speed share when one is set, instead of the amplifier-based value.
		return this.moveSpeedShare != null ? this.moveSpeedShare.getAsDouble() : super.m_7048_(amplifier, modifier);
	}

	/**
	 * Returning false means the tick hook below is never scheduled.
	 */
	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return false;
	}

	@Override
	public void m_6742_(LivingEntity livingEntity, int amplifier) {
		// NO-OP
	}
}

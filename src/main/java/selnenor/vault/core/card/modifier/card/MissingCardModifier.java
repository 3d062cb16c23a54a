/*
 * Stands in for a card modifier whose key is carried only as a string: it has no snapshot
 * attributes, cannot be upgraded with juice, and shows one tooltip line naming the key. The key
 * goes into the bit buffer after the superclass's data, so readBits must read fields in the same
 * order that writeBits wrote them.
 */
package selnenor.vault.core.card.modifier.card;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.TooltipFlag;

public class MissingCardModifier extends CardModifier<CardModifier.Config> {
	private String missingKey;

	/**
	 * The key stays empty and the instance stays unpopulated until readBits sets the key.
	 */
	public MissingCardModifier() {
		super(new Config());
		missingKey = "";
	}

	public MissingCardModifier(String missingKey) {
		super(new Config());
		this.missingKey = missingKey;
		setPopulated(true);
	}

	public String getMissingKey() {
		return missingKey;
	}

	@Override
	public boolean isUpgradableWithJuice() {
		return false;
	}

	@Override
	public List<VaultGearAttributeInstance<?>> getSnapshotAttributes(final int tier) {
		return List.of();
	}

	@Override
	public int getHighlightColor() {
		return 16733525;
	}

	@Override
	public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time, int tier) {
		tooltip.add(new TextComponent("Unknown card (" + missingKey + ")").m_130940_(ChatFormatting.RED));
	}

	@Override
	public MissingCardModifier createSharingConfig() {
		return new MissingCardModifier(missingKey);
	}

	@Override
	public void writeBits(BitBuffer buffer) {
		super.writeBits(buffer);
		Adapters.UTF_8.writeBits(missingKey, buffer);
	}

	@Override
	public void readBits(BitBuffer buffer) {
		super.readBits(buffer);
		// A missing string decodes to the empty key, so the tooltip then reads "Unknown card ()".
		missingKey = Adapters.UTF_8.readBits(buffer).orElse("");
	}
}

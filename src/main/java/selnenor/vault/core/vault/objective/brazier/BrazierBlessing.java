package selnenor.vault.core.vault.objective.brazier;

import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * The run-long buff a brazier grants when lit, stored by modifier id so the live {@link VaultModifier} reference never
 * has to be serialized. A stacks count above one is rendered as "+2 Iron Yield" on the brazier's UI and in the ticker.
 */
public record BrazierBlessing(ResourceLocation modifierId, int stacks, BrazierHeatTier tier) {

    /**
     * Keys for write and read. A blessing saved under these names must keep reading back, so
     * changing them loses stored blessings.
     */
    private static final String MODIFIER_KEY = "Modifier";
    private static final String STACKS_KEY = "Stacks";
    private static final String TIER_KEY = "Tier";

    public Optional<VaultModifier<?>> modifier() {
        return VaultModifierRegistry.getOpt(this.modifierId);
    }

    public String cardTitle() {
        // Falls back to the raw id when the modifier is not registered, so the card still shows a
        // label.
        String name = this.modifier().map(VaultModifier::getDisplayName).orElse(this.modifierId.m_135815_());
        // A single stack shows the bare name on the card, while stacks 2 shows "+2 Iron Yield".
        return this.stacks > 1 ? "+" + this.stacks + " " + name : name;
    }

    public String tickerTitle() {
        String name = this.modifier().map(VaultModifier::getDisplayName).orElse(this.modifierId.m_135815_());
        // Unlike the card, the ticker always carries a plus: stacks 1 gives "+ Iron Yield", stacks
        // 3 gives "+3 Iron Yield".
        return this.stacks > 1 ? "+" + this.stacks + " " + name : "+ " + name;
    }

    public CompoundTag write() {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128359_(MODIFIER_KEY, this.modifierId.toString());
        nbt.m_128405_(STACKS_KEY, this.stacks);
        // The tier is stored by ordinal, so reordering BrazierHeatTier constants changes which
        // tier saved data reads back as.
        nbt.m_128405_(TIER_KEY, this.tier.ordinal());
        return nbt;
    }

    public static Optional<BrazierBlessing> read(CompoundTag nbt) {
        // With no modifier key there is no blessing at all, regardless of stacks or tier.
        if (!nbt.m_128441_(MODIFIER_KEY)) {
            return Optional.empty();
        }
        ResourceLocation modifierId = ResourceLocation.m_135820_(nbt.m_128461_(MODIFIER_KEY));
        if (modifierId == null) {
            return Optional.empty();
        }
        // Missing or zero stacks read as 1. A missing or out-of-range tier reads as WARM through
        // byOrdinal.
        return Optional.of(new BrazierBlessing(modifierId, Math.max(1, nbt.m_128451_(STACKS_KEY)),
                BrazierHeatTier.byOrdinal(nbt.m_128451_(TIER_KEY))));
    }
}

package selnenor.vault.item;

import selnenor.vault.gear.VaultGearRarity;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * An item a scavenger hunt asks for. The colour of its name tells how rare it is, in the colours
 * of the gear rarities.
 */
public class BasicScavengerItem extends BasicItem {
    public BasicScavengerItem(ResourceLocation id) {
        super(id);
    }

    /** The rarity whose colour is that RGB colour (alpha ignored), if any. */
    public static Optional<VaultGearRarity> rarityOfColor(int rgb) {
        int color = rgb & 0xFFFFFF;
        for (VaultGearRarity rarity : VaultGearRarity.values()) {
            if (rarity.getColor().m_131265_() == color) {
                return Optional.of(rarity);
            }
        }
        return Optional.empty();
    }
}

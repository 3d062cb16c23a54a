package selnenor.vault.item;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

/**
 * The magnet of the former magnet system, kept for its perks: a magnet stack may still carry a
 * perk and the power it rolled, which the magnet tooltip shows.
 */
public class LegacyMagnetItem extends BasicItem {
    private static final String PERK = "perk";
    private static final String PERK_POWER = "perkPower";

    public LegacyMagnetItem(ResourceLocation id) {
        super(id);
    }

    /** A magnet perk; the tooltip draws perk n from row n of the magnet icon sheet. */
    public enum Perk implements StringRepresentable {
        NONE,
        VOID,
        RANGE,
        SPEED;

        @Override
        public String m_7912_() {
            return this.name().toLowerCase(Locale.ROOT);
        }
    }

    public static void setPerk(ItemStack stack, Perk perk, float power) {
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_(PERK, perk.name());
        tag.m_128350_(PERK_POWER, power);
    }

    /** What the magnet tooltip shows: three stats, the perk and the perk's power. */
    public static class MagnetTooltip implements TooltipComponent {
        public final int[] stats;
        public final Perk perk;
        public final float perkPower;

        public MagnetTooltip(int[] stats, Perk perk, float perkPower) {
            this.stats = stats;
            this.perk = perk;
            this.perkPower = perkPower;
        }
    }
}

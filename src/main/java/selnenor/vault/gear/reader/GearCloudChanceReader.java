/*
 * Shows a gear cloud chance as a percentage line whose name and color come from the cloud kind. In
 * the detailed view it adds a gray description of that kind.
 */
package selnenor.vault.gear.reader;

import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.cloud.GearCloudKind;
import selnenor.vault.gear.cloud.GearCloudTrigger;
import selnenor.vault.gear.data.VaultGearData;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.ItemStack;

public class GearCloudChanceReader extends DecimalModifierReader.Percentage<Float> {
    private final GearCloudKind kind;

    public GearCloudChanceReader(GearCloudKind kind, GearCloudTrigger trigger) {
        // The label gains " when Hit" only for the WHEN_HIT trigger. Any other trigger gives a
        // label such as "<kind name> Chance", and the tooltip color is taken from the kind.
        super(kind.getDisplayName() + " Chance" + (trigger == GearCloudTrigger.WHEN_HIT ? " when Hit" : ""), kind.getTooltipColor());
        this.kind = kind;
    }

    @Nullable
    @Override
    public MutableComponent getDisplay(VaultGearAttributeInstance<Float> instance, VaultGearData data, VaultGearModifier.AffixType type, ItemStack stack, boolean displayDetail) {
        MutableComponent display = super.getDisplay(instance, data, type, stack, displayDetail);
        // A null display from the parent is returned unchanged, and the description is added only
        // when detail is requested.
        if (display != null && displayDetail) {
            return display.m_7220_(new TextComponent(" (" + this.kind.describe() + ")").m_130940_(ChatFormatting.GRAY));
        }

        return display;
    }
}

package selnenor.vault.client.gui.tooltip.gear;

import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.VaultGearModifier;

import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** What the hovered piece gains or loses versus the piece the player is wearing. */
@OnlyIn(Dist.CLIENT)
record GearComparison(boolean equipped, Map<VaultGearModifier<?>, Component> changes,
        Map<VaultGearAttribute<?>, Component> changesByAttribute, List<Component> lines) {

    /** Nothing to compare against (nothing worn, ineligible, or the comparison is off). */
    static final GearComparison NONE = new GearComparison(false, Map.of(), Map.of(), List.of());

    /** The piece being compared is the very one being worn. */
    static final GearComparison EQUIPPED = new GearComparison(true, Map.of(), Map.of(), List.of());

}

/*
 * Collects every registered item that is a GearModificationItem and builds each one's tooltip for
 * the host player with the NORMAL flag. More than 15 foci must exist, and each tooltip must have
 * more than two lines. No line may contain "the_vault.", so a translation key that was never
 * turned into text fails the test, and the offending line is the failure message.
 */
package selnenor.vault.item;

import selnenor.vault.TestHost;
import selnenor.vault.item.modification.GearModificationItem;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Hovering any modification focus reads in English: its header and its description lines. */
class FocusTooltipTest {

    @Test
    void everyFocusTooltipReadsInEnglish() {
        var player = TestHost.get().getPlayer();
        List<GearModificationItem> foci = ForgeRegistries.ITEMS.getValues().stream()
                .filter(GearModificationItem.class::isInstance).map(GearModificationItem.class::cast).toList();
        assertTrue(foci.size() > 15);
        for (GearModificationItem focus : foci) {
            List<String> lines = new ItemStack(focus).m_41651_(player, TooltipFlag.Default.NORMAL).stream().map(Component::getString).toList();
            assertTrue(lines.size() > 2, lines.toString());
            lines.forEach(line -> assertFalse(line.contains("the_vault."), line));
        }
    }
}

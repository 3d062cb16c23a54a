/*
 * Mixin accessor that reads the formatted character sequence held by a client text tooltip line.
 */
package selnenor.vault.mixin;

import net.minecraft.client.gui.screens.inventory.tooltip.ClientTextTooltip;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientTextTooltip.class)
public interface AccessorClientTextTooltip {
    @Accessor("text")
    FormattedCharSequence getText();
}

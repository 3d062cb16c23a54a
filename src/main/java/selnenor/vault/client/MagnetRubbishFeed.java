/*
 * Forwards rubbish voided by the magnet to the pickup HUD as one labelled line, gated by a client
 * option. Every call uses the same merge key, so repeated voids add to a single line.
 */
package selnenor.vault.client;

import selnenor.vault.client.render.hud.module.PickupNotifierModule;
import selnenor.vault.init.ModOptions;
import selnenor.vault.network.message.ClientboundPickupLineMessage;

import net.minecraft.world.item.ItemStack;

/**
 * Shows rubbish voided by the magnet as a pickup line.
 */
public final class MagnetRubbishFeed {
    /** Accumulates rubbish into one line rather than flooding the feed. */
    private static final String MERGE_KEY = "magnet_rubbish";

    private static final String LABEL = "Rubbish cleared";

    private static final int LABEL_RGB = 0xB98CFF;

    private MagnetRubbishFeed() { }

    /**
     * Shows the voided amount; does nothing for an empty amount or when the option is off.
     */
    public static void show(int amount, ItemStack lastVoided) {
        if (amount <= 0 || !ModOptions.MAGNET_RUBBISH_LINE.getValue()) {
            return;
        }

        // lastVoided supplies the line's item, and the amount is shown in the PLUS style.
        PickupNotifierModule.addLabelledLine(
                MERGE_KEY, lastVoided, LABEL, LABEL_RGB, amount,
                ClientboundPickupLineMessage.AmountStyle.PLUS
        );
    }
}

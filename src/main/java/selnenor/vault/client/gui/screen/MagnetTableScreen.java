package selnenor.vault.client.gui.screen;

import selnenor.vault.VaultMod;

import net.minecraft.resources.ResourceLocation;

/**
 * The magnet table's window art. The table itself no longer opens; its sheet still holds the
 * magnet stat and perk icons that magnet tooltips draw.
 */
public final class MagnetTableScreen {

    public static final ResourceLocation TEXTURE = VaultMod.id("textures/gui/magnet_table.png");

    private MagnetTableScreen() {
    }

}

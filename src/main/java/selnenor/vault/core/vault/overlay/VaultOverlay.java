package selnenor.vault.core.vault.overlay;

import selnenor.vault.VaultMod;

import net.minecraft.resources.ResourceLocation;

/**
 * Textures the vault's screen overlays draw with.
 */
public final class VaultOverlay {
    /**
     * The dark screen edge drawn over the view (curses, danger).
     */
    public static final ResourceLocation VIGNETTE = VaultMod.id("textures/gui/vignette.png");

    private VaultOverlay() {
    }
}

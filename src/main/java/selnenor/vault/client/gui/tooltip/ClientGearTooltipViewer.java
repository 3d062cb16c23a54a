/*
 * Builds a GearTooltipViewer from live client state: whether either shift key is held in the game
 * window, the level from VaultBarOverlay, the client player, the client greed tree, and a fixed
 * true flag.
 */
package selnenor.vault.client.gui.tooltip;

import com.mojang.blaze3d.platform.InputConstants;

import selnenor.vault.client.data.ClientGreedTreeData;
import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.gear.tooltip.GearTooltipViewer;
import selnenor.vault.util.SidedHelper;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Client builder for the shared gear tooltip viewer. */
@OnlyIn(Dist.CLIENT)
public final class ClientGearTooltipViewer {
    /**
     * No instances; only the static create is used.
     */
    private ClientGearTooltipViewer() {
    }

    /**
     * Shift is read once per call, so a viewer keeps the key state from when it was built and a
     * new one must be created to see a change.
     */
    public static GearTooltipViewer create() {
        long window = Minecraft.m_91087_().m_91268_().m_85439_();
        // 340 and 344 are the left and right shift keys
        boolean shift = InputConstants.m_84830_(window, 340) || InputConstants.m_84830_(window, 344);
        return new GearTooltipViewer(shift, VaultBarOverlay.vaultLevel,
                SidedHelper.getClientPlayer(), ClientGreedTreeData.getTree(), true);
    }
}

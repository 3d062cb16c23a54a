/*
 * Shows the vault map in a near-full-window screen. The constructor adds the map element with a
 * 20-unit margin and a dark nine-slice frame behind it. The key handler closes the screen on
 * Escape or either bound key, and passes every other key to the base screen.
 */
package selnenor.vault.client.gui.screen.map;

import com.mojang.blaze3d.platform.InputConstants;

import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.screen.AbstractElementScreen;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.stat.DetailedRoomStat;
import selnenor.vault.core.vault.stat.DiscoveredRoomStat;
import selnenor.vault.core.vault.stat.DiscoveredTunnelStat;
import selnenor.vault.init.ModKeybinds;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.TextComponent;

public class FullScreenMapScreen extends AbstractElementScreen {

    private final Vault vault;

    public FullScreenMapScreen(Vault vault, DiscoveredRoomStat room, DiscoveredTunnelStat tunnels) {
        // Passes no detailed room data, so the map element receives null for it.
        this(vault, room, tunnels, null);
    }

    public FullScreenMapScreen(Vault vault, DiscoveredRoomStat room, DiscoveredTunnelStat tunnels, DetailedRoomStat detailedRooms) {
        super(new TextComponent("Vault Map"), ScreenRenderers.getImmediate(), ScreenTooltipRenderer::create);

        // The screen's bounds are the window dimensions read here, minus 60 on each axis.
        this.setGuiSize(Spatials.size(Minecraft.m_91087_().m_91268_().m_85443_() - 60, Minecraft.m_91087_().m_91268_().m_85444_() - 60));

        this.vault = vault;

        // The map sits at z 1 with a 20-unit margin on each side, so its width is the window size
        // minus 40; for example, 480 becomes 440.
        IngameVaultMapElement<?> ingameVaultMapElement = new IngameVaultMapElement<>(
                Spatials.positionXYZ(20, 20, 1),
                Spatials.size(Minecraft.m_91087_().m_91268_().m_85445_() - 2 * 20, Minecraft.m_91087_().m_91268_().m_85446_() - 2 * 20),
                vault, room, tunnels, detailedRooms
        );

        addElement(ingameVaultMapElement);

        // The frame starts at (19,19) and is 2 larger than the map, which leaves a one-unit
        // border. At z 0 it stays behind the map.
        addElement(new NineSliceElement<>(Spatials.positionXYZ(19, 19, 0).size(Minecraft.m_91087_().m_91268_().m_85445_() - 2 * 20 + 2, Minecraft.m_91087_().m_91268_().m_85446_() - 2 * 20 + 2), ScreenTextures.INSET_DARK_GREY_BACKGROUND));
    }

    public Vault getVault() {
        return vault;
    }

    // Escape, the inventory key or the map key closes the screen
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Builds the key from both codes so the inventory mapping can be matched against it.
        InputConstants.Key mouseKey = InputConstants.m_84827_(keyCode, scanCode);
        // 256 is the GLFW Escape key code. The map keybind is compared by raw key code only.
        if (keyCode == 256 || Minecraft.m_91087_().f_91066_.f_92092_.isActiveAndMatches(mouseKey) || keyCode == ModKeybinds.openVaultMap.getKey().m_84873_()) {
            this.m_7379_();
            return true;
        }

        // Any other key goes to the base screen.
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
}

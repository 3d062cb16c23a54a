/*
 * Edits a path node's key, index and visualise flag and sends them to the server. Both text fields
 * and the toggle start from the container's values, and nothing is sent until Save and Close,
 * which reads the fields, sends one update message with the node position and closes the screen.
 * Close shuts the screen without sending anything. Key presses reach the text fields before the
 * screen's own key handling.
 */
package selnenor.vault.client.gui.screen.block;

import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.NineSliceButtonElement;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.element.NineSliceTextInputElement;
import selnenor.vault.client.gui.framework.element.ToggleButtonElement;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.screen.AbstractElementContainerScreen;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.container.DragonPathNodeContainer;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ServerboundDragonPathNodeUpdateMessage;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

public class DragonPathNodeScreen extends AbstractElementContainerScreen<DragonPathNodeContainer> {

    private NineSliceTextInputElement<?> keyInput;
    private NineSliceTextInputElement<?> indexInput;
    private boolean visualise;


    public DragonPathNodeScreen(DragonPathNodeContainer container, Inventory inventory, Component title) {
        super(container, inventory, title, ScreenRenderers.getBuffered(), ScreenTooltipRenderer::new);

        this.setGuiSize(Spatials.size(176, 134));

        this.addElement(new NineSliceElement(Spatials.positionXY(0, 0).size(this.getGuiSpatial()), ScreenTextures.DEFAULT_WINDOW_BACKGROUND)
                .layout(this.translateWorldSpatial()));
        this.addElement(this.keyInput = new NineSliceTextInputElement(Spatials.positionXY(8, 10).size(80, 18), ScreenTextures.INSET_DARK_GREY_BACKGROUND, Minecraft.m_91087_().f_91062_)
                .setPlaceholderText("Key")
                .setText(container.getPathKey())
                .layout(this.translateWorldSpatial()));
        this.addElement(this.indexInput = new NineSliceTextInputElement(Spatials.positionXY(8, 30).size(80, 18), ScreenTextures.INSET_DARK_GREY_BACKGROUND, Minecraft.m_91087_().f_91062_)
                .setPlaceholderText("Index")
                .setText(container.getPathIndex() + "")
                .layout(this.translateWorldSpatial()));

        // The flag is held locally: the toggle's action flips it and its label reads it back as
        // TRUE or FALSE.
        this.visualise = container.isVisualising();

        this.addElement(new ToggleButtonElement(Spatials.positionXY(90, 20).size(80, 20),
                new TextComponent("Visualise"), () -> this.visualise ? "TRUE" : "FALSE", () -> this.visualise = !this.visualise)
                .layout(this.translateWorldSpatial()));

        this.addElement(new NineSliceButtonElement(Spatials.positionXY(8, 80).size(100, 20), ScreenTextures.BUTTON_EMPTY_GREEN_TEXTURES, this::saveAndClose)
                .label(() -> new TextComponent("Save and Close"))
                .layout(this.translateWorldSpatial()));

        this.addElement(new NineSliceButtonElement(Spatials.positionXY(8, 105).size(100, 20), ScreenTextures.BUTTON_EMPTY_BLUE_TEXTURES, this::m_7379_)
                .label(() -> new TextComponent("Close"))
                .layout(this.translateWorldSpatial()));
    }

    @Override
    public void m_7861_() {
        super.m_7861_();

        // After the parent's teardown, a flag on the client's keyboard handler is switched off.
        this.f_96541_.f_91068_.m_90926_(false);
    }

    private void saveAndClose() {
        String key = this.keyInput.getText().trim();
        // The parsed value is clamped to Integer.MIN_VALUE / 2 .. Integer.MAX_VALUE / 2, so
        // "2000000000" is sent as 1073741823, while "abc" becomes 0.
        int index = Mth.m_14045_(parseIndex(this.indexInput.getText()), Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2);

        // The key is sent trimmed, so "  a " is saved as "a".
        ModNetwork.CHANNEL.sendToServer(new ServerboundDragonPathNodeUpdateMessage(this.f_97732_.getNodePos(), key, index, this.visualise));
        this.m_7379_();
    }

    private static int parseIndex(String text) {
        // Empty text or a lone minus sign, as left while typing a negative number, is read as 0
        // rather than rejected.
        if (text == null || text.isEmpty() || text.equals("-")) {
            return 0;
        }

        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // A key consumed by either field never reaches the screen's default handling; only
        // unconsumed keys fall through to super.
        if (this.keyInput.m_7933_(keyCode, scanCode, modifiers) || this.indexInput.m_7933_(keyCode, scanCode, modifiers)) {
            return true;
        }

        return super.m_7933_(keyCode, scanCode, modifiers);
    }
}

/*
 * Shows a window listing players the client can spectate, built from a list of tags each carrying
 * "uuid" and "name" strings. The open method parses that list into entries, sizes the window to
 * between one and six rows of the player list, and adds the background, title, list and a Reload
 * button. Reload only sends a request to the server; this screen does not rebuild its own list.
 */
package selnenor.vault.client.gui.screen;

import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.element.NineSliceButtonElement;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.screen.AbstractElementScreen;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.RequestSpectatorListMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;

public class SpectatorSelectionScreen extends AbstractElementScreen {

    private static final int WIDTH = 150;
    private static final int LIST_X = 8;
    private static final int LIST_Y = 22;
    private static final int FOOTER_HEIGHT = 32;
    private static final int VISIBLE_ROWS = 6;

    public static void open(ListTag list) {
        // A new screen replaces whatever is open, so every list received builds a fresh screen.
        Minecraft.m_91087_().m_91152_(new SpectatorSelectionScreen(list));
    }

    private SpectatorSelectionScreen(ListTag list) {
        super(new TextComponent("Spectate Player"), ScreenRenderers.getImmediate(), ScreenTooltipRenderer::create);

        List<SpectatorPlayerListContainerElement.Entry> entries = new ArrayList<>();
        // A null list yields no entries, and the window still reserves one empty row.
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                CompoundTag tag = list.m_128728_(i);
                entries.add(new SpectatorPlayerListContainerElement.Entry(
                    UUID.fromString(tag.m_128461_("uuid")),
                    tag.m_128461_("name")
                ));
            }
        }

        // Size the list to its content, between one and VISIBLE_ROWS rows.
        int rows = Math.max(1, Math.min(entries.size(), VISIBLE_ROWS));
        // Zero entries give 26 pixels of list height, and ten entries are capped at six rows (146
        // pixels), with the rest reached by scrolling.
        int listHeight = SpectatorPlayerListContainerElement.heightFor(rows);
        // With six rows the window is 150 wide and 22 + 146 + 32 = 200 tall.
        this.setGuiSize(Spatials.size(WIDTH, LIST_Y + listHeight + FOOTER_HEIGHT));

        this.addElement(new NineSliceElement<>(
            Spatials.positionXY(0, 0).size(this.imageWidth, this.imageHeight),
            ScreenTextures.DEFAULT_WINDOW_BACKGROUND
        ).layout(this.translateWorldSpatial()));

        MutableComponent title = new TextComponent("Vault Spectator List");
        title.m_130948_(Style.f_131099_.m_178520_(0xFF3F3F3F));

        this.addElement(new LabelElement<>(Spatials.positionXYZ(LIST_X, 8, 2), title, LabelTextStyle.defaultStyle())
            .layout(this.translateWorldSpatial()));

        this.addElement(new SpectatorPlayerListContainerElement(
            Spatials.positionXY(LIST_X, LIST_Y).size(this.imageWidth - 16, listHeight),
            entries
        ).layout(this.translateWorldSpatial()));

        this.addElement(new NineSliceButtonElement<>(
            Spatials.positionXY((this.imageWidth / 2) - 50, this.imageHeight - 25).size(100, 20),
            ScreenTextures.BUTTON_EMPTY_TEXTURES,
            () -> ModNetwork.CHANNEL.sendToServer(new RequestSpectatorListMessage())
        ).label(() -> new TextComponent("Reload")).layout(this.translateWorldSpatial()));
    }

    @Override
    public boolean m_7043_() {
        // The game keeps running while the list is open.
        return false;
    }
}

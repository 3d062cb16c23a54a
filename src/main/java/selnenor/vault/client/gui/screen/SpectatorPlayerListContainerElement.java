/*
 * Builds a scrollable list of players, one button per Entry, each showing the player's name and
 * head. Clicking a button asks the server to start spectating that player's UUID. Rows are stacked
 * at a fixed pitch from a small top margin, and heightFor uses the same numbers so a containing
 * screen can size the view to fit a given number of rows.
 */
package selnenor.vault.client.gui.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.NineSliceButtonElement;
import selnenor.vault.client.gui.framework.element.VerticalScrollClipContainer;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.Padding;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.StartSpectatingPlayerMessage;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public class SpectatorPlayerListContainerElement extends VerticalScrollClipContainer<SpectatorPlayerListContainerElement> {

    /** Height contributed by each player row, so callers can size the view precisely. */
    private static final int ENTRY_HEIGHT = 24;

    private static final int BUTTON_HEIGHT = 20;
    private static final int TOP_MARGIN = 2;

    public SpectatorPlayerListContainerElement(ISpatial spatial, List<Entry> entries) {
        super(spatial, Padding.of(TOP_MARGIN, 0));

        // Rows sit at y 2, 26, 50, and so on. Each 20-high button leaves a 4-pixel gap before the
        // next.
        int y = TOP_MARGIN;
        for (Entry entry : entries) {
            PlayerButton row = new PlayerButton(Spatials.positionXY(0, y).size(0, BUTTON_HEIGHT), entry);
            // Buttons start with width 0, and the layout step sets them to the container's inner
            // width minus one.
            this.addElement(row.layout((screen, gui, layout, world) -> world.width(this.innerWidth() - 1)));
            y += ENTRY_HEIGHT;
        }
    }

    /** Total content height for {@code rows} entries, including the top margin. */
    public static int heightFor(int rows) {
        // For example, three rows need 3 * 24 + 2 = 74 pixels.
        return rows * ENTRY_HEIGHT + TOP_MARGIN;
    }

    /** One player row: a clickable button with the player's name plus their head. */
    private static class PlayerButton extends NineSliceButtonElement<PlayerButton> {

        private final Entry entry;

        public PlayerButton(ISpatial spatial, Entry entry) {
            super(spatial, ScreenTextures.BUTTON_EMPTY_TEXTURES,
                    () -> ModNetwork.CHANNEL.sendToServer(new StartSpectatingPlayerMessage(entry.uuid())));
            this.entry = entry;
            this.label(() -> new TextComponent(entry.name()));
        }

        @Override
        public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY,
                float partialTick) {
            super.render(renderer, poseStack, mouseX, mouseY, partialTick);

            // If the client knows the player's info, use their real skin; otherwise fall back
            // to the default skin for their UUID.
            PlayerInfo info = Minecraft.m_91087_().m_91403_().m_104949_(this.entry.uuid());
            ResourceLocation skin = info != null
                    ? info.m_105337_()
                    : DefaultPlayerSkin.m_118627_(this.entry.uuid());

            poseStack.m_85836_();
            // The 16-pixel head sits 2 pixels in from the button's top-left corner, on top of the
            // already drawn button.
            poseStack.m_85837_(this.x() + 2, this.y() + 2, 0.0);
            renderHead(poseStack, skin, 16);
            poseStack.m_85849_();
        }
    }

    /** Blits the face and hat layers of a 64x64 skin, scaled to {@code size}x{@code size}. */
    private static void renderHead(PoseStack poseStack, ResourceLocation skin, int size) {
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157429_(1f, 1f, 1f, 1f);
        // The skin is bound to texture slot 0, which the blits below sample.
        RenderSystem.m_157456_(0, skin);

        int u1 = 8, v1 = 8; // face
        int u2 = 40, v2 = 8; // hat

        GuiComponent.m_93160_(poseStack, 0, 0, size, size, u1, v1, 8, 8, 64, 64);
        // The hat layer comes from the same 8x8 size at u 40 and is drawn after the face, so it
        // overlays it.
        GuiComponent.m_93160_(poseStack, 0, 0, size, size, u2, v2, 8, 8, 64, 64);
    }

    public record Entry(UUID uuid, String name) {
    }
}

/*
 * Lets a patron change how their Patreon status is shown, through two on/off toggles (colour and
 * emblem) and one button for each tier the player holds. The constructor reads the display data
 * object from ClientPatreonDisplayData once and builds every element inside a fixed 150×180
 * window. Each click writes the new value into that object's fields, sends the whole object to the
 * server as a PatreonDisplaySettingsMessage.C2S, and then updates the widgets to match.
 */
package selnenor.vault.client.gui.screen;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.data.ClientPatreonDisplayData;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.ButtonElement;
import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.element.NineSliceButtonElement;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.screen.AbstractElementScreen;
import selnenor.vault.client.gui.framework.screen.layout.ScreenLayout;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.IPosition;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.PatreonDisplaySettingsMessage;
import selnenor.vault.world.data.PlayerPatreonDisplayData;
import selnenor.vault.www.patreon.PatreonManager;
import selnenor.vault.www.patreon.PatreonTier;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.TextComponent;

import org.jetbrains.annotations.NotNull;

public class PatreonDisplaySettingsScreen extends AbstractElementScreen {

    /**
     * The one object that every update method writes to and sends; the click lambdas read its
     * current fields to decide the next state.
     */
    private final PlayerPatreonDisplayData.PatreonDisplay data;

    private ToggleButton colourToggleButton;
    private ToggleButton emblemToggleButton;
    /**
     * Kept so that updateSelectedDisplayTier can visit every tier button again after a selection;
     * the key is the tier each button selects.
     */
    private Map<PatreonTier, NineSliceButtonElement<?>> tierButtons = new LinkedHashMap<>();

    public PatreonDisplaySettingsScreen() {
        super(new TextComponent("Patreon Display Settings"), ScreenRenderers.getBuffered(), ScreenTooltipRenderer::create);

        this.setGuiSize(Spatials.size(150, 180));

        this.data = ClientPatreonDisplayData.getData();

        this.addElement(new NineSliceElement<>(
                Spatials.size(150, 180),
                ScreenTextures.DEFAULT_WINDOW_BACKGROUND
        ).layout(this.translateWorldSpatial()));

        this.addElement(new LabelElement<>(
                Spatials.positionXY(8,8),
                new TextComponent("Patreon Display Settings")
                        .m_130940_(ChatFormatting.DARK_GRAY),
                        LabelTextStyle.defaultStyle()
        ).layout(this.translateWorldSpatial()));

        this.addElement(new LabelElement<>(
                Spatials.positionXY(8, 26),
                new TextComponent("Show Colour")
                        .m_130940_(ChatFormatting.DARK_GRAY),
                LabelTextStyle.defaultStyle()
        ).layout(this.translateWorldSpatial()));

        // x is 8, plus the value m_92895_ gives for the same "Show Colour" text, plus 4, so the
        // toggle follows the end of its label. The lambda negates the flag at click time, so each
        // click flips whatever is stored now.
        this.colourToggleButton = new ToggleButton(
              Spatials.positionXY(8 + Minecraft.m_91087_().f_91062_.m_92895_("Show Colour") + 4, 26),
                () -> this.updateColourState(!this.data.enableColour),
                this.data.enableColour
        ).layout(this.translateWorldSpatial());
        this.addElement(this.colourToggleButton);

        this.addElement(new LabelElement<>(
                Spatials.positionXY(8, 44),
                new TextComponent("Show Emblem")
                        .m_130940_(ChatFormatting.DARK_GRAY),
                LabelTextStyle.defaultStyle()
        ).layout(this.translateWorldSpatial()));

        // Uses the same placement and flip logic as the colour toggle, measured against "Show
        // Emblem" on the row at y 44.
        this.emblemToggleButton = new ToggleButton(
                Spatials.positionXY(8 + Minecraft.m_91087_().f_91062_.m_92895_("Show Emblem") + 4, 44),
                () -> this.updateEmblemState(!this.data.enableEmblem),
                this.data.enableEmblem
        ).layout(this.translateWorldSpatial());
        this.addElement(this.emblemToggleButton);

        this.addElement(new LabelElement<>(
                Spatials.positionXY(8, 62),
                new TextComponent("Display Patreon Tier")
                        .m_130940_(ChatFormatting.DARK_GRAY),
                LabelTextStyle.defaultStyle()
        ).layout(this.translateWorldSpatial()));

        int y = 0;
        // Builds one button per tier that PatreonManager returns for the local player's m_142081_
        // value, in that order.
        for (PatreonTier tier : PatreonManager.getInstance().getPatreonTiers(Minecraft.m_91087_().f_91074_.m_142081_())) {
            // Buttons are 15 tall and start at y 74 with a 20 step, leaving a 5-pixel gap; the
            // third tier sits at y 114. The current displayTier starts disabled to mark it as
            // selected. The label is the tier prefix, a space, then the enum name with only its
            // first letter upper case, so TIER reads "Tier".
            NineSliceButtonElement<?> btn = new NineSliceButtonElement<>(
                    Spatials.positionXYZ(8, 74 + y, 10).size(100, 15),
                    ScreenTextures.BUTTON_EMPTY_GREEN_TEXTURES,
                    () -> this.updateSelectedDisplayTier(tier)
            )
                    .setDisabled(tier == this.data.displayTier)
                    .label(() -> tier.getPrefix().m_130946_(" ")
                            .m_7220_(new TextComponent(tier.name().substring(0, 1).toUpperCase() + tier.name().substring(1).toLowerCase())))
                    .layout(this.translateWorldSpatial());
            this.addElement(btn);
            this.tierButtons.put(tier, btn);
            y += 20;
        }
    }

    /**
     * The order is store, send, then redraw state; the message carries the whole object, so the
     * emblem flag and the tier go along with it.
     */
    private void updateColourState(boolean isEnabled) {
        this.data.enableColour = isEnabled;
        ModNetwork.CHANNEL.sendToServer(new PatreonDisplaySettingsMessage.C2S(this.data));
        this.colourToggleButton.setEnabled(isEnabled);
    }

    private void updateEmblemState(boolean isEnabled) {
        this.data.enableEmblem = isEnabled;
        ModNetwork.CHANNEL.sendToServer(new PatreonDisplaySettingsMessage.C2S(this.data));
        this.emblemToggleButton.setEnabled(isEnabled);
    }

    private void updateSelectedDisplayTier(PatreonTier state) {
        this.data.displayTier = state;
        ModNetwork.CHANNEL.sendToServer(new PatreonDisplaySettingsMessage.C2S(this.data));
        // Recomputes the flag for every button, so the new tier is disabled and the one selected
        // before becomes clickable again.
        this.tierButtons.forEach((t,b) -> {
            b.setDisabled(t == this.data.displayTier);
        });
        // Asks for a fresh layout once the disabled states have changed.
        ScreenLayout.requestLayout();
    }

    @Override
    public void m_6305_(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        // Only passes through to the inherited rendering.
        super.m_6305_(poseStack, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private static class ToggleButton extends ButtonElement<ToggleButton> {

        /**
         * Holds the on/off look, kept apart from the disabled state that the base class reports
         * through isDisabled.
         */
        private boolean isEnabled;

        public ToggleButton(IPosition position, Runnable onClick, boolean isEnabled) {
            // The OFF textures given to super are not what is drawn, because render picks ON or
            // OFF on every frame.
            super(position, ScreenTextures.LANDSCAPE_BUTTON_TOGGLE_OFF_TEXTURES, onClick);
            this.isEnabled = isEnabled;
        }

        @Override
        public void setEnabled(boolean enabled) {
            // Only records the flag; render reads it on the next frame to choose the texture set.
            this.isEnabled = enabled;
        }

        @Override
        public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
            ButtonTextures textures = this.isEnabled ? ScreenTextures.LANDSCAPE_BUTTON_TOGGLE_ON_TEXTURES : ScreenTextures.LANDSCAPE_BUTTON_TOGGLE_OFF_TEXTURES;
            // The chosen set resolves its texture from the disabled state and whether the mouse is
            // over the button, with false as the third argument.
            TextureAtlasRegion texture = textures.selectTexture(this.isDisabled(), this.containsMouse(mouseX, mouseY), false);
            renderer.render(texture, poseStack, this.worldSpatial);
        }

    }


}

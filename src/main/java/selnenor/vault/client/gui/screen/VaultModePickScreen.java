/*
 * Shows a full-screen confirm modal that asks the player to pick one of three vault modes, each
 * with a line saying what death costs. CASUAL and NORMAL are picked directly. HARDCORE first swaps
 * the modal content to a warning page, whose Back choice brings the picker back. A pick sends the
 * mode to the server and closes the screen. If the screen was built with returnToStatistics,
 * closing asks the server to open the statistics screen on its first tab.
 */
package selnenor.vault.client.gui.screen;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.button.VaultButtonTint;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.element.ConfirmModalElement;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.screen.AbstractElementScreen;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.screen.player.element.StatTabContainerElement;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ServerboundOpenStatisticsMessage;
import selnenor.vault.network.message.ServerboundPickVaultModeMessage;
import selnenor.vault.world.VaultMode;

import java.util.List;

import javax.annotation.Nonnull;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;

public class VaultModePickScreen extends AbstractElementScreen {

    /**
     * Z position used both when creating the modal and in its layout callback.
     */
    private static final int MODAL_Z = 300;

    private final boolean returnToStatistics;
    private final ConfirmModalElement<?> modal;
    /**
     * Set on the first close, so the close steps, including the statistics request, run at most
     * once.
     */
    private boolean leaving;

    public VaultModePickScreen(boolean returnToStatistics) {
        super(
            new TextComponent("Pick your vault mode"),
            ScreenRenderers.getBuffered(),
            ScreenTooltipRenderer::create
        );
        this.returnToStatistics = returnToStatistics;
        this.modal = new ConfirmModalElement<>(Spatials.positionXYZ(0, 0, MODAL_Z));
        // The layout callback takes the screen's current width and height, so the modal always
        // covers the whole screen.
        addElement(modal.layout((screen, gui, parent, world) -> world
            .positionXYZ(0, 0, MODAL_Z)
            .size(screen.width(), screen.height())));
        // Opening the picker in the constructor gives the modal its content before the screen is
        // first shown.
        showPicker();
    }

    private void showPicker() {
        modal.open(new ConfirmModalElement.Content(
            f_96539_,
            List.of(
                new TextComponent("Your Beginner's Grace ends at level 20."),
                TextComponent.f_131282_,
                modeLine(VaultMode.CASUAL,
                    "Keep your items and only lose the run's XP when you die."),
                TextComponent.f_131282_,
                modeLine(VaultMode.NORMAL,
                    "Keep your XP, but buy your items back with gold when you die."),
                TextComponent.f_131282_,
                modeLine(VaultMode.HARDCORE,
                    "Keep your XP, but your items are gone for good when you die.")
            ),
            List.of(
                ConfirmModalElement.Choice.clickTwice(modeName(VaultMode.CASUAL),
                    () -> pick(VaultMode.CASUAL)),
                ConfirmModalElement.Choice.clickTwice(modeName(VaultMode.NORMAL),
                    () -> pick(VaultMode.NORMAL)),
                ConfirmModalElement.Choice.clickTwice(modeName(VaultMode.HARDCORE),
                    this::showHardcoreWarning)
            ),
            null,
            adminFootnote()
        ));
    }

    /**
     * Replaces the modal's content rather than opening a second modal. The confirm choice is built
     * with Choice.of instead of clickTwice and is tinted DANGER.
     */
    private void showHardcoreWarning() {
        modal.open(new ConfirmModalElement.Content(
            modeColored("Play Hardcore?", VaultMode.HARDCORE),
            List.of(
                new TextComponent("When you die in a vault, everything you carry is gone for good."),
                TextComponent.f_131282_,
                new TextComponent("There's no spirit to buy back, and your party can't revive you.")
            ),
            List.of(
                ConfirmModalElement.Choice.of(new TextComponent("Play Hardcore"),
                    () -> pick(VaultMode.HARDCORE)).tinted(VaultButtonTint.DANGER),
                ConfirmModalElement.Choice.of(new TextComponent("Back"), this::showPicker)
            ),
            null,
            adminFootnote()
        ));
    }

    private static MutableComponent modeName(VaultMode mode) {
        return modeColored(mode.getDisplayName(), mode);
    }

    private static MutableComponent modeColored(String text, VaultMode mode) {
        return new TextComponent(text).m_130938_(s -> s.m_131148_(mode.getColor()));
    }

    /**
     * The colon is appended to the coloured name, so it takes the mode colour. The description is
     * appended to the plain root and keeps the default style.
     */
    private static Component modeLine(VaultMode mode, String whatDeathCosts) {
        return new TextComponent("")
            .m_7220_(modeName(mode).m_7220_(new TextComponent(":")))
            .m_7220_(new TextComponent(" " + whatDeathCosts));
    }

    private static Component adminFootnote() {
        return new TextComponent("Only an admin can change it later.")
            .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC);
    }

    /**
     * Closing right after sending means the statistics return in m_7379_ also follows a pick.
     */
    private void pick(VaultMode mode) {
        ModNetwork.sendToServer(new ServerboundPickVaultModeMessage(mode));
        m_7379_();
    }

    /**
     * Left empty so that no background fill is drawn behind the modal.
     */
    @Override
    protected void renderBackgroundFill(@Nonnull PoseStack poseStack) {
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * StatTabContainerElement.openOnTabNextTime(0) is called before the open request is sent, so
     * the reopened statistics screen starts on tab 0.
     */
    @Override
    public void m_7379_() {
        if (leaving) {
            return;
        }
        leaving = true;
        super.m_7379_();
        if (returnToStatistics) {
            StatTabContainerElement.openOnTabNextTime(0);
            ModNetwork.sendToServer(ServerboundOpenStatisticsMessage.INSTANCE);
        }
    }
}

/*
 * Builds a fixed-size panel with a name field, one checkbox row per TeamSharing value, and Cancel
 * and Create buttons, stacked top to bottom by a running y offset. The checkboxes read and flip
 * the sharing set. Create, Enter in the name field, Cancel and Escape all end in returnToTeamTab,
 * which closes this screen, queues the statistics tab and asks the server for the statistics
 * screen. The leaving flag makes that exit happen only once, so a repeated click or key press
 * sends nothing more.
 */
package selnenor.vault.client.gui.screen.player;

import selnenor.vault.client.gui.button.VaultButtonTint;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.CheckButtonElement;
import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.element.NineSliceButtonElement;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.element.NineSliceTextInputElement;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.render.Tooltips;
import selnenor.vault.client.gui.framework.screen.AbstractElementScreen;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.client.gui.screen.player.element.StatTabContainerElement;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ServerboundOpenStatisticsMessage;
import selnenor.vault.network.message.ServerboundTeamActionMessage;
import selnenor.vault.world.data.TeamSharing;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.sounds.SoundEvents;

import org.lwjgl.glfw.GLFW;

/**
 * Team-creation screen. The player names a new team and sets the inventory-sharing scopes, seeded
 * from {@link TeamSharing#DEFAULT_FOR_NEW_TEAMS}; Create sends the team-creation action and Cancel
 * returns to the Team tab.
 */
public class CreateTeamScreen extends AbstractElementScreen {
    private static final int GUI_WIDTH  = 190;
    private static final int MARGIN     = 8; // inset of the content; also the button gap
    private static final int CHECKBOX_SIZE = 20; // the sharing checkbox's square footprint
    private static final int SHARING_ROW_SPACING = 22; // rows stack checkbox-tall so they never overlap
    private static final int GUI_HEIGHT_WITHOUT_SHARING_ROWS = 100;
    /**
     * The window grows by 22 px for each sharing scope; three scopes would give 100 + 66 = 166.
     */
    private static final int GUI_HEIGHT = GUI_HEIGHT_WITHOUT_SHARING_ROWS + TeamSharing.values().length * SHARING_ROW_SPACING;
    private static final int BUTTON_HEIGHT = 20;
    private static final int TOOLTIP_WRAP_WIDTH = 170; // hover descriptions wrap to this width
    private static final TextColor TEXT_COLOR   = TextColor.m_131266_(0x3F3F3F);
    private static final TextColor MUTED_TEXT_COLOR = TextColor.m_131270_(ChatFormatting.DARK_GRAY);
    private static final int TEAM_NAME_TEXT_RGB = 0xFF3F3F3F;

    // Seeded from the player-facing defaults; the player adjusts before creating.
    private final EnumSet<TeamSharing> sharing = TeamSharing.copyOf(TeamSharing.DEFAULT_FOR_NEW_TEAMS);

    private final NineSliceTextInputElement<?> teamNameInput;
    /**
     * Set only in returnToTeamTab and never cleared; createTeam and m_7379_ return at once when it
     * is true.
     */
    private boolean leaving;

    public CreateTeamScreen() {
        super(new TextComponent("Create Team"), ScreenRenderers.getBuffered(), ScreenTooltipRenderer::create);

        this.setGuiSize(Spatials.size(GUI_WIDTH, GUI_HEIGHT));
        this.addElement(new NineSliceElement<>(Spatials.size(GUI_WIDTH, GUI_HEIGHT), ScreenTextures.DEFAULT_WINDOW_BACKGROUND)
            .layout(this.translateWorldSpatial()));

        // The content width is 190 - 16 = 174 px, shared by the name field and the button row.
        int centerContentWidth = GUI_WIDTH - (MARGIN * 2);
        this.addElement(new LabelElement<>(Spatials.positionXY(8, 7), this.f_96539_.m_6881_().m_130948_(Style.f_131099_.m_131148_(TEXT_COLOR)), LabelTextStyle.defaultStyle())
            .layout(this.translateWorldSpatial()));

        // Running layout cursor: the Name label is at 22, the 14 px field at 33, and the first
        // sharing row at 33 + 14 + 8 = 55.
        int y = 22;
        this.addMutedLabel("Name", y);
        y += 11;
        // The field starts focused, keeps at most 20 characters and sends Enter to createTeam, so
        // Enter shares the leaving guard with the Create button.
        this.teamNameInput = this.addElement(new NineSliceTextInputElement<>(Spatials.positionXYZ(8, y, 5).size(centerContentWidth, 9 + 5),
            ScreenTextures.INSET_GREY_BACKGROUND, Minecraft.m_91087_().f_91062_)
            .setPlaceholderText("Team name")
            .setMaxLength(20)
            .setTextColor(TEAM_NAME_TEXT_RGB)
            .onEnterPressed(text -> this.createTeam())
            .setFocused(true)
            .layout(this.translateWorldSpatial()));
        y += 9 + 5 + MARGIN;

        // One checkbox row per sharing scope; checkbox and label show its description on hover.
        for (TeamSharing shared : TeamSharing.values()) {
            this.addSharingRow(shared, y);
            y += SHARING_ROW_SPACING;
        }
        // Placed 2 px below where another sharing row would start.
        this.addMutedLabel("Only Stash can change later.", y + 2);

        // The buttons are anchored to the bottom: GUI_HEIGHT minus 28 leaves an 8 px margin under
        // the 20 px row.
        int buttonY = GUI_HEIGHT - MARGIN - BUTTON_HEIGHT;
        // Each button is (174 - 8) / 2 = 83 px wide. Create starts at 16 + 83 = 99 and ends at
        // 182, which leaves the same 8 px margin on the right.
        int cancelWidth = (centerContentWidth - MARGIN) / 2;
        // Cancel calls m_7379_ directly, so the button and Escape take the same guarded exit.
        this.addElement(new NineSliceButtonElement<>(Spatials.positionXY(MARGIN, buttonY)
            .size(cancelWidth, BUTTON_HEIGHT),
            ScreenTextures.BUTTON_EMPTY_TEXTURES, this::m_7379_)
            .label(() -> new TextComponent("Cancel"))
            .layout(this.translateWorldSpatial()));
        this.addElement(new NineSliceButtonElement<>(Spatials.positionXY(MARGIN * 2 + cancelWidth, buttonY)
            .size(cancelWidth, BUTTON_HEIGHT),
            ScreenTextures.BUTTON_EMPTY_TEXTURES, this::createTeam)
            .tint(VaultButtonTint.CONFIRM)
            .label(() -> new TextComponent("Create Team"))
            .layout(this.translateWorldSpatial()));
    }

    private void addMutedLabel(String text, int y) {
        this.addElement(new LabelElement<>(Spatials.positionXY(MARGIN, y), new TextComponent(text).m_130948_(Style.f_131099_.m_131148_(MUTED_TEXT_COLOR)), LabelTextStyle.defaultStyle())
            .layout(this.translateWorldSpatial()));
    }

    private void addSharingRow(TeamSharing shared, int y) {
        // Labels start 6 px to the right of the checkbox, at x 34, and get 190 - 34 - 8 = 148 px
        // of width. The y + 6 offset lowers the 9 px text within the 20 px checkbox.
        int labelX = MARGIN + CHECKBOX_SIZE + 6;
        // The checked state is a supplier over the sharing set, so it reflects every toggle. The
        // tooltip is also a supplier, so describeSharing runs each time it is needed.
        this.addElement(new CheckButtonElement(Spatials.positionXY(MARGIN, y).size(CHECKBOX_SIZE, CHECKBOX_SIZE), () -> this.toggleSharing(shared))
            .setChecked(() -> this.sharing.contains(shared))
            .tooltip(Tooltips.multi(() -> describeSharing(shared)))
            .layout(this.translateWorldSpatial()));
        // The label carries the same tooltip as the checkbox, so hovering over either one shows
        // the scope's description.
        this.addElement(new LabelElement<>(Spatials.positionXY(labelX, y + 6), Spatials.size(GUI_WIDTH - labelX - MARGIN, 9),
            new TextComponent("Share " + shared.getDisplayName()).m_130948_(Style.f_131099_.m_131148_(TEXT_COLOR)),
            LabelTextStyle.defaultStyle())
            .tooltip(Tooltips.multi(() -> describeSharing(shared)))
            .layout(this.translateWorldSpatial()));
    }

    private void toggleSharing(TeamSharing shared) {
        // EnumSet.remove reports whether the scope was present, and the scope is added only when
        // it was absent. Each click therefore flips membership exactly once.
        if (!this.sharing.remove(shared)) this.sharing.add(shared);
        playClickSound();
    }

    private void createTeam() {
        if (this.leaving) return; // already creating/leaving (Enter or double-click)
        playClickSound();
        // The name is sent as typed, together with the current sharing set. The screen then leaves
        // without waiting for any reply.
        ServerboundTeamActionMessage.create(this.teamNameInput.getText(), this.sharing);
        this.returnToTeamTab();
    }

    @Override
    public void m_7379_() {
        if (this.leaving) return; // already creating/leaving
        playClickSound();
        this.returnToTeamTab();
    }

    // Closes this screen and reopens the statistics screen on the Team tab. m_7379_ (onClose) covers Escape too.
    private void returnToTeamTab() {
        // The flag is raised first so that any re-entry during the close is ignored.
        this.leaving = true;
        // super.m_7379_ is called instead of this class's override, which would return at once
        // because leaving is now true.
        super.m_7379_();
        // The tab choice is recorded before the open request is sent.
        StatTabContainerElement.openOnTabNextTime(2);
        ModNetwork.CHANNEL.sendToServer(ServerboundOpenStatisticsMessage.INSTANCE);
    }

    @Override
    public void m_96624_() {
        super.m_96624_();
        // The name field receives its per-tick onUpdate only through this call.
        this.teamNameInput.onUpdate();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) { // keyPressed
        // Escape is kept away from the name field, which could otherwise consume it while focused;
        // it falls through to super, which handles closing.
        if (keyCode != GLFW.GLFW_KEY_ESCAPE && this.teamNameInput.m_7933_(keyCode, scanCode, modifiers)) return true;
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) { // charTyped
        // Typed characters go to the name field first and reach super only when the field does not
        // consume them.
        return this.teamNameInput.m_5534_(codePoint, modifiers) || super.m_5534_(codePoint, modifiers);
    }

    @Override
    public boolean m_7043_() { // isPauseScreen
        return false;
    }

    /** Hover text for a sharing scope: its name and its description, wrapped to the tooltip width. */
    private static List<Component> describeSharing(TeamSharing shared) {
        // The first line names the scope, and the description follows, wrapped to 170 px in grey.
        List<Component> lines = new ArrayList<>();
        lines.add(new TextComponent("Share " + shared.getDisplayName()));
        lines.addAll(UIHelper.wrapToTooltipLines(shared.getDescription(), TOOLTIP_WRAP_WIDTH, ChatFormatting.GRAY));
        return lines;
    }

    private static void playClickSound() {
        // Used by toggles, Create and Cancel. createTeam and m_7379_ call it only after their
        // leaving check, so an ignored repeat makes no sound.
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
    }
}

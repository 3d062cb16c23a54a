/*
 * HUD module that drives the modifier model and its view each frame and exposes their settings.
 * prepareRenderContext refreshes the model and lays out its cells while in a vault. Outside one,
 * it clears the model and lays out sample cells for the editor, or nothing otherwise. The render
 * methods then draw that last layout; the feed is passed only inside a vault. A feed-only draw
 * covers the state where the HUD key hides modules. Position, size, alignment and per-row count
 * are read from and written to ModOptions, so the module keeps no settings of its own.
 */
package selnenor.vault.client.render.hud.module.vault;

import selnenor.vault.client.gui.screen.options.OptionsMenuTab;
import selnenor.vault.client.gui.screen.options.entry.CycleEntry;
import selnenor.vault.client.gui.screen.options.entry.OptionBindings;
import selnenor.vault.client.hud.HudEntries;
import selnenor.vault.client.hud.HudEntry;
import selnenor.vault.client.hud.HudShow;
import selnenor.vault.client.render.HudPosition;
import selnenor.vault.client.render.hud.module.context.ModuleRenderContext;
import selnenor.vault.client.render.hud.module.settings.ModuleSetting;
import selnenor.vault.client.render.hud.module.settings.OptionEntrySetting;
import selnenor.vault.client.render.hud.module.settings.SliderSetting;
import selnenor.vault.client.render.hud.module.settings.ToggleButtonSetting;
import selnenor.vault.client.util.ClientScheduler;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.init.ModOptions;
import selnenor.vault.util.Alignment;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.TextComponent;

public class VaultModifiersModule extends InVaultModule<ModuleRenderContext>  {

    /**
     * Id for the module and the key used to look up its HUD entry.
     */
    private static final String KEY = "vault_modifiers";

    /**
     * Model and view persist across frames, so timings, fades and the feed carry over.
     */
    private final VaultModifierHudModel model = new VaultModifierHudModel();
    private final VaultModifierHudView view = new VaultModifierHudView();

    public VaultModifiersModule() {
        super(KEY, "Vault Modifiers", "Displays modifiers applied to the current vault.");
    }

    @Override
    public void prepareRenderContext(ModuleRenderContext context) {
        super.prepareRenderContext(context);

        // One frame time is read here and passed to both refresh and layout, so they agree.
        double nowMs = ClientScheduler.INSTANCE.getFrameMillis();
        // A missing vault in the context's custom data is treated as being outside a vault.
        Vault vault = context.getCustomData("vault", null);

        if (vault != null) {
            Listener listener = context.getCustomData("listener", null);
            // The tick lets the model skip repeat refreshes within a tick and spot gaps between
            // them.
            this.model.refresh(vault, listener, ClientScheduler.INSTANCE.getTick(), nowMs);
            this.view.layout(this.model.cells(), alignment(), perRow(), ModOptions.HUD_MODIFIERS_COMPACT.getValue(),
                    showsNames(context), listRoomHeight(context), nowMs);
        } else {
            // Clearing outside a vault makes the next vault start fresh, with staggered arrivals
            // and no feed spam.
            this.model.clear();
            // Outside the editor an empty list is laid out, so nothing shows. The preview never
            // uses compact mode or names and is given zero room height.
            this.view.layout(context.isEditing() ? this.model.sampleCells() : List.of(),
                    alignment(), perRow(), false, false, 0F, nowMs);
        }
    }

    // Names show only outside the editor, with the option on and the HUD key held.
    private boolean showsNames(ModuleRenderContext context) {
        // In the editor names stay off, so the preview always shows icons.
        return !context.isEditing()
                && ModOptions.HUD_MODIFIERS_TAB_NAMES.getValue()
                && HudEntries.isHoldKeyDown();
    }

    // From the anchor to the screen edge the column grows into, in the module's own units.
    private float listRoomHeight(ModuleRenderContext context) {
        float scale = getScale();
        int anchorY = getPosition().getScaledY(context.getScreenHeight());
        // Example: screen 480 high, anchor at y 100. Top alignment leaves 380 px below, bottom
        // leaves 100 above, and middle uses the full 480. At scale 2, 380 px becomes 190 units.
        int roomPx = switch (alignment().getVertical()) {
            case TOP -> context.getScreenHeight() - anchorY;
            case MIDDLE -> context.getScreenHeight();
            case BOTTOM -> anchorY;
        };
        return roomPx / scale;
    }

    private static Alignment alignment() {
        return ModOptions.VAULT_MODIFIERS_ALIGNMENT.getValue();
    }

    private static int perRow() {
        return ModOptions.HUD_MODIFIERS_PER_ROW.getValue().resolve();
    }

    @Override
    protected void renderVault(ModuleRenderContext context, Vault vault, Listener listener) {
        // The timer style is read on every frame, so an option change shows at once.
        this.view.render(context.getPoseStack(), ModOptions.HUD_MODIFIERS_TIMER.getValue(), this.model.feed(),
                ClientScheduler.INSTANCE.getFrameMillis());
    }

    @Override
    protected void renderEditing(ModuleRenderContext context) {
        // The editor preview renders with no feed lines.
        this.view.render(context.getPoseStack(), ModOptions.HUD_MODIFIERS_TIMER.getValue(), List.of(),
                ClientScheduler.INSTANCE.getFrameMillis());
    }

    @Override
    public boolean drawsWhileKeyHidden() {
        return true;
    }

    @Override
    protected void renderModuleWhileKeyHidden(ModuleRenderContext context) {
        // Only inside a vault is the feed drawn alone, so change messages stay visible while the
        // rest of the module is hidden.
        if (context.getCustomData("vault", null) != null) {
            this.view.renderFeedOnly(context.getPoseStack(), this.model.feed(), ClientScheduler.INSTANCE.getFrameMillis());
        }
    }

    @Override
    public HudPosition getPosition() {
        return ModOptions.VAULT_MODIFIERS_POSITION.getValue();
    }

    @Override
    public void setPosition(HudPosition pos) {
        ModOptions.VAULT_MODIFIERS_POSITION.setValue(pos);
    }

    @Override
    public float getScale() {
        return ModOptions.VAULT_MODIFIERS_SIZE.getValue().floatValue();
    }

    @Override
    public void resetToDefaultPosition() {
        // Resets placement and visibility options only; per-row, compact, timer and name options
        // keep their values.
        ModOptions.VAULT_MODIFIERS_POSITION.resetToDefault();
        ModOptions.VAULT_MODIFIERS_SIZE.resetToDefault();
        ModOptions.SHOW_VAULT_MODIFIERS_ALWAYS.resetToDefault();
        ModOptions.VAULT_MODIFIERS_ALIGNMENT.resetToDefault();
    }

    @Override
    public int baseWidth(ModuleRenderContext context) {
        // Size comes from the view's most recent layout, made in prepareRenderContext.
        return this.view.boxWidth();
    }

    @Override
    public int baseHeight(ModuleRenderContext context) {
        return this.view.boxHeight();
    }

    @Override
    public boolean isHidden(ModuleRenderContext context) {
        // The show-always option and the editor both override the Screen check.
        return !ModOptions.SHOW_VAULT_MODIFIERS_ALWAYS.getValue() && Screen.m_96639_() && !context.isEditing();
    }

    // Whether this module's HUD entry is not switched off.
    private static boolean shownAtAll() {
        HudEntry entry = HudEntries.byId(KEY);
        // A missing entry counts as shown.
        return entry == null || entry.show() != HudShow.OFF;
    }

    @Override
    public List<ModuleSetting> getSettings() {
        // A new settings list is built on every call; each entry reads and writes its ModOptions
        // value directly.
        return List.of(
                new SliderSetting("size", new TextComponent("Size"),
                        new TextComponent("Controls the size of the modifiers."),
                        () -> new TextComponent("Size"),
                        ModOptions.VAULT_MODIFIERS_SIZE::getValue,
                        ModOptions.VAULT_MODIFIERS_SIZE::setValue),
                new OptionEntrySetting("per_row", section -> OptionBindings.cycle(ModOptions.HUD_MODIFIERS_PER_ROW,
                        OptionsMenuTab.HUD, section, "Per Row",
                        "Auto: 4 at GUI scale 4 and up, 5 at 3, 8 at 2 or less.", List.of(
                                CycleEntry.Choice.of(ModifierHudPerRow.AUTO, "Auto"),
                                CycleEntry.Choice.of(ModifierHudPerRow.FOUR, "4"),
                                CycleEntry.Choice.of(ModifierHudPerRow.FIVE, "5"),
                                CycleEntry.Choice.of(ModifierHudPerRow.EIGHT, "8")))),
                new OptionEntrySetting("compact", section -> OptionBindings.toggle(ModOptions.HUD_MODIFIERS_COMPACT,
                        OptionsMenuTab.HUD, section, "Compact",
                        "At most two rows. The last spot shows how many more there are.")),
                new OptionEntrySetting("timer", section -> OptionBindings.cycle(ModOptions.HUD_MODIFIERS_TIMER,
                        OptionsMenuTab.HUD, section, "Timed Ones",
                        "How the time left shows on timed modifiers, like the ones from Temporal Shards.", List.of(
                                CycleEntry.Choice.of(ModifierHudTimer.TEXT, "mm:ss"),
                                CycleEntry.Choice.of(ModifierHudTimer.RING, "Timer ring")))),
                new OptionEntrySetting("tab_names", section -> OptionBindings.toggle(
                        ModOptions.HUD_MODIFIERS_TAB_NAMES, OptionsMenuTab.HUD, section,
                        "Hold Tab Shows Names",
                        "Holding the HUD key turns the icons into a list with names and time left.")
                        .shownWhen(VaultModifiersModule::shownAtAll)),
                new ToggleButtonSetting("vertical_alignment", new TextComponent("Vertical Alignment"),
                        new TextComponent("Controls the vertical alignment of the modifiers in the HUD."),
                        () -> alignment().getVertical().getFormattedName(),
                        () -> ModOptions.VAULT_MODIFIERS_ALIGNMENT.setValue(alignment().setVertical(
                                alignment().getVertical() == Alignment.Vertical.BOTTOM
                                        ? Alignment.Vertical.TOP
                                        : Alignment.Vertical.BOTTOM))),
                new ToggleButtonSetting("horizotal_alignment", new TextComponent("Horizontal Alignment"),
                        new TextComponent("Controls the horizontal alignment of the modifiers in the HUD."),
                        () -> alignment().getHorizontal().getFormattedName(),
                        () -> {
                            // Cycles horizontal alignment through all values in declaration order,
                            // wrapping from the last back to the first. The vertical toggle above
                            // only flips between top and bottom, and moves a middle setting to
                            // bottom.
                            Alignment.Horizontal[] horizontals = Alignment.Horizontal.values();
                            Alignment.Horizontal next = horizontals[
                                    (alignment().getHorizontal().ordinal() + 1) % horizontals.length];
                            ModOptions.VAULT_MODIFIERS_ALIGNMENT.setValue(alignment().setHorizontal(next));
                        }));
    }

    @Override
    protected Alignment getAnchorPoint() {
        // Anchor uses the same alignment option as the layout, so the two always agree.
        return alignment();
    }
}

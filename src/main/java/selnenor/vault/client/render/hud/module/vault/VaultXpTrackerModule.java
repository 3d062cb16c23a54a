/*
 * Draws a HUD panel that shows the XP earned in the current vault as a total plus four sources,
 * with optional fading +XP popups below it. renderVault passes live data from the
 * ClientVaultXpTracker singleton, and renderEditing passes a fixed sample. Both go through
 * renderTracker, which draws the lines from buildLines and then the popups. baseWidth and
 * baseHeight size the panel from the same lines. isHidden decides visibility from the display mode
 * and keeps its toggle state in static fields. Position, scale, mode and the popup flag all live
 * in ModOptions, which the settings list reads and writes.
 */
package selnenor.vault.client.render.hud.module.vault;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.data.ClientVaultXpTracker;
import selnenor.vault.client.render.HudPosition;
import selnenor.vault.client.render.hud.module.context.ModuleRenderContext;
import selnenor.vault.client.render.hud.module.settings.ModuleSetting;
import selnenor.vault.client.render.hud.module.settings.SliderSetting;
import selnenor.vault.client.render.hud.module.settings.ToggleButtonSetting;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.init.ModKeybinds;
import selnenor.vault.init.ModOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;

public class VaultXpTrackerModule extends InVaultModule<ModuleRenderContext> {

    /**
     * Vertical step between stacked lines; popups use this plus 2 pixels so they sit a little
     * further apart.
     */
    private static final int LINE_HEIGHT = 10;
    /**
     * Static, so every instance of the module shares one toggle state. Outside a vault isHidden
     * returns before reaching these fields, so the toggle state carries over into the next vault.
     */
    private static boolean toggledVisible = false;
    private static boolean wasKeyDown = false;

    public VaultXpTrackerModule() {
        super("vault_xp_tracker", "Vault XP Tracker", "Tracks experience earned during a vault run.");
    }

    @Override
    protected void renderVault(ModuleRenderContext context, Vault vault, Listener listener) {
        ClientVaultXpTracker tracker = ClientVaultXpTracker.getInstance();
        renderTracker(context, tracker.getBreakdown(), tracker.getNotifications(), false);
    }

    @Override
    protected void renderEditing(ModuleRenderContext context) {
        // The sample parts 420 + 310 + 250 + 254 add up to the total of 1234, so the editor
        // preview looks consistent.
        ClientVaultXpTracker.VaultXpBreakdown preview = new ClientVaultXpTracker.VaultXpBreakdown(1234f, 420f, 310f, 250f, 254f);
        renderTracker(context, preview, ClientVaultXpTracker.getInstance().createPreviewNotifications(), true);
    }

    private void renderTracker(ModuleRenderContext context, ClientVaultXpTracker.VaultXpBreakdown breakdown,
                               List<ClientVaultXpTracker.XpNotification> notifications,
                               boolean editing) {
        PoseStack poseStack = context.getPoseStack();
        Font font = Minecraft.m_91087_().f_91062_;

        List<TextLine> lines = buildLines(breakdown);
        // After the five lines y is 50, which is where the popups start.
        int y = 0;

        for (TextLine line : lines) {
            font.m_92750_(poseStack, line.text, 0, y, line.color);
            y += LINE_HEIGHT;
        }

        if (ModOptions.VAULT_XP_TRACKER_NOTIFICATIONS.getValue() && !notifications.isEmpty()) {
            renderNotifications(poseStack, font, notifications, y);
        }
    }

    private void renderNotifications(PoseStack poseStack, Font font, List<ClientVaultXpTracker.XpNotification> notifications, int startY) {
        int offset = 0;
        for (ClientVaultXpTracker.XpNotification notification : notifications) {
            float alpha = notification.getAlpha();
            // Fully faded popups are skipped without taking a slot, so the ones still visible
            // close up the gap.
            if (alpha <= 0f) {
                continue;
            }

            // The translation is applied inside a pushed pose that is popped after drawing, so
            // offsets don't build up across popups.
            poseStack.m_85836_();
            // A popup slides down as it fades, by up to 4 pixels. With startY 50, slot 1 and alpha
            // 0.5, it is drawn at 50 + 12 + 2 = 64.
            float eased = startY + offset * (LINE_HEIGHT + 2) + (1f - alpha) * 4f;
            poseStack.m_85837_(0, eased, 0);

            int color = applyAlpha(notification.getType().getColor(), alpha);
            font.m_92750_(poseStack, notification.getDisplayText(), 0, 0, color);

            poseStack.m_85849_();
            offset++;
        }
    }

    private int applyAlpha(int base, float alpha) {
        // Alpha is clamped so the top byte stays within 4..255, as the font renderer draws a byte
        // below 4 fully opaque; alpha 0.5 gives 127, i.e. 0x7F000000. Any alpha already in base is
        // replaced.
        int a = Math.max(4, (int) (Mth.m_14036_(alpha, 0f, 1f) * 255.0F)) << 24;
        return a | (base & 0xFFFFFF);
    }

    /**
     * The header is opaque white and is followed by chests, ores, mobs and other, in that fixed
     * order, each in its XpType colour; baseWidth measures these same lines.
     */
    private List<TextLine> buildLines(ClientVaultXpTracker.VaultXpBreakdown breakdown) {
        List<TextLine> lines = new ArrayList<>();
        lines.add(new TextLine(String.format(Locale.ROOT, "Vault XP: %s", formatXp(breakdown.total())), 0xFFFFFFFF));
        lines.add(new TextLine(String.format(Locale.ROOT, "  Chests: %s", formatXp(breakdown.chests())), ClientVaultXpTracker.XpType.CHESTS.getColor()));
        lines.add(new TextLine(String.format(Locale.ROOT, "  Ores: %s", formatXp(breakdown.ores())), ClientVaultXpTracker.XpType.ORES.getColor()));
        lines.add(new TextLine(String.format(Locale.ROOT, "  Mobs: %s", formatXp(breakdown.mobs())), ClientVaultXpTracker.XpType.MOBS.getColor()));
        lines.add(new TextLine(String.format(Locale.ROOT, "  Other: %s", formatXp(breakdown.other())), ClientVaultXpTracker.XpType.OTHER.getColor()));
        return lines;
    }

    private String formatXp(float value) {
        // Values within 0.05 of a whole number print as integers, others with one decimal. For
        // example, 12.96 prints as 13, 12.5 as 12.5, and 12.03 as 12.
        if (Math.abs(value - Math.round(value)) < 0.05f) {
            return Integer.toString(Math.round(value));
        }
        return String.format(Locale.ROOT, "%.1f", value);
    }

    @Override
    protected int baseWidth(ModuleRenderContext context) {
        Font font = Minecraft.m_91087_().f_91062_;
        ClientVaultXpTracker.VaultXpBreakdown breakdown = ClientVaultXpTracker.getInstance().getBreakdown();
        if (context.isEditing()) {
            // The editing sample uses .5 values, so "1234.5" is measured; this is at least as wide
            // as the "1234" that renderEditing draws.
            breakdown = new ClientVaultXpTracker.VaultXpBreakdown(1234.5f, 420f, 310.5f, 250f, 254f);
        }

        // The base width is the pixel width of the widest of the five lines.
        int width = buildLines(breakdown).stream()
                .map(TextLine::text)
                .mapToInt(font::m_92895_)
                .max()
                .orElse(60);

        // Popups widen the panel only when enabled. The same live or preview list that rendering
        // uses is measured, and faded entries count too.
        if (ModOptions.VAULT_XP_TRACKER_NOTIFICATIONS.getValue()) {
            List<ClientVaultXpTracker.XpNotification> notifications = context.isEditing()
                    ? ClientVaultXpTracker.getInstance().createPreviewNotifications()
                    : ClientVaultXpTracker.getInstance().getNotifications();
            for (ClientVaultXpTracker.XpNotification notification : notifications) {
                width = Math.max(width, font.m_92895_(notification.getDisplayText()));
            }
        }

        return width;
    }

    @Override
    protected int baseHeight(ModuleRenderContext context) {
        // The extra line for popups is a fixed reserve: the height is 60 with popups on and 50
        // with them off, whatever the number of popups.
        if (ModOptions.VAULT_XP_TRACKER_NOTIFICATIONS.getValue()) {
            return LINE_HEIGHT * 6;
        }
        return LINE_HEIGHT * 5;
    }

    @Override
    public HudPosition getPosition() {
        return ModOptions.VAULT_XP_TRACKER_POSITION.getValue();
    }

    @Override
    public void setPosition(HudPosition pos) {
        ModOptions.VAULT_XP_TRACKER_POSITION.setValue(pos);
    }

    @Override
    public float getScale() {
        return ModOptions.VAULT_XP_TRACKER_SCALE.getValue();
    }

    @Override
    public void resetToDefaultPosition() {
        // A reset also restores the display mode and the popup flag, not only position and scale.
        ModOptions.VAULT_XP_TRACKER_POSITION.resetToDefault();
        ModOptions.VAULT_XP_TRACKER_SCALE.resetToDefault();
        ModOptions.VAULT_XP_TRACKER_DISPLAY_MODE.resetToDefault();
        ModOptions.VAULT_XP_TRACKER_NOTIFICATIONS.resetToDefault();
    }


    @Override
    public boolean isHidden(ModuleRenderContext context) {
        // The order of checks matters: ALWAYS shows the panel even outside a vault, and DISABLED
        // always hides it. TOGGLE and HOLD only show inside an active vault.
        DisplayMode mode = ModOptions.VAULT_XP_TRACKER_DISPLAY_MODE.getValue();
        if (mode == DisplayMode.ALWAYS) {
            return false;
        }
        if (mode == DisplayMode.DISABLED) {
            return true;
        }
        boolean inVault = ClientVaults.getActive().isPresent();
        if (!inVault) {
            return true;
        }
        // A keybind that isn't registered counts as not pressed, so HOLD hides the panel and
        // TOGGLE never flips.
        boolean isKeyDown = ModKeybinds.holdXpTracker != null && ModKeybinds.holdXpTracker.m_90857_();
        if (mode == DisplayMode.HOLD) {
            return !isKeyDown;
        }
        // Toggle mode flips visibility on the key's press edge only
        if (isKeyDown && !wasKeyDown) {
            toggledVisible = !toggledVisible;
        }

        // Press edges are found by comparing with the previous call, so a release must be seen
        // between two presses. Holding the key flips the state only once.
        wasKeyDown = isKeyDown;
        return !toggledVisible;
    }

    @Override
    public List<ModuleSetting> getSettings() {
        // The slider works in scale minus 0.5 and adds the 0.5 back when saving, so a slider value
        // of 0.5 stores a scale of 1.0.
        return List.of(
                new ToggleButtonSetting(
                        "display_mode",
                        new TextComponent("State"),
                        new TextComponent("Always: always visible, Toggle: press key to toggle, Hold: visible while holding key."),
                        () -> ModOptions.VAULT_XP_TRACKER_DISPLAY_MODE.getValue().getDisplayName(),
                        () -> {
                            DisplayMode current = ModOptions.VAULT_XP_TRACKER_DISPLAY_MODE.getValue();
                            // Each click cycles ALWAYS, TOGGLE, HOLD, DISABLED and then back to
                            // ALWAYS.
                            ModOptions.VAULT_XP_TRACKER_DISPLAY_MODE.setValue(current.next());
                        }
                ),
                new ToggleButtonSetting(
                        "notifications",
                        new TextComponent("Popups"),
                        new TextComponent("Toggles floating +XP notifications."),
                        () -> ModOptions.VAULT_XP_TRACKER_NOTIFICATIONS.getValue() ? "ON" : "OFF",
                        () -> ModOptions.VAULT_XP_TRACKER_NOTIFICATIONS.setValue(!ModOptions.VAULT_XP_TRACKER_NOTIFICATIONS.getValue())
                ),
                new SliderSetting(
                        "size",
                        new TextComponent("Size"),
                        new TextComponent("Controls the size of the XP tracker"),
                        () -> new TextComponent("Size"),
                        () -> ModOptions.VAULT_XP_TRACKER_SCALE.getValue()-0.5f,
                        value -> ModOptions.VAULT_XP_TRACKER_SCALE.setValue(value+0.5f)
                )
        );
    }

    /**
     * Pairs a line's text with its ARGB colour.
     */
    private record TextLine(String text, int color) {
    }

    public enum DisplayMode {
        ALWAYS("Always"),
        TOGGLE("Toggle"),
        HOLD("Hold"),
        DISABLED("Disabled");

        private final String displayName;

        DisplayMode(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public DisplayMode next() {
            DisplayMode[] values = values();
            // Wraps around past the last constant: DISABLED has ordinal 3, and (3 + 1) % 4 = 0
            // gives ALWAYS.
            return values[(this.ordinal() + 1) % values.length];
        }
    }
}

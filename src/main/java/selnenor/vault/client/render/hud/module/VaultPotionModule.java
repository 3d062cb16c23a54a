/*
 * Draws the player's active potion bottle as a HUD icon, optionally inside a slot frame from
 * widgets.png, with a cooldown cover and a charge counter on top. renderModule decides which stack
 * to show, then drawPotion compares the charge count with the previous frame to start a drink or
 * refill bounce, scales the icon by the combined bounce factor, and layers the cover and counter
 * above it. The tracked stack, charge count and bounce start times are per-instance state carried
 * from frame to frame. Layout and toggles are read from ModOptions on every call.
 */
package selnenor.vault.client.render.hud.module;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.render.HudPosition;
import selnenor.vault.client.render.hud.InventoryHudHelper;
import selnenor.vault.client.render.hud.modern.HudBarMotion;
import selnenor.vault.client.render.hud.modern.ModernHud;
import selnenor.vault.client.render.hud.module.context.ModuleRenderContext;
import selnenor.vault.client.render.hud.module.settings.ModuleSetting;
import selnenor.vault.client.render.hud.module.settings.ToggleButtonSetting;
import selnenor.vault.init.ModOptions;
import selnenor.vault.item.bottle.ActivePotion;
import selnenor.vault.item.bottle.BottleItem;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public class VaultPotionModule extends AbstractHudModule<ModuleRenderContext> {

    private static final ResourceLocation WIDGETS = ResourceLocation.withDefaultNamespace("textures/gui/widgets.png");

    // --- widgets.png regions ---
    // Region of widgets.png used as the slot frame; the icon is inset by ICON_IN_FRAME on both axes.
    private static final int SLOT_FRAME_U = 60;
    private static final int SLOT_FRAME_V = 23;
    private static final int SLOT_FRAME_SIZE = 22;
    /**
     * The frame is 22 px and the 16 px icon sits 3 px in on each side: 3 + 16 + 3 = 22.
     */
    private static final int ICON_IN_FRAME = 3;
    private static final int ICON_SIZE = 16;

    // Duration and strength of the bounce played when a charge is drunk / refilled.
    private static final double DRINK_POP_MS = 300.0;
    /**
     * Each bounce is timed from its own start timestamp, so a drink and a refill can overlap and
     * their scales multiply.
     */
    private static final float DRINK_POP_STRENGTH = 0.30f;
    private static final double CHARGE_POP_MS = 250.0;
    private static final float CHARGE_POP_STRENGTH = 0.25f;

    // Half-transparent white cover for the potion cooldown
    private static final int COOLDOWN_COVER_ARGB = 0x7FFFFFFF;
    /**
     * Colours are RGB only; white is used while charges remain, red once the count is zero or
     * below.
     */
    private static final int COUNT_RGB = 0x00FFFFFF;
    private static final int EMPTY_COUNT_RGB = 0x00FF5555;
    // Position of the charge count relative to the icon
    private static final int COUNT_RIGHT = 17;
    /**
     * COUNT_RIGHT is the right edge of the text, not its left; with ox = 3 and a text width of 6,
     * the text starts at x = 3 + 17 - 6 = 14.
     */
    private static final int COUNT_TOP = 9;

    // Z offset that lifts the cooldown cover and the counter above the item
    private static final float TEXT_DEPTH = 200.f;

    /**
     * Compared by reference, not by contents, so a different stack object with the same item
     * counts as a new bottle.
     */
    private ItemStack trackedStack = ItemStack.f_41583_;
    /**
     * -1 means no charge count is known yet, and then no bounce can be started.
     */
    private int trackedCharges = -1;
    /**
     * Both start times begin a billion ms back, far past the 300 and 250 ms bounce durations.
     */
    private double drinkAtMs = -1_000_000_000.0;
    private double chargeAtMs = -1_000_000_000.0;

    public VaultPotionModule() {
        super("vault_potion", "Vault Potion", "Displays the potion in your Potion slot, its charges and drinking.");
    }

    /**
     * Renders the active potion if it is the slotted bottle, with its charges and live cooldown. While editing, a demo
     * bottle is shown when none is active; otherwise nothing is drawn.
     */
    @Override
    protected void renderModule(ModuleRenderContext ctx) {
        // With no local player there is nothing to read, so nothing is drawn.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }

        // -- Get the bottle out
        ItemStack slotted = ActivePotion.of(player);
        // The potion counts as active only when ActivePotion returns the very same stack object as
        // BottleItem.getSlotted; anything else is treated as empty.
        ItemStack active = !slotted.m_41619_() && slotted == BottleItem.getSlotted(player) ? slotted : ItemStack.f_41583_;
        // The demo bottle only fills `shown`; `active` stays empty, so trackCharges records -1 and
        // no bounce is started in edit mode.
        ItemStack shown = (active.m_41619_() && ctx.isEditing()) ? BottleItem.create() : active;
        if (shown.m_41619_()) {
            // Clearing the tracked stack means the next bottle to appear can't equal it, so its
            // first frame only records a baseline instead of bouncing against a stale count.
            trackedStack = ItemStack.f_41583_;

            return; // Nothing equipped or shown!
        }

        PoseStack pose = ctx.getPoseStack();
        boolean withSlot = ModOptions.VAULT_POTION_IN_SLOT.getValue();
        // With the frame on, the icon is inset by 3 px; without it, the icon sits at the module
        // origin.
        int ox = withSlot ? ICON_IN_FRAME : 0;
        int oy = withSlot ? ICON_IN_FRAME : 0;

        if (withSlot) {
            drawSlotFrame(pose);
        }

        drawPotion(pose, player, active, shown, ox, oy, ctx.getPartialTicks());
    }

    private void drawPotion(PoseStack pose, LocalPlayer player, ItemStack active, ItemStack shown, int ox, int oy, float partialTicks) {
        double now = ModernHud.nowMs();
        // Tracking must run before popScale so that a change seen this frame starts its bounce in
        // the same frame.
        trackCharges(player, active, now);

        float pop = HudBarMotion.popScale(this.drinkAtMs, DRINK_POP_MS, DRINK_POP_STRENGTH, now)
                * HudBarMotion.popScale(this.chargeAtMs, CHARGE_POP_MS, CHARGE_POP_STRENGTH, now);

        // Scale around the bottom centre of the icon
        pose.m_85836_();
        // Pivot at the icon's bottom centre: with ox = oy = 3 this is (11, 19), so the icon grows
        // upward and sideways but its base stays put.
        pose.m_85837_(ox + ICON_SIZE / 2.0f, oy + ICON_SIZE, 0.0);
        pose.m_85841_(pop, pop, 1.0f);
        // Undoes the pivot offset; at pop = 1 the item's origin lands back on (ox, oy).
        pose.m_85837_(-ICON_SIZE / 2.0, -ICON_SIZE, 0.0);
        InventoryHudHelper.renderScaledGuiItem(pose, shown, 0, 0, false);
        // The pose is popped before the cover and counter, so neither is scaled by the bounce.
        pose.m_85849_();
        // Draw the cooldown cover
        drawCooldown(pose, player, shown, ox, oy, partialTicks);
        if (ModOptions.VAULT_POTION_SHOW_COUNTER.getValue()) {
            drawCounter(pose, player, shown, ox, oy);
        }
    }

    /**
     * Compares the charges with those of the previous frame and starts the drink or refill bounce on a change.
     */
    private void trackCharges(LocalPlayer player, ItemStack active, double now) {
        // An empty active stack gives -1, which the guard below treats as unknown.
        int charges = active.m_41619_() ? -1 : BottleItem.getCharges(player, active);

        // Counts are compared only when the same stack object was seen last frame and both counts
        // are known; a swapped bottle just sets the new baseline.
        if (active == this.trackedStack && this.trackedCharges >= 0 && charges >= 0) {
            if (charges < this.trackedCharges) {
                this.drinkAtMs = now;
            } else if (charges > this.trackedCharges) {
                this.chargeAtMs = now;
            }
        }

        this.trackedStack = active;
        this.trackedCharges = charges;
    }

    /** Draws the slot frame from widgets.png. */
    private static void drawSlotFrame(PoseStack pose) {
        // Prepares the render state and binds WIDGETS as the shader texture with a plain white
        // colour, then copies the 22 by 22 region at (60, 23) of a 256 by 256 texture.
        RenderSystem.m_69478_();
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.m_157456_(0, WIDGETS);
        GuiComponent.m_93133_(pose, 0, 0, SLOT_FRAME_U, SLOT_FRAME_V, SLOT_FRAME_SIZE, SLOT_FRAME_SIZE, 256, 256);
    }

    /**
     * Covers the part of the icon matching the remaining cooldown of the bottle.
     */
    private static void drawCooldown(PoseStack pose, LocalPlayer player, ItemStack bottle, int ox, int oy,
                                     float partialTicks) {
        // Fraction of the item's cooldown still left, interpolated by partialTicks; at zero or
        // below there is nothing to cover.
        float cooldown = player.m_36335_().m_41521_(bottle.m_41720_(), partialTicks);
        if (cooldown <= 0.0f) {
            return;
        }

        // Rounded down. For a cooldown of 0.25, filled = floor(16 * 0.75) = 12, so the cover spans
        // from oy + 12 to oy + 16, 4 px tall, and shrinks as the cooldown runs out.
        int filled = Mth.m_14143_(ICON_SIZE * (1.0f - cooldown));
        int top = oy + filled;

        // Drawn above the item so the cover isn't hidden behind it
        pose.m_85836_();
        pose.m_85837_(0.0, 0.0, TEXT_DEPTH);
        GuiComponent.m_93172_(pose, ox, top, ox + ICON_SIZE, oy + ICON_SIZE, COOLDOWN_COVER_ARGB);
        pose.m_85849_();
    }

    /**
     * Draws the number of charges left, drawn after the cooldown cover so it stays on top.
     */
    private static void drawCounter(PoseStack pose, LocalPlayer player, ItemStack active, int ox, int oy) {
        Font font = Minecraft.m_91087_().f_91062_;
        // Charges are read from the shown stack, so in edit mode the demo bottle's count is drawn.
        int charges = BottleItem.getCharges(player, active);
        String count = String.valueOf(charges);
        int rgb = charges > 0 ? COUNT_RGB : EMPTY_COUNT_RGB;
        // Right-aligns the number: its width is subtracted from the fixed right edge, so wider
        // counts grow to the left.
        int tx = ox + COUNT_RIGHT - font.m_92895_(count);
        int ty = oy + COUNT_TOP;
        pose.m_85836_();
        pose.m_85837_(0.0, 0.0, TEXT_DEPTH);
        font.m_92750_(pose, count, tx, ty, rgb);
        pose.m_85849_();
    }

    @Override
    public HudPosition getPosition() {
        // Position lives in ModOptions, not in the module, so it is shared through the options
        // store.
        return ModOptions.VAULT_POTION_MODERN_POSITION.getValue();
    }

    @Override
    public void setPosition(HudPosition pos) {
        ModOptions.VAULT_POTION_MODERN_POSITION.setValue(pos);
    }

    @Override
    public void resetToDefaultPosition() {
        // Resetting also restores the slot and counter toggles, not only the position.
        ModOptions.VAULT_POTION_MODERN_POSITION.resetToDefault();
        ModOptions.VAULT_POTION_IN_SLOT.resetToDefault();
        ModOptions.VAULT_POTION_SHOW_COUNTER.resetToDefault();
    }

    @Override
    protected int baseWidth(ModuleRenderContext ctx) {
        // Size follows the slot option: 22 px with the frame, 16 px for the bare icon.
        return ModOptions.VAULT_POTION_IN_SLOT.getValue() ? SLOT_FRAME_SIZE : ICON_SIZE;
    }

    @Override
    protected int baseHeight(ModuleRenderContext ctx) {
        return ModOptions.VAULT_POTION_IN_SLOT.getValue() ? SLOT_FRAME_SIZE : ICON_SIZE;
    }

    @Override
    public List<ModuleSetting> getSettings() {
        // Each toggle shows "ON" or "OFF" from the current option value and flips that value on
        // click; renderModule reads both options again every frame.
        return List.of(
                new ToggleButtonSetting("render_in_slot", new TextComponent("Render in slot"),
                        new TextComponent("Draws the potion in a slot frame. Off shows the bare potion icon."),
                        () -> ModOptions.VAULT_POTION_IN_SLOT.getValue() ? "ON" : "OFF",
                        () -> ModOptions.VAULT_POTION_IN_SLOT.setValue(!ModOptions.VAULT_POTION_IN_SLOT.getValue())),
                new ToggleButtonSetting("show_counter", new TextComponent("Show Counter"),
                        new TextComponent("Shows how many charges are left in the bottom right corner."),
                        () -> ModOptions.VAULT_POTION_SHOW_COUNTER.getValue() ? "ON" : "OFF",
                        () -> ModOptions.VAULT_POTION_SHOW_COUNTER.setValue(!ModOptions.VAULT_POTION_SHOW_COUNTER.getValue()))
        );
    }
}

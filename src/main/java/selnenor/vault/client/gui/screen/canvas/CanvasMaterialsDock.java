package selnenor.vault.client.gui.screen.canvas;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.block.item.VaultStashBlockItem;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.SlotRefusal;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.client.gui.tooltip.TooltipSeparator;
import selnenor.vault.container.spi.CurrencyStockMenu;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModOptions;
import selnenor.vault.network.message.ServerboundStationStashPutMessage;
import selnenor.vault.stash.StashCatalogue;
import selnenor.vault.stash.StationStash;
import selnenor.vault.stash.StationStashMirror;
import selnenor.vault.util.CoinDefinition;
import selnenor.vault.util.TextUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToLongFunction;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * The materials dock: a narrow strip just left of the window. It always shows a crate cap,
 * drawn as a Vault Stash in the player's crate look, and clicking the cap unfolds the
 * material chips beneath it; clicking again folds them back up. While a stash is linked,
 * clicking the dock with a carried material sends it to the Vault Stash.
 *
 * <p>Hover states and pulses are read from the caller's {@link OptionsInput}.
 */
public final class CanvasMaterialsDock {
    public static final int SLOT = 18;
    public static final int PAD = 7;
    public static final int GAP = 2;
    public static final int TOP = 4;
    public static final int SIDE_ROOM = 6;
    public static final int CAP_HEIGHT = 24;
    public static final int WIDTH = 32;
    public static final int ROOM = 40;

    /** Vertical offset of the cap icon inside the cap. */
    private static final int CAP_ICON_Y = TOP;
    /** Empty inset pad above the first chip's well. */
    private static final int BODY_PAD_TOP = 1;
    /** Body bottom margin. */
    private static final int BODY_PAD_BOTTOM = 7;
    /**
     * The background is drawn WINDOW_TUCK wider than the dock so it runs under the window's edge:
     * with windowX 100 it spans 66 to 102, past the 2 px gap.
     */
    private static final int WINDOW_TUCK = 4;
    private static final int SEPARATOR_INSET = 5;
    private static final int SEPARATOR_RGB = 0x555555;
    private static final float SEPARATOR_ALPHA = 0.45f;
    private static final float OPEN_RATE = 11f;
    private static final long CAP_PRESS_MS = 220L;
    private static final float CAP_PRESS_BUMP = 2f;
    /** Materials unfold one after another: each chip's local progress starts this much of the
     * reveal later than the chip above, while every chip traverses the full drop distance. */
    private static final float SLOT_DROP = 10f;
    /**
     * With 3 chips the spread is 1.44, so chip 2 starts at open ≈ 0.31 and lands exactly at open
     * 1.
     */
    private static final float SLOT_STAGGER = 0.22f;
    /** Chips register hit targets only past this much of the reveal. */
    private static final float INTERACTIVE_FROM = 0.9f;
    /** Entries the current view doesn't require are dimmed. */
    private static final float DIM_ALPHA = 0.45f;
    private static final float ZERO_ALPHA = 0.35f;
    private static final float HOVER_ALPHA = 0.5f;

    private static final int SHORT_RGB = 0xFF5555;
    private static final int ENOUGH_RGB = 0x55FF55;
    private static final int WHITE_RGB = 0xFFFFFF;
    private static final int TOOLTIP_WRAP = 200;

    /** Item count labels start shrinking past three characters so the number keeps fitting
     * inside the slot. */
    private static final int COUNT_FIT_LENGTH = 3;
    /**
     * Width reference for the count label. A five-character label is scaled by width("888") /
     * width("88888"), about 0.6.
     */
    private static final String COUNT_FIT_SAMPLE = "888";
    /** Prefix of every hit id and animation key on this surface. */
    private static final String HIT_PREFIX = "dock:";
    /** The stash-drop target's hover glow for a stashable stack, and for a refused one. */
    private static final float DROP_HOVER_ALPHA = 0.18f;
    private static final float DROP_REFUSE_ALPHA = 0.25f;
    /** A chip's icon gives one little pop when its material is dropped into the stash. */
    private static final long LANDED_POP_MS = 260L;
    private static final float LANDED_POP_GROWTH = 0.3f;
    /** When the stash last refused a dropped stack; drives the dock's shake. */
    private static long refusedAtMs;

    /**
     * One material chip: a stable key, the icon to draw, the player's total, and the
     * ready-made source lines for the tooltip.
     */
    public record Entry(String key, ItemStack icon, long total, List<Component> sourceLines) {}

    /**
     * What a screen's current view burns: the action's display name for the tooltip line and
     * the input counts keyed by {@link CurrencyStockMenu#stockKey}.
     */
    public record Needs(String actionName, Map<String, ? extends Number> amounts) {
        /**
         * Has no amounts, so any() is false and no chip is dimmed.
         */
        public static final Needs NONE = new Needs("", Map.of());

        public static Needs of(String actionName, List<ItemStack> inputs) {
            Map<String, Long> amounts = new LinkedHashMap<>();

            for (ItemStack input : inputs) {
                // Inputs with the same stock key are merged and their counts summed.
                amounts.merge(CurrencyStockMenu.stockKey(input), (long) input.m_41613_(), Long::sum);
            }

            return new Needs(actionName, amounts);
        }

        public boolean any() {
            return !amounts.isEmpty();
        }
    }

    private CanvasMaterialsDock() {
    }

    /**
     * One entry per distinct stock key among the inputs, in input order. Coin icons are plain
     * stacks of the coin item and get the coins source line; other materials get the
     * carried-versus-stash split.
     */
    public static List<Entry> recipeEntries(Player player, List<ItemStack> inputs, ToLongFunction<ItemStack> count) {
        // Insertion order keeps the input order, and putIfAbsent keeps the first stack seen for
        // each key.
        Map<String, ItemStack> materials = new LinkedHashMap<>();

        for (ItemStack input : inputs) {
            boolean coin = CoinDefinition.getCoinDefinition(input.m_41720_()).isPresent();
            materials.putIfAbsent(
                    CurrencyStockMenu.stockKey(input),
                    coin ? new ItemStack(input.m_41720_()) : ItemHandlerHelper.copyStackWithSize(input, 1)
            );
        }

        List<Entry> entries = new ArrayList<>(materials.size());

        for (Map.Entry<String, ItemStack> material : materials.entrySet()) {
            ItemStack icon = material.getValue();
            long total = count.applyAsLong(icon);
            Component source = CoinDefinition.getCoinDefinition(icon.m_41720_()).isPresent()
                    ? coinsSourceLine()
                    : stashSourceLine(player, icon, total);
            entries.add(new Entry(material.getKey(), icon, total, List.of(source)));
        }

        return List.copyOf(entries);
    }

    /** The carried-versus-stocked split of one material, ready to append to a chip tooltip. */
    public static Component stashSourceLine(Player player, ItemStack icon, long total) {
        long stash = StationStash.available(player, icon);
        // Carried is clamped at 0 in case the stash reports more than the total.
        return sourceLine("Carried " + TextUtil.fullNumber(Math.max(0L, total - stash))
                + " \u00b7 Stash " + TextUtil.fullNumber(stash));
    }

    public static Component coinsSourceLine() {
        return sourceLine("Any mix of coins pays it: Vault Pouch, inventory and backpacks");
    }

    public static Component sourceLine(String text) {
        return new TextComponent(text).m_130940_(ChatFormatting.DARK_GRAY);
    }

    /** Left edge of the dock: a gap to the left of the window. */
    public static float x(float windowX) {
        // With windowX 100 this gives 100 - 2 - 32 = 66.
        return windowX - GAP - WIDTH;
    }

    /** Bottom of the dock for the current open/closed state. */
    public static float bottom(float windowY, int entryCount) {
        // With windowY 50, closed gives 78. Open with 3 entries adds 1 + 54 + 7 = 62, giving 140.
        return windowY + TOP + CAP_HEIGHT + (isOpen() ? bodyHeight(entryCount) : 0);
    }

    /** The dock's open/closed state, kept in the mod options. */
    public static boolean isOpen() {
        return ModOptions.STATION_DOCK_OPEN.getValue();
    }

    /** Draws the cap and the unfolding panel; registers the hit regions plus the stash-drop target. */
    public static void draw(OptionsCanvas canvas, OptionsInput input, float windowX, float windowY, List<Entry> entries, Needs needs) {
        // Eases toward 1 when open and toward 0 when closed. The value is clamped only at the
        // easing below.
        float open = input.spring("dock:open", isOpen() ? 1f : 0f, OPEN_RATE);
        float x = x(windowX) + SlotRefusal.shakeOffsetSince(refusedAtMs);
        float y = windowY + TOP;
        int bodyHeight = bodyHeight(entries.size());
        // The visible body height, rounded to whole pixels. It is 0 once fully folded.
        int unfolded = Math.round(bodyHeight * Easing.EASE_OUT_CUBIC.calc(Mth.m_14036_(open, 0f, 1f)));

        canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, x, y, WIDTH + WINDOW_TUCK, CAP_HEIGHT + unfolded);
        input.hit(canvas, HIT_PREFIX + "area", x, y, WIDTH, CAP_HEIGHT + unfolded);
        drawCap(canvas, input, x, y);

        // While folded, no chips are drawn and no chip hit targets exist.
        if (unfolded > 0) {
            drawBody(canvas, input, entries, needs, x, y + CAP_HEIGHT, unfolded, open);
        }

        // Registered after the cap and the chips, covering the whole dock, and only while a stack
        // is carried.
        drawDropTarget(canvas, input, x, y, CAP_HEIGHT + unfolded);
    }

    /**
     * The unfolded body: a hairline separator under the cap, the inset well, then the chips,
     * each dropping into its slot one after another.
     */
    private static void drawBody(OptionsCanvas canvas, OptionsInput input, List<Entry> entries, Needs needs,
                                 float x, float bodyTop, int unfolded, float open) {
        // Sits 3 px above the body and reaches full strength by half of the reveal (open 0.5).
        canvas.fill(x + SEPARATOR_INSET, bodyTop - 3f, WIDTH - 2 * SEPARATOR_INSET, 1f,
                SEPARATOR_RGB, SEPARATOR_ALPHA * Mth.m_14036_(open * 2f, 0f, 1f));
        // The clip starts 2 px above the body, so a dropping chip is cut off there and seems to
        // come out from under the cap.
        canvas.pushClip(x, bodyTop - 2f, WIDTH, unfolded + 2);
        // Centres the 18 px slot in the 32 px dock: x + 7.
        float slotX = x + (WIDTH - SLOT) / 2f;
        float firstY = bodyTop + BODY_PAD_TOP;
        canvas.nineSlice(ScreenTextures.INSET_GREY_BACKGROUND, slotX - 1f, firstY - 1f,
                SLOT, entries.size() * SLOT); // the well behind the chips

        // Stretch the timeline so the last chip finishes its drop exactly as the reveal ends.
        float spread = 1f + SLOT_STAGGER * Math.max(0, entries.size() - 1);
        boolean interactive = open > INTERACTIVE_FROM;

        for (int index = 0; index < entries.size(); index++) {
            // This chip's own 0..1 progress, offset by SLOT_STAGGER per row.
            float local = Mth.m_14036_(open * spread - index * SLOT_STAGGER, 0f, 1f);

            // A chip that hasn't started yet draws nothing and registers nothing.
            if (local <= 0f) {
                continue;
            }

            // Snap chip positions to whole pixels.
            float slotY = Math.round(firstY + index * SLOT - (1f - Easing.EASE_OUT_BACK.calc(local)) * SLOT_DROP);
            canvas.pushOpacity(local);
            drawEntry(canvas, input, entries.get(index), needs, slotX, slotY, interactive);
            canvas.popOpacity();
        }

        canvas.popClip();
    }

    /**
     * One chip on its own, outside any dock: its icon, count and tooltip at the given slot.
     */
    public static void drawSlot(OptionsCanvas canvas, OptionsInput input, Entry entry, Needs needs, int slotX, int slotY) {
        drawEntry(canvas, input, entry, needs, slotX, slotY, true);
    }

    private static int bodyHeight(int entryCount) {
        // 3 entries give 1 + 54 + 7 = 62.
        return BODY_PAD_TOP + entryCount * SLOT + BODY_PAD_BOTTOM;
    }

    /**
     * One material chip: landing icon, the total (or the needed amount, coloured by whether
     * the total covers it), hover glow and a tooltip. Hit ids are the entry key under
     * {@link #HIT_PREFIX}.
     */
    private static void drawEntry(OptionsCanvas canvas, OptionsInput input, Entry entry, Needs needs,
                                  float slotX, float slotY, boolean interactive) {
        // A null need means the current view doesn't burn this material.
        Number amount = needs.amounts().get(entry.key());
        Long need = amount == null ? null : amount.longValue();
        boolean needed = need != null;
        // A zero total takes precedence over dimming. Dimming applies only when the view needs
        // something else.
        float alpha = entry.total() <= 0L ? ZERO_ALPHA : needs.any() && !needed ? DIM_ALPHA : 1f;
        canvas.pushOpacity(alpha);
        drawLandingIcon(canvas, input, entry, slotX, slotY);

        if (!needed) {
            drawCount(canvas, entry.total(), slotX, slotY, WHITE_RGB);
        }

        canvas.popOpacity();

        // The needed amount is drawn outside the dimming opacity, so red or green stays full
        // strength even on a zero-total chip.
        if (needed) {
            drawCount(canvas, need, slotX, slotY, entry.total() >= need ? ENOUGH_RGB : SHORT_RGB);
        }

        // Until the reveal passes INTERACTIVE_FROM, chips have no hover glow, hit target or
        // tooltip.
        if (!interactive) {
            return;
        }

        String hitId = HIT_PREFIX + entry.key();

        if (input.isHovered(hitId)) {
            // The glow covers the 16 px icon, not the 18 px slot pitch.
            canvas.fill(slotX, slotY, 16, 16, WHITE_RGB, HOVER_ALPHA);
        }

        input.hit(canvas, hitId, slotX, slotY, 16, 16)
                .tooltip(() -> tooltip(entry, need, needs.actionName()));
    }

    /**
     * A chip's icon; while its landing pulse plays, the icon swells from its centre and
     * settles back.
     */
    private static void drawLandingIcon(OptionsCanvas canvas, OptionsInput input, Entry entry, float slotX, float slotY) {
        // A negative value means no landing pulse is playing.
        float landed = input.pulseProgress(landedPulseKey(entry.key()), LANDED_POP_MS);

        if (landed < 0f) {
            canvas.item(entry.icon(), slotX, slotY, 16);
            return;
        }

        // The scale starts at 1 and peaks at 1 + LANDED_POP_GROWTH (1.3) partway through the
        // pulse.
        float scale = 1f + Mth.m_14031_(landed * (float) Math.PI) * LANDED_POP_GROWTH;
        PoseStack pose = canvas.pose();
        pose.m_85836_();
        // Translating to the icon's centre makes the scale grow about the centre instead of the
        // top-left corner.
        pose.m_85837_(slotX + 8, slotY + 8, 0);
        pose.m_85841_(scale, scale, 1f);
        canvas.item(entry.icon(), -8, -8, 16);
        pose.m_85849_();
    }

    /** Pulse key for a chip's landing pop. */
    private static String landedPulseKey(String entryKey) {
        return HIT_PREFIX + "landed:" + entryKey;
    }

    /**
     * With a linked stash and a carried stack, the whole dock becomes a drop target: hovered,
     * it glows white for a stashable material and red otherwise. Left click sends the stack,
     * right click one item; anything else is refused and stays on the cursor.
     */
    private static void drawDropTarget(OptionsCanvas canvas, OptionsInput input, float x, float y, float height) {
        Player player = Minecraft.m_91087_().f_91074_;

        // No player means no world is loaded.
        if (player == null || !StationStash.readsStash(player)) {
            return; // no linked stash: the target isn't advertised
        }

        ItemStack carried = player.f_36096_.m_142621_();

        if (carried.m_41619_()) {
            return;
        }

        // Decided at draw time. The click handlers and the tooltip capture this value.
        boolean stashable = StashCatalogue.get().isMaterial(carried);
        String hitId = HIT_PREFIX + "drop";

        if (input.isHovered(hitId)) {
            canvas.fill(x, y, WIDTH, height, stashable ? WHITE_RGB : SHORT_RGB,
                    stashable ? DROP_HOVER_ALPHA : DROP_REFUSE_ALPHA);
        }

        input.hit(canvas, hitId, x, y, WIDTH, height)
                .onClick(() -> dropCarried(input, player, stashable, false))
                .onRightClick(() -> dropCarried(input, player, stashable, true))
                .tooltip(() -> dropTooltip(carried, stashable));
    }

    private static void dropCarried(OptionsInput input, Player player, boolean stashable, boolean onlyOne) {
        if (!stashable) {
            // refused: shake the dock and play the refusal tick
            refusedAtMs = Util.m_137550_();
            SlotRefusal.playRefusalTick();
            return;
        }

        AbstractContainerMenu menu = player.f_36096_;
        // The carried stack is read again at click time rather than taken from the draw-time
        // capture.
        ItemStack carried = menu.m_142621_();

        if (carried.m_41619_()) {
            return;
        }

        // The server does the actual move. Only the container id and the one-or-all choice are
        // sent.
        ModNetwork.sendToServer(new ServerboundStationStashPutMessage(menu.f_38840_, onlyOne));
        input.pulse(HIT_PREFIX + "cap");
        // Pop the chip of the material just stashed.
        input.pulse(landedPulseKey(CurrencyStockMenu.stockKey(carried)));
        OptionsWidgets.playClick();

        // Works on a copy: one item or the whole count is removed, then the result is set back. An
        // emptied stack becomes the empty stack.
        ItemStack remaining = carried.m_41777_();
        remaining.m_41774_(onlyOne ? 1 : remaining.m_41613_());
        // Update the carried stack locally ahead of the server.
        menu.m_142503_(remaining.m_41619_() ? ItemStack.f_41583_ : remaining);
    }

    private static List<Component> dropTooltip(ItemStack carried, boolean stashable) {
        List<Component> lines = new ArrayList<>();
        lines.add(carried.m_41786_().m_6881_().m_130940_(ChatFormatting.WHITE));

        if (!stashable) {
            lines.add(new TextComponent("The Vault Stash only keeps materials").m_130940_(ChatFormatting.RED));
            return lines;
        }

        lines.add(new TextComponent("Click to put the stack in your Vault Stash").m_130940_(ChatFormatting.GRAY));
        lines.add(new TextComponent("Right click to put one in").m_130940_(ChatFormatting.GRAY));
        return lines;
    }

    /**
     * Right-aligned count: right edge at {@code slot + 17}, top at {@code slot + 9}.
     * Past {@link #COUNT_FIT_LENGTH} characters the label is scaled down to the sample's
     * width so it keeps fitting the slot.
     */
    private static void drawCount(OptionsCanvas canvas, long total, float slotX, float slotY, int rgb) {
        // Full digits below 10,000, so 9999 is still four characters and gets scaled. Larger
        // totals use the compact form.
        String label = total < 10_000L ? String.valueOf(total) : TextUtil.compactNumber(total);
        float fit = label.length() > COUNT_FIT_LENGTH
                ? (float) canvas.textWidth(COUNT_FIT_SAMPLE) / canvas.textWidth("8".repeat(label.length()))
                : 1f;
        // Local 0 is the label's right edge, so the scale grows leftward from the fixed anchor.
        PoseStack pose = canvas.pose();
        pose.m_85836_();
        // The anchor is slot + 17. Drawing at local y -8 puts the label's top at slot + 9.
        pose.m_85837_(slotX + 17, slotY + 17, 0);
        pose.m_85841_(fit, fit, 1f);
        canvas.textRight(label, 0, -8, rgb, true);
        pose.m_85849_();
    }

    private static void drawCap(OptionsCanvas canvas, OptionsInput input, float x, float y) {
        String hitId = HIT_PREFIX + "cap";
        boolean hovered = input.isHovered(hitId);
        float press = input.pulseProgress(hitId, CAP_PRESS_MS);
        // The cap icon dips by up to CAP_PRESS_BUMP (2 px) while its click pulse plays.
        float bump = press >= 0f ? Mth.m_14031_(press * (float) Math.PI) * CAP_PRESS_BUMP : 0f;
        // Snap to whole pixels: hovering lifts the icon by one pixel.
        float iconX = x + Math.round((WIDTH - 16) / 2f);
        float iconY = y + CAP_ICON_Y + (hovered ? -1 : 0) + Math.round(bump);
        canvas.item(crateIcon(), iconX, iconY, 16);
        input.hit(canvas, hitId, x, y, WIDTH, CAP_HEIGHT)
                .onClick(() -> {
                    OptionsWidgets.playClick();
                    // Toggles the persisted option. The next frame's spring target follows it,
                    // which animates the fold.
                    ModOptions.STATION_DOCK_OPEN.setValue(!isOpen());
                    input.pulse(hitId);
                })
                .tooltip(() -> capTooltip(canvas));
    }

    /** Cached cap icon, rebuilt whenever the crate look or tint changes. */
    private static ItemStack capIcon = ItemStack.f_41583_;

    private static ItemStack crateIcon() {
        String look = StationStashMirror.crateLook();
        int tint = StationStashMirror.crateTint();

        // The cache is rebuilt when it is empty or when the look or tint differs. The fallback
        // tint + 1 can never equal tint, so a stack returning the fallback is rebuilt.
        if (capIcon.m_41619_() || !look.equals(VaultStashBlockItem.shownLookOf(capIcon))
                || tint != VaultStashBlockItem.shownTintOf(capIcon, tint + 1)) {
            capIcon = VaultStashBlockItem.showingLook(new ItemStack(ModBlocks.VAULT_STASH), look, tint);
        }

        return capIcon;
    }

    private static List<Component> capTooltip(OptionsCanvas canvas) {
        List<Component> lines = new ArrayList<>();
        lines.add(new TextComponent("Materials"));

        for (String line : canvas.wrap("Available in your Vault Stash, backpacks and inventory", TOOLTIP_WRAP)) {
            lines.add(new TextComponent(line).m_130940_(ChatFormatting.GRAY));
        }

        Player player = Minecraft.m_91087_().f_91074_;

        // The drop hint appears only while a stash is linked, matching drawDropTarget.
        if (player != null && StationStash.readsStash(player)) {
            lines.add(new TextComponent("Drop materials here to stash them").m_130940_(ChatFormatting.GRAY));
        }

        lines.add(new TextComponent(isOpen() ? "Click to hide" : "Click to show").m_130940_(ChatFormatting.GRAY));
        return lines;
    }

    private static List<Component> tooltip(Entry entry, @Nullable Long need, String actionName) {
        List<Component> lines = new ArrayList<>();
        lines.add(entry.icon().m_41786_().m_6881_().m_130940_(ChatFormatting.WHITE));
        lines.add(new TextComponent("You have ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent(TextUtil.fullNumber(entry.total()))
                        .m_130940_(entry.total() > 0L ? ChatFormatting.WHITE : ChatFormatting.RED)));
        lines.addAll(entry.sourceLines());

        if (need != null) {
            boolean enough = entry.total() >= need;
            lines.add(new TooltipSeparator());
            lines.add(new TextComponent(enough ? "\u2714 " : "\u274c ")
                    .m_130940_(enough ? ChatFormatting.GREEN : ChatFormatting.RED)
                    .m_7220_(new TextComponent(actionName + " needs " + TextUtil.fullNumber(need)).m_130940_(ChatFormatting.WHITE)));

            if (!enough) {
                // Reached only when total < need, so the shortfall is always positive.
                lines.add(new TextComponent("Short by " + TextUtil.fullNumber(need - entry.total()))
                        .m_130940_(ChatFormatting.RED));
            }
        }

        return lines;
    }
}

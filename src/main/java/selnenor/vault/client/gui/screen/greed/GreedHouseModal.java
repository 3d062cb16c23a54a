package selnenor.vault.client.gui.screen.greed;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.button.VaultButtonState;
import selnenor.vault.client.gui.button.VaultButtons;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.RevealText;
import selnenor.vault.client.gui.screen.canvas.CanvasBigSlot;
import selnenor.vault.client.gui.screen.canvas.CanvasIconStrip;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.client.render.drip.DripLadder;
import selnenor.vault.client.render.drip.DripLook;
import selnenor.vault.client.render.drip.DripNameText;
import selnenor.vault.client.render.drip.DripSlotDecorations;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.container.GreedTraderContainer;
import selnenor.vault.gear.drip.DripLevel;
import selnenor.vault.gear.drip.DripSpark;
import selnenor.vault.gear.modification.GearSealDeals;
import selnenor.vault.greed.house.HouseDeal;
import selnenor.vault.greed.house.HouseExpect;
import selnenor.vault.greed.house.HouseItems;
import selnenor.vault.greed.house.HouseOffer;
import selnenor.vault.greed.house.HousePrices;
import selnenor.vault.greed.house.HouseResult;
import selnenor.vault.greed.house.HouseTerms;
import selnenor.vault.greed.house.HouseView;
import selnenor.vault.init.ModSounds;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * The modal stage for one house action: the offer's title and blurb, the counter slot with the
 * priced confirm button beside it, and the player's inventory frames below. Backing out costs
 * nothing.
 *
 * <p>Everything here paints at the current opacity pushed in {@link #draw(long)}.
 */
final class GreedHouseModal {

    static final int WIDTH = 256;
    private static final float CENTRE_X = WIDTH / 2f;

    // Layout.
    private static final int TITLE_Y = 7;
    private static final int SUBTITLE_Y = 18;
    private static final int SLOT_X = 57;
    private static final int SLOT_Y = 31;
    private static final float SLOT_CENTRE_X = SLOT_X + 18f;
    private static final float SLOT_CENTRE_Y = SLOT_Y + 18f;
    /** The green button beside the counter slot. */
    private static final int CONFIRM_X = 111;
    private static final int CONFIRM_Y = 40;
    private static final int CONFIRM_WIDTH = 104;
    private static final int CONFIRM_HEIGHT = 18;
    private static final int BACK_X = 5;
    private static final int BACK_Y = 5;
    private static final int BACK_SIZE = 14;
    private static final int NAME_Y = 74;
    private static final int RESULT_Y = 84;
    /** Room the result+name rows keep clear on either side of the canvas. */
    private static final int TEXT_SIDE_ROOM = 20;
    /** Your inventory sits under the action — top-left corner of the first slot's frame. */
    private static final int INVENTORY_FRAME_X = 47;
    private static final int INVENTORY_FRAME_Y = 108;
    private static final int HOTBAR_FRAME_Y = 166;
    /** Where his word's coins start, above the stage. */
    private static final int HIS_FACE_Y = -6;
    /** Coins that stream in for his word. */
    private static final int WORD_STREAM_COINS = 10;
    /** His double takes a slightly longer charge. */
    private static final float DOUBLE_CHARGE_SHARE = 1.4f;

    private static final int TITLE_RGB = 0x3F3F3F;
    private static final int BACK_RGB = 0x555555;
    private static final int BACK_HOVER_RGB = 0x202020;
    private static final int FAIL_RGB = 0x9A9A9A;
    private static final int CLEAN_RGB = 0xC2FF7A;

    /** A roll-up's number colour. */
    private static final int ROLL_UP_RGB = 0xFFE58A;
    /** The fail ash. */
    private static final int[] ASH = {0x6E6E6E, 0x9A9A9A, 0x5A3A2A};
    /** The spark fans. */
    private static final int[] GOLDS = {0xFCBA03, 0xFFF8E0, 0xFFFFFF};

    // The outlines the counter slot shows while it is empty, one per kind of expected item;
    // the supply outline flips between a catalyst and an inscription.
    private static final CanvasBigSlot.EmptyIcon GEAR_OUTLINES = new CanvasIconStrip(
            VaultMod.id("textures/gui/station/gear_empty_icons.png"), 2_000L);
    private static final CanvasBigSlot.EmptyIcon CARD_OUTLINE = CanvasBigSlot.atlasIcon(
            ScreenTextures.CARD_NO_ITEM);
    private static final CanvasBigSlot.EmptyIcon CATALYST_OUTLINE = CanvasBigSlot.atlasIcon(
            ScreenTextures.CATALYST_NO_ITEM);
    private static final CanvasBigSlot.EmptyIcon INSCRIPTION_OUTLINE = CanvasBigSlot.atlasIcon(
            ScreenTextures.INSCRIPTION_NO_ITEM);
    private static final CanvasBigSlot.EmptyIcon ETCHING_OUTLINE = CanvasBigSlot.atlasIcon(
            ScreenTextures.ETCHING_NO_ITEM);
    /**
     * The outline flips every 2 000 ms: the elapsed count of 2-second periods picks it, even
     * showing the catalyst and odd the inscription. At 5 000 ms that count is 2, so the catalyst
     * shows.
     */
    private static final CanvasBigSlot.EmptyIcon SUPPLY_OUTLINES = (canvas, x, y, size, now) ->
            (((now / 2_000L) % 2L) == 0 ? CATALYST_OUTLINE : INSCRIPTION_OUTLINE).draw(canvas, x, y, size, now);

    // Widget ids.
    private static final String SLOT_ID = "house:counter";
    private static final String CONFIRM_ID = "house:confirm";
    private static final String BACK_ID = "house:back";

    private final OptionsCanvas canvas;
    private final OptionsInput input;
    private final GreedScreenEffects effects;
    private final GreedHoverTooltips tooltips;
    private final OptionsWidgets widgets;
    private final Host host;
    private final Random random = new Random();

    /** Spark rolls not yet on screen, oldest first. */
    private final Deque<HouseResult.SparkRoll> rollsToPlay = new ArrayDeque<>();
    /** The finished deal's result — set when the result lands, shown later. */
    @Nullable
    private HouseResult dealResult;
    /** The item as the counter showed it last frame — to notice a fresh landing. */
    private ItemStack lastCounterItem = ItemStack.f_41583_;

    /**
     * True from the spend until finish(). Every click handler checks it.
     */
    private boolean busy;
    /** The spark/deal request is out and the result has not landed — nothing plays without it. */
    private boolean awaitingResult;
    /** You spent something this visit. */
    private boolean boughtSomething;
    /** Multiplies the display timings; ten-spark batches run faster. Reset when a deal finishes. */
    private float pace = 1f;
    /** When the wait for the server's result began. */
    private long waitingSinceMs;
    private long openedAtMs;
    /** Which drip level the glow, name and rolls are currently showing, so a spark's outcome
     * does not show before the roll that reveals it. */
    @Nullable
    private Integer shownLevel;
    /** The deal being played out. */
    @Nullable
    private HouseDeal playingDeal;

    GreedHouseModal(OptionsCanvas canvas, OptionsInput input, GreedScreenEffects effects,
            GreedHoverTooltips tooltips, OptionsWidgets widgets, Host host) {
        this.canvas = canvas;
        this.input = input;
        this.effects = effects;
        this.tooltips = tooltips;
        this.widgets = widgets;
        this.host = host;
    }

    /** Opening the stage resets its state. */
    void open(long nowMs) {
        // The snapshot is emptied, so an item already on the counter plays its landing on the
        // first draw.
        this.openedAtMs = nowMs;
        this.boughtSomething = false;
        this.lastCounterItem = ItemStack.f_41583_;
        finish();
    }

    boolean isBusy() {
        return busy;
    }

    boolean boughtSomething() {
        return boughtSomething;
    }

    /** The stage's appear progress. */
    float appearShare(long nowMs) {
        // The stage fades in over 320 ms.
        return GuiMotion.progress(nowMs - openedAtMs, 320L);
    }

    private Optional<HouseOffer> offer() {
        return host.menu().selectedOffer();
    }

    private boolean isPlainSpark() {
        // Selection -1 means no offer is picked and the counter does a plain spark.
        return host.menu().getSelection() == -1;
    }

    private ItemStack counterItem() {
        return host.menu().getCounterItem();
    }

    private HouseExpect expect() {
        // With no offer selected, the counter expects sparkable gear.
        return offer().map(o -> o.deal().expect()).orElse(HouseExpect.SPARKABLE_GEAR);
    }

    private String word(String key, Object... variables) {
        return GreedHouseVoice.fill(host.terms().word(key), variables);
    }

    void draw(long nowMs) {
        canvas.pushOpacity(appearShare(nowMs));
        // Runs before the slot draws, so a landing's pulse and pop show on the same frame.
        noticeLanding(nowMs);
        drawTitle(nowMs);
        drawBack(nowMs);
        drawSlot(nowMs);
        drawConfirm(nowMs);
        drawInventoryFrames();
        canvas.popOpacity();
    }

    // === Title ==============================================================================

    private void drawTitle(long nowMs) {
        Optional<HouseOffer> offer = offer();
        String title = offer.map(o -> host.terms().word(o.deal().titleWord()))
                .orElse(host.terms().word("plainSpark"));
        String blurb = offer.map(o -> host.terms().word(o.deal().blurbWord()))
                .orElse(host.terms().word("plainSparkBlurb"));
        // Fitted to keep clear of the corner back button.
        String shown = canvas.fitText(RevealText.plain(title), WIDTH - 2 * 20);
        // Fitted to 216 pixels, leaving 20 on each side; the back button spans x 5 to 19.
        RevealText.drawCentered(canvas, "**" + shown + "**", CENTRE_X, TITLE_Y,
                0xFCBA03, 0xFCBA03, 0xFFF8E0, false, 1f, 0, nowMs);
        canvas.textCentered(canvas.fitText(blurb, WIDTH - 20), CENTRE_X, SUBTITLE_Y, TITLE_RGB, false);
    }

    // === Back ===============================================================================

    private void drawBack(long nowMs) {
        boolean hovered = !busy && input.isHovered(BACK_ID);
        // Hovering slides the arrow up to 2 pixels left. While busy there is no hover effect.
        int nudge = Math.round(input.spring(BACK_ID + ":nudge", hovered ? 1f : 0f, 18f) * 2f);
        // The arrow, built from its own notches.
        int rgb = hovered ? BACK_HOVER_RGB : BACK_RGB;
        float ax = BACK_X + 4 - nudge;
        float ay = BACK_Y + 3f;
        for (int i = 0; i < 7; i++) {
            int width = (i < 4 ? i : 6 - i);
            canvas.fill(ax + 3 - width, ay + i, 1f, 1f, rgb);
        }
        // The shaft runs through the arrow's middle row. Above it the notch offsets go 0, 1, 2, 3,
        // 2, 1, 0, so the point sits at the left.
        canvas.fill(ax + 1, ay + 3, 7f, 1f, rgb);
        input.hit(canvas, BACK_ID, BACK_X, BACK_Y, BACK_SIZE, BACK_SIZE)
                .onClick(() -> {
                    if (!busy) {
                        host.back();
                    }
                })
                .tooltip(() -> List.<Component>of(
                        new TextComponent(word("neverMind")),
                        new TextComponent("Back to his offers. Your item comes back.")
                                .m_130948_(Style.f_131099_.m_178520_(0xAAAAAA))));
    }

    // === Slot ===============================================================================

    private void drawSlot(long nowMs) {
        ItemStack item = counterItem();
        float dx = effects.shakeOffset(SLOT_ID, nowMs) * 2f;
        // Negative while no charge runs. It lasts 560 ms scaled by pace (252 ms in a batch),
        // matching the delay in chargeThenRoll().
        float chargePulse = input.pulseProgress("charge", Math.round(560f * pace));
        // The glow first, so the item draws on top of it.
        if (!item.m_41619_()) {
            drawSlotGlow(item, chargePulse, dx, nowMs);
        }
        // The charge shakes the item.
        CanvasBigSlot.ItemMotion motion = chargePulse >= 0f
                ? new CanvasBigSlot.ItemMotion(Math.round((random.nextFloat() - 0.5f) * 4f * chargePulse), 0f, 1f)
                : CanvasBigSlot.ItemMotion.NONE;
        // During a charge the item jitters sideways by up to ±2 × progress pixels, rerolled every
        // frame.
        OptionsInput.Hit slot = CanvasBigSlot.draw(canvas, input, SLOT_ID, SLOT_X, SLOT_Y, dx,
                shownItem(item), true, outline(), null, motion);
        // The showcase whiteout, if some beat flashed it.
        float flash = effects.flashAmount("showcase", nowMs, 300L);
        if (flash > 0f) {
            // The whiteout covers the 32-pixel inside of the 36-pixel slot at up to 60% alpha.
            canvas.fill(SLOT_X + 2, SLOT_Y + 2, 32f, 32f, 0xFFFFFF, flash * 0.6f);
        }
        // Clicking the slot passes whether shift is held on to the host.
        slot.onClick(() -> {
            if (!busy) {
                // The shift state is read at click time.
                host.clickCounter(Screen.m_96638_());
            }
        });
        if (item.m_41619_()) {
            String label = expectLabel();
            canvas.textCentered(label, CENTRE_X, NAME_Y, TITLE_RGB, false);
            slot.tooltip(() -> List.<Component>of(
                    new TextComponent(label),
                    new TextComponent("Shift-click it in your inventory, or carry it over.")
                            .m_130948_(Style.f_131099_.m_178520_(0xAAAAAA))));
        }
        else {
            tooltips.showItem(SLOT_ID, item);
            drawNameAndResult(item, nowMs);
            // The charge's loose spray of pixels around the slot.
            if (chargePulse >= 0f && !GuiMotion.isOff() && random.nextFloat() < 0.7f) {
                // In about 70% of charging frames a pixel spawns 24–34 pixels out. It heads back
                // toward the slot (angle + 180°) at 2.4 × its distance.
                double angle = random.nextDouble() * Math.PI * 2;
                float r = 24f + random.nextFloat() * 10f;
                effects.pixel(SLOT_CENTRE_X + (float) Math.cos(angle) * r,
                        SLOT_CENTRE_Y + (float) Math.sin(angle) * r,
                        (float) Math.toDegrees(angle) + 180f, r * 2.4f, 380L,
                        0f, random.nextBoolean() ? 0xFCBA03 : 0xFFF8E0);
            }
        }
    }

    /** The item as the slot currently shows it: at the mid-roll level while sparks play. */
    private ItemStack shownItem(ItemStack item) {
        // The override applies only to sparkable gear or while a deal plays. It works on a copy,
        // so the menu's stack keeps its real level.
        if (shownLevel != null && !item.m_41619_()
                && (HouseItems.isSparkableGear(item) || playingDeal != null)) {
            ItemStack shown = item.m_41777_();
            DripLevel.set(shown, shownLevel);
            return shown;
        }
        return item;
    }

    /**
     * The level-tinted glow behind the counter slot, swelling while a charge runs, plus the
     * occasional drip for looks that have them.
     */
    private void drawSlotGlow(ItemStack item, float chargePulse, float dx, long nowMs) {
        // The glow follows the shown level through a spring, so it slides between levels rather
        // than jumping, and it is clamped at 0.
        int level = shownLevel != null ? shownLevel : HouseItems.dripLevel(item);
        // A spark's climb slides the glow up the ladder instead of jumping to it.
        int glowLevel = Math.max(0, Math.round(input.spring("house:glow", level, 5f)));
        // Ease-in cubic keeps the swell small early: at half charge it is 0.6 × 0.125 = 0.075.
        float charge = chargePulse >= 0f ? 0.6f * Easing.EASE_IN_CUBIC.calc(chargePulse) : 0f;
        Optional<DripLook> look = DripLadder.lookFor(glowLevel);
        // Super supplies glow even without a drip look.
        boolean divine = HouseItems.isSuperSupply(item);
        // With no look, no charge and no super supply, nothing glows.
        if (look.isEmpty() && charge <= 0f && !divine) {
            return;
        }
        // The charge term tops out at 0.6, so the glow grows from 62 to at most 74 pixels.
        int size = 62 + Math.round(charge * 20f);
        // Without a drip look, the glow is a steady 0.3 gold.
        float pulse = look.map(l -> 0.75f * l.pulseAt(nowMs, 0f, 1f)).orElse(0.3f);
        // The glow is drawn through the pose rather than the canvas, so the pushed opacity is
        // multiplied in here.
        float alpha = Mth.m_14036_(pulse + charge, 0f, 1f) * canvas.opacity();
        int rgb = look.map(l -> l.rgbAt(nowMs)).orElse(0xFCBA03);
        DripSlotDecorations.renderGlow(canvas.pose(),
                SLOT_CENTRE_X + dx - size / 2f, SLOT_CENTRE_Y - size / 2f, 0f, size, rgb, alpha);
        if (look.isPresent() && look.get().drips()
                && random.nextFloat() < look.get().dripsPerSecond() * input.deltaSeconds()) {
            int[] colors = look.get().dripColors();
            effects.pixel(SLOT_CENTRE_X - 8f + random.nextFloat() * 16f,
                    SLOT_CENTRE_Y + 10f, 90f, 6f, 900L, 50f,
                    colors[random.nextInt(colors.length)]);
        }
    }

    private CanvasBigSlot.EmptyIcon outline() {
        return switch (expect().outline()) {
            case GEAR -> GEAR_OUTLINES;
            case CARD -> CARD_OUTLINE;
            case CATALYST -> CATALYST_OUTLINE;
            case CATALYST_OR_INSCRIPTION -> SUPPLY_OUTLINES;
            case ETCHING -> ETCHING_OUTLINE;
        };
    }

    private String expectLabel() {
        return word(expect().labelWord());
    }

    /**
     * Two rows under the slot: the item's name, typed out after a landing, with its level
     * suffix, and the result line below it.
     */
    private void drawNameAndResult(ItemStack item, long nowMs) {
        float land = input.pulseProgress("land", 420L);
        // Types at 70 characters per second of the 420 ms landing pulse. Halfway through, 0.5 ×
        // 420 ms = 210 ms gives 14 characters. With no landing pulse running the progress is
        // negative, so the whole name shows at once.
        int chars = land >= 0f ? (int) (land * 420f / 1_000f * 70f) : Integer.MAX_VALUE;
        // The name carries the level it currently stands at: "<name> [+N]".
        int level = shownLevel != null ? shownLevel : HouseItems.dripLevel(item);
        ItemStack base = item.m_41777_();
        // Level 0 on a copy gives the base name, so the suffix is not doubled.
        DripLevel.set(base, 0); // the base name without a level
        String baseName = base.m_41786_().getString();
        Component suffix =
                HouseItems.isSparkableGear(item) && level > 0
                        ? DripNameText.levelSuffix(level)
                        : null;
        int suffixWidth = suffix == null ? 0 : canvas.font().m_92852_(suffix);
        // 30 pixels of margin, plus the suffix width, are kept off the name.
        String name = canvas.fitText(baseName, WIDTH - 30 - suffixWidth);
        // The name and suffix are centred as one unit, with x rounded to whole pixels.
        float x = Math.round(CENTRE_X - (canvas.textWidth(name) + suffixWidth) / 2);
        canvas.text(name.substring(0, Math.min(name.length(), chars)), x, NAME_Y, 0xFFFFFF, true);
        // The level suffix appears only once the whole name has typed out, so it never shows
        // beside a half-typed name.
        if (suffix != null && chars >= name.length()) {
            canvas.text(suffix, x + canvas.textWidth(name), NAME_Y, 0xFFFFFF, true);
        }
        canvas.textCentered(canvas.fitText(resultLine(item, level), WIDTH - 20), CENTRE_X, RESULT_Y, TITLE_RGB, false);
    }

    /** The result line: the refusal, or what the spark or deal would do. */
    private String resultLine(ItemStack item, int level) {
        Optional<HouseOffer> offer = offer();
        HouseView view = host.view();
        if (offer.isEmpty()) {
            Optional<String> refusal = host.menu().refusalFor(item);
            if (refusal.isPresent()) {
                return word(refusal.get());
            }
            int success = percent(sparkChance(level));
            // Below level 1 there is nothing to lose, so the fall wording is skipped. At level 3
            // the line reads next 4, down 2.
            return level > 0
                    ? word("sparkDetailFall", "odds", success, "next", level + 1, "down", level - 1)
                    : word("sparkDetail", "odds", success, "next", level + 1);
        }
        HouseOffer o = offer.get();
        if (o.sold()) {
            return word("dealDone");
        }
        Optional<String> refusal = host.menu().refusalFor(item);
        if (refusal.isPresent()) {
            return word(refusal.get());
        }
        return switch (o.deal()) {
            case DOUBLE_OR_NOTHING -> {
                // A double moves two levels either way, and the downside is floored at 0.
                float chance = DripSpark.successChance(level, view.dripChance());
                yield word(o.deal().detailWord(), "odds", percent(chance),
                        "up", level + 2, "down", Math.max(0, level - 2));
            }
            case LUCKY_THREE -> word(o.deal().detailWord(), "next",
                    level + host.terms().tuning().luckyThreeLevels());
            case HIS_WORD -> word(o.deal().detailWord(), "next", level + 1);
            case PUSH_CARD -> word(o.deal().detailWord(),
                    "growth", HouseItems.greedCardGrowth(item).map(GreedHouseModal::oneDecimal).orElse("0"),
                    "top", oneDecimal(HouseItems.greedCardTopGrowth()));
            // Shows the share the item would have with one more bribe than it carries now.
            case BRIBE -> word(o.deal().detailWord(), "odds",
                    percent(GearSealDeals.addShareWithBribes(GearSealDeals.bribes(item) + 1)));
            // The top size quoted is one below the catalyst's current size.
            case SQUEEZE -> word(o.deal().detailWord(),
                    "chance", percent(host.terms().tuning().squeezeChance()),
                    "floor", host.terms().tuning().squeezeSmallestSize(),
                    "top", HouseItems.catalystSize(item) - 1);
            case MAKE_SUPER -> word(o.deal().detailWord(),
                    "chance", percent(host.terms().tuning().makeSuperChance()));
            default -> word(o.deal().detailWord());
        };
    }

    /** A level's success share, clamped to [0, 1]. */
    private float sparkChance(int level) {
        return Mth.m_14036_(DripSpark.successChance(level, host.view().dripChance()), 0f, 1f);
    }

    // === Confirm + price ====================================================================

    /** The price of the selected offer, or of a plain spark, discount applied. */
    int price(ItemStack item) {
        HouseView view = host.view();
        return offer()
                .map(o -> HousePrices.offer(host.terms().tuning(), o, item, view.discount()))
                .orElse(HousePrices.plainSpark(host.terms().tuning(), view.discount()));
    }

    /** The confirm button carries the price on it. A disabled click shakes it and says why. */
    private void drawConfirm(long nowMs) {
        ItemStack item = counterItem();
        boolean done = offer().map(HouseOffer::sold).orElse(false);
        // An empty counter or any refusal keeps the button disabled.
        boolean fits = !item.m_41619_() && host.menu().refusalFor(item).isEmpty();
        boolean enabled = fits && !done && !busy;
        // Computed every frame even for an empty counter. The click handler captures this frame's
        // value.
        int price = price(item);
        String cta = done ? word("confirmDone")
                : isPlainSpark() ? word("sparkButton") : word("confirm");
        float shake = effects.shakeOffset(CONFIRM_ID, nowMs);
        OptionsInput.Hit hit = widgets.button(CONFIRM_ID, "", CONFIRM_X + shake, CONFIRM_Y,
                        CONFIRM_WIDTH, CONFIRM_HEIGHT)
                .green()
                .disabled(!enabled)
                .onClick(() -> confirm(price, nowMs))
                .onDisabledClick(() -> refuseConfirm(item, done, nowMs))
                .tooltip(() -> confirmTooltip(item, price))
                .draw();
        // The label and price are centred as one unit inside the button, in the state's label
        // colour; the price turns red when you cannot afford it.
        boolean hovered = enabled && input.isHovered(hit.id());
        boolean pressed = hovered && input.isPressed(hit.id());
        int labelRgb = VaultButtons
                .labelRgb(VaultButtonState.of(!enabled, hovered, pressed));
        String priceText = GreedBuyList.formatCoins(price);
        int labelWidth = canvas.textWidth(cta);
        // The price part is the 8-pixel coin, a 2-pixel gap and the text. A 40-wide label with a
        // 12-wide price gives a 66-wide unit, which starts at round(111 + 52 − 33) = 130.
        int priceWidth = done ? 0 : 10 + canvas.textWidth(priceText);
        float unit = labelWidth + (priceWidth > 0 ? 4 + priceWidth : 0);
        float unitX = Math.round(CONFIRM_X + shake + CONFIRM_WIDTH / 2f - unit / 2f);
        float textY = CONFIRM_Y + 5 + (pressed ? 1 : 0);
        canvas.text(cta, unitX, textY, labelRgb, enabled);
        if (priceWidth > 0) {
            float coinX = unitX + labelWidth + 4;
            canvas.item(GreedCoinPurse.GREED_COIN, coinX, textY, 8f);
            // Red only when the button is enabled and the purse falls short; a disabled button
            // keeps the label colour.
            int priceRgb = !enabled ? labelRgb
                    : host.purse().canAfford(price) ? labelRgb
                            : ColorUtil.mixRgb(0xFF5555, 0xFFFFFF, 0.15f);
            canvas.text(priceText, coinX + 8 + 2, textY, priceRgb, enabled);
        }
    }

    private List<Component> confirmTooltip(ItemStack item, int price) {
        List<Component> lines = new ArrayList<>();
        lines.add(new TextComponent(isPlainSpark() ? word("sparkButton") : word("confirm")));
        if (item.m_41619_()) {
            lines.add(new TextComponent("Hand him the item first.").m_130948_(Style.f_131099_.m_178520_(0xAAAAAA)));
            return lines;
        }
        lines.add(new TextComponent("Price: ").m_130948_(Style.f_131099_.m_178520_(0xAAAAAA))
                .m_7220_(new TextComponent(GreedBuyList.formatCoins(price) + " coins")
                        .m_130948_(Style.f_131099_.m_178520_(0xFFE58A))));
        if (isPlainSpark()) {
            lines.add(new TextComponent("Shift-click sparks ten in a row.")
                    .m_130948_(Style.f_131099_.m_178520_(0x555555)));
        }
        return lines;
    }

    private void refuseConfirm(ItemStack item, boolean done, long nowMs) {
        effects.shake(CONFIRM_ID, nowMs);
        // A disabled click always shakes, but he says nothing once the offer is sold or an action
        // is running.
        if (done || busy) {
            return;
        }
        if (item.m_41619_()) {
            host.voice().say(expect().askVoice(), nowMs);
        }
        else {
            host.menu().refusalFor(item).ifPresent(reason -> host.voice().sayRefusal(reason, nowMs));
        }
    }

    private void confirm(int price, long nowMs) {
        if (busy) {
            return;
        }
        // Nothing is spent when you cannot afford it.
        if (!host.purse().canAfford(price)) {
            effects.shake(CONFIRM_ID, nowMs);
            host.voice().say("broke", nowMs);
            host.voice().setMood(GreedHouseVoice.Mood.SMUG, nowMs);
            return;
        }
        // Set as soon as the spend starts, before any result. A later refusal does not clear it.
        boughtSomething = true;
        Optional<HouseOffer> offer = offer();
        if (offer.isPresent()) {
            startDeal(offer.get(), price);
        }
        else {
            // Shift held at click time picks a ten-spark batch.
            startSparks(Screen.m_96638_(), price);
        }
    }

    // === Sparks ===============================================================================

    private void startSparks(boolean ten, int price) {
        ItemStack item = counterItem();
        this.busy = true;
        this.awaitingResult = true;
        this.rollsToPlay.clear();
        this.playingDeal = null;
        // Batches multiply every display delay by the same factor.
        this.pace = ten ? 0.45f : 1f;
        // The display starts at the item's current level, so the glow and name do not jump to the
        // server's outcome before each roll reveals it.
        this.shownLevel = HouseItems.dripLevel(item);
        // The request goes out before the coins fly, so the result can land during the animation.
        // Its rolls just queue until the charge ends.
        host.sendSparks(ten);
        // The coins fly to the slot before the charge starts.
        host.purse().spend(price, SLOT_CENTRE_X, SLOT_CENTRE_Y, this::chargeThenRoll);
    }

    /** A short charge into the item, then the next roll plays. */
    private void chargeThenRoll() {
        input.pulse("charge");
        waitingSinceMs = input.now();
        effects.after(Math.round(560f * pace), this::playNextRoll, input.now());
    }

    /** Flies the next spark's coins to the slot, then charges again. */
    private void flyCoins(int price) {
        host.purse().flyCoins(price, SLOT_CENTRE_X, SLOT_CENTRE_Y, this::chargeThenRoll);
    }
    // === Deals ================================================================================

    private void startDeal(HouseOffer offer, int price) {
        long now = input.now();
        this.busy = true;
        this.awaitingResult = true;
        this.rollsToPlay.clear();
        this.dealResult = null;
        this.playingDeal = offer.deal();
        this.pace = 1f;
        // Drip deals show the item's level changing; other deals show no level override.
        this.shownLevel = offer.deal().isDripDeal() ? HouseItems.dripLevel(counterItem()) : null;
        host.sendBuy(host.menu().getSelection());
        if (offer.deal() == HouseDeal.HIS_WORD) {
            // His word: the coins go up to him, then a stream comes back down to the slot.
            host.purse().spend(price, 128f, HIS_FACE_Y, () -> streamHisWord(now));
            return;
        }
        // The coins leave the wallet first; then the charge runs, longer for his double.
        long chargeMs = Math.round(560f * (offer.deal() == HouseDeal.DOUBLE_OR_NOTHING ? DOUBLE_CHARGE_SHARE : 1f));
        // The charge waits 560 ms, or 560 × 1.4 = 784 ms for double or nothing, before the deal
        // plays.
        host.purse().spend(price, SLOT_CENTRE_X, SLOT_CENTRE_Y, () -> {
            input.pulse("charge");
            // Resetting the wait clock here makes the 3 s timeout start after the coins land, not
            // when the buy was sent.
            waitingSinceMs = input.now();
            effects.after(chargeMs, this::playDeal, input.now());
        });
    }

    /** A stream of coins from above down to the slot; the deal plays after the last one lands. */
    private void streamHisWord(long nowMs) {
        for (int i = 0; i < WORD_STREAM_COINS; i++) {
            // Only the last coin's landing starts the charge. Coins leave 36 ms apart, so the last
            // one departs at 324 ms and lands about 624 ms after the stream begins. The target is
            // offset by 6 so the 12-pixel coin centres on the slot.
            boolean last = i == WORD_STREAM_COINS - 1;
            effects.fly(GreedCoinPurse.GREED_COIN,
                    120f + (random.nextFloat() - 0.5f) * 8f, HIS_FACE_Y,
                    SLOT_CENTRE_X - 6f, SLOT_CENTRE_Y - 6f, input.now(),
                    GreedScreenEffects.Flight.lasting(300L).delay(i * 36L).size(12f)
                            .arc(-20f - random.nextFloat() * 20f)
                            // Each coin kicks a small gold burst as it lands.
                            .onLand(() -> {
                                effects.burst(SLOT_CENTRE_X, SLOT_CENTRE_Y, 2,
                                        new int[] {0xFCBA03, 0xFFF8E0}, 30f, 300L, 0f, false);
                                // This charge is a fixed 560 ms; the pace does not scale it.
                                if (last) {
                                    input.pulse("charge");
                                    waitingSinceMs = input.now();
                                    effects.after(560L, () -> {
                                        effects.ring(SLOT_CENTRE_X, SLOT_CENTRE_Y, 0xFCBA03, input.now());
                                        playDeal();
                                    }, input.now());
                                }
                            }));
        }
    }

    void receive(HouseResult result) {
        this.awaitingResult = false;
        if (result.kind() == HouseResult.Kind.SPARKS) {
            rollsToPlay.addAll(result.rolls());
        }
        else if (result.kind() == HouseResult.Kind.DEAL) {
            dealResult = result;
        }
        else if (result.kind() == HouseResult.Kind.REFUSED) {
            finish();
        }
    }

    /** Whether the result is still out and the wait has not timed out. */
    private boolean stillWaiting(long nowMs) {
        // Becomes false as soon as receive() clears awaitingResult, whatever the result was. The
        // limit counts from waitingSinceMs, which is reset at each charge start rather than when
        // the request went out.
        return awaitingResult
                && nowMs - waitingSinceMs < RESULT_WAIT_LIMIT_MS;
    }

    // === The display clock =====================================================================

    private static final long RESULT_WAIT_STEP_MS = 50L;
    private static final long RESULT_WAIT_LIMIT_MS = 3_000L;

    private void playNextRoll() {
        long now = input.now();
        HouseResult.SparkRoll roll = rollsToPlay.poll();
        if (roll == null) {
            // Polls in 50 ms steps until the result lands or 3 s have passed since the charge
            // began. A result that arrived with no rolls clears the wait at once, so this falls
            // straight through to finish().
            if (stillWaiting(now)) {
                // A spark never resolves without its result — wait for it.
                effects.after(RESULT_WAIT_STEP_MS, this::playNextRoll, now);
            }
            else {
                finish();
            }
            return;
        }
        resolveRoll(roll, "sparkWin", "sparkFail", now);
        // The settle breath lets the burst die before the next spark — scaled like the rest.
        long settle = Math.round((roll.rose() ? 320L : 260L) * pace) + 60;
        effects.after(settle, () -> {
            // More rolls and a loaded counter mean another spark follows.
            if (!rollsToPlay.isEmpty() && !counterItem().m_41619_()) {
                // Another spark follows only while rolls are still queued and the counter still
                // holds an item. Its price is read again from the current counter item. Otherwise
                // finish() runs, which drops any rolls that are left.
                flyCoins(price(counterItem()));
            }
            else {
                finish();
            }
        }, now);
    }

    private void playDeal() {
        long now = input.now();
        HouseResult result = dealResult;
        if (result == null) {
            // The charge ran out before the result arrived — wait for it.
            if (stillWaiting(now)) {
                effects.after(RESULT_WAIT_STEP_MS, this::playDeal, now);
            }
            else {
                finish();
            }
            return;
        }
        // Cleared before it is shown, so a second playDeal() cannot replay the same result.
        dealResult = null;
        showDeal(result, now);
        // The stage stays busy for 380 ms after the reveal, then unlocks.
        effects.after(380L, this::finish, now);
    }

    private void showDeal(HouseResult result, long now) {
        HouseDeal deal = result.deal();
        GreedHouseVoice voice = host.voice();
        // A result without a deal shows nothing, but playDeal() still schedules finish().
        if (deal == null) {
            return;
        }
        switch (deal) {
            case HIS_WORD -> {
                for (HouseResult.SparkRoll roll : result.rolls()) {
                    resolveRoll(roll, "wordKept", "wordKept", now);
                }
            }
            case DOUBLE_OR_NOTHING -> {
                for (HouseResult.SparkRoll roll : result.rolls()) {
                    resolveRoll(roll, "doubleWin", "doubleFail", now);
                }
            }
            case LUCKY_THREE -> {
                for (HouseResult.SparkRoll roll : result.rolls()) {
                    resolveRoll(roll, "luckyThree", "luckyThree", now);
                }
            }
            case BRIBE -> {
                sweepAndBurst(now);
                // Pops the share after the bribe as a whole percent.
                effects.pop(percent(result.after()) + "%", SLOT_CENTRE_X, SLOT_CENTRE_Y - 6f, 0xFCBA03, 2f, 14f, now);
                voice.say("blessed", now);
            }
            case PUSH_CARD -> {
                // Shown to one decimal, so 10.0 to 12.5 pops "+2.5%".
                effects.pop("+" + oneDecimal(result.after() - result.before()) + "%",
                        SLOT_CENTRE_X, SLOT_CENTRE_Y - 6f, 0xFCBA03, 2f, 14f, now);
                effects.burst(SLOT_CENTRE_X, SLOT_CENTRE_Y, 14, GOLDS, 50f, 600L, 40f, false);
                voice.say("pushed", now);
            }
            case SQUEEZE -> {
                if (result.success()) {
                    effects.pop("Size " + Math.round(result.before()) + " > " + Math.round(result.after()),
                            SLOT_CENTRE_X, SLOT_CENTRE_Y - 6f, 0xFCBA03, 1.6f, 14f, now);
                    effects.shake(SLOT_ID, now);
                    // The size is rounded before comparing, so landing on or under the smallest
                    // size picks the tiny line.
                    voice.say(Math.round(result.after()) <= host.terms().tuning().squeezeSmallestSize()
                            ? "squeezedTiny" : "squeezed", now);
                }
                else {
                    fizzle("fizzle", now);
                    voice.say("squeezeFail", now);
                    voice.setMood(GreedHouseVoice.Mood.SMUG, now);
                }
            }
            case MAKE_SUPER -> {
                if (result.success()) {
                    effects.flash("showcase", now);
                    effects.ring(SLOT_CENTRE_X, SLOT_CENTRE_Y, 0xFCBA03, now);
                    effects.burst(SLOT_CENTRE_X, SLOT_CENTRE_Y, 48, GOLDS, 80f, 900L, 50f, false);
                    effects.pop("Super!", SLOT_CENTRE_X, SLOT_CENTRE_Y - 6f, 0xFCBA03, 2.4f, 14f, now);
                    voice.say("superWin", now);
                    voice.setMood(GreedHouseVoice.Mood.SWEATING, now);
                    playSound(ModSounds.JEWEL_CUT_SUCCESS);
                }
                else {
                    fizzle("fizzle", now);
                    voice.say("superFail", now);
                    voice.setMood(GreedHouseVoice.Mood.SMUG, now);
                }
            }
            case LEGENDARY_WARD, GREATER_WARD -> {
                sweepAndBurst(now);
                voice.say("blessed", now);
            }
            case CLEAN_SEAL -> {
                effects.burst(SLOT_CENTRE_X, SLOT_CENTRE_Y, 22,
                        new int[] {0xC2FF7A, 0x6E6E6E, 0x9A9A9A}, 40f, 900L, 90f, true);
                effects.sweep(SLOT_X - 4, SLOT_Y - 4, 44f, 44f, now);
                voice.say("cleaned", now);
                playSound(ModSounds.JEWEL_CUT_SUCCESS);
            }
            case RESTORE -> {
                effects.ring(SLOT_CENTRE_X, SLOT_CENTRE_Y, 0xFCBA03, now);
                effects.burst(SLOT_CENTRE_X, SLOT_CENTRE_Y, 18, GOLDS, 55f, 700L, 40f, false);
                voice.say("restored", now);
                playSound(ModSounds.JEWEL_CUT_SUCCESS);
            }
            case REROLL_ETCHING, POLISH_ETCHING -> {
                // before and after are shares, shown as whole percents. For example, 0.35 to 0.80
                // gives a delta of 45: at 40 or more it counts as a jackpot, and at 20 or more he
                // sweats. A zero delta shows a grey "+0%".
                int dBefore = percent(result.before());
                int dAfter = percent(result.after());
                int delta = dAfter - dBefore;
                boolean jackpot = delta >= 40;
                if (delta > 0) {
                    effects.pop("+" + delta + "%", SLOT_CENTRE_X, SLOT_CENTRE_Y - 6f, 0xFFE58A,
                            jackpot ? 3f : 2.4f, 14f, now);
                    sweepAndBurst(now);
                    if (jackpot) {
                        effects.flash("showcase", now);
                        effects.ring(SLOT_CENTRE_X, SLOT_CENTRE_Y, 0xFFE58A, now);
                        effects.burst(SLOT_CENTRE_X, SLOT_CENTRE_Y, 48, GOLDS, 90f, 1000L, 50f, false);
                    }
                    if (delta >= 20) {
                        voice.setMood(GreedHouseVoice.Mood.SWEATING, now);
                    }
                }
                else if (delta < 0) {
                    fizzle(delta + "%", now);
                    voice.setMood(GreedHouseVoice.Mood.SMUG, now);
                }
                else {
                    effects.pop("+0%", SLOT_CENTRE_X, SLOT_CENTRE_Y - 6f, 0x9A9A9A, 1.6f, 8f, now);
                }
                // The jackpot line wins first. A polish then always says "polished", even when the
                // roll went down; only a reroll picks its line by direction.
                voice.say(jackpot ? "etchingJackpot"
                        : deal == HouseDeal.POLISH_ETCHING ? "polished"
                        : delta > 0 ? "rerollUp" : "rerollDown", now);
            }
            default -> {
            }
        }
    }

    /** A gentler gold burst than a spark's, with a sweep over the slot. */
    private void sweepAndBurst(long now) {
        effects.sweep(SLOT_X - 4, SLOT_Y - 4, 44f, 44f, now);
        effects.burst(SLOT_CENTRE_X, SLOT_CENTRE_Y, 16, GOLDS, 50f, 600L, 30f, false);
        playSound(ModSounds.JEWEL_CUT_SUCCESS);
    }

    private void fizzle(String text, long now) {
        effects.shake(SLOT_ID, now);
        effects.pop(text, SLOT_CENTRE_X, SLOT_CENTRE_Y - 4f, 0x9A9A9A, 1.4f, -8f, now);
        effects.burst(SLOT_CENTRE_X, SLOT_CENTRE_Y + 6f, 14, ASH, 30f, 800L, 120f, true);
        playSound(ModSounds.BOOSTER_PACK_FAIL_SFX);
    }

    /**
     * One spark result: a rise pops "+N" in the new level's colour with a burst sized by how
     * big the jump was; a fall fizzles with the levels lost.
     */
    private void resolveRoll(HouseResult.SparkRoll roll, String winVoice, String failVoice, long now) {
        GreedHouseVoice voice = host.voice();
        // The shown level moves to the roll's outcome before the pop, so the glow and name change
        // together with the reveal.
        this.shownLevel = roll.after();
        if (roll.rose()) {
            int rgb = DripNameText.levelRgb(roll.after());
            // Reaching a new look, or jumping more than one level, gets the bigger reaction.
            boolean newLook = DripLadder
                    .reachesNewLook(roll.before(), roll.after());
            // A new look counts as a big jump even for a single level.
            boolean bigJump = newLook || roll.after() - roll.before() > 1;
            effects.flash("showcase", now);
            effects.pop("+" + roll.after(), SLOT_CENTRE_X, SLOT_CENTRE_Y - 6f, rgb, bigJump ? 3f : 2.2f, 14f, now);
            effects.burst(SLOT_CENTRE_X, SLOT_CENTRE_Y, newLook ? 48 : 22,
                    new int[] {rgb, 0xFFF8E0, 0xFFFFFF}, newLook ? 95f : 65f,
                    newLook ? 1_000L : 700L, 60f, false);
            if (newLook) {
                effects.ring(SLOT_CENTRE_X, SLOT_CENTRE_Y, rgb, now);
            }
            // High levels get their own line.
            boolean advanced = roll.after() >= 12;
            // Level 12 and above overrides every other win line. The tier line is used only for
            // plain sparks, which pass "sparkWin".
            voice.say(advanced ? "sparkHigh"
                    : newLook && "sparkWin".equals(winVoice) ? "sparkTier" : winVoice, now);
            voice.setMood(bigJump || advanced ? GreedHouseVoice.Mood.SWEATING : GreedHouseVoice.Mood.GREEDY, now);
            playSound(ModSounds.JEWEL_CUT_SUCCESS);
        }
        else {
            // A fail streak on plain sparks gets its own line.
            fizzle(roll.before() > 0 ? ("-" + (roll.before() - roll.after())) : "fizzle", now);
            // The fizzle above reads "-N" for the levels lost; 5 to 3 shows "-2", and a fail from
            // level 0 reads "fizzle". The streak line needs at least three fails and applies only
            // to plain sparks.
            boolean drought = host.view().failStreak() >= 3 && "sparkFail".equals(failVoice);
            voice.say(drought ? "sparkFailStreak" : failVoice, now);
            voice.setMood(GreedHouseVoice.Mood.SMUG, now);
        }
    }

    /**
     * Idempotent. It clears the action state but keeps boughtSomething and the last counter
     * snapshot. Callbacks already handed to effects.after still fire later and find the stage
     * idle.
     */
    private void finish() {
        busy = false;
        pace = 1f;
        shownLevel = null;
        playingDeal = null;
        rollsToPlay.clear();
        awaitingResult = false;
        dealResult = null;
    }

    // === The landing ===========================================================================

    private void noticeLanding(long nowMs) {
        ItemStack now = counterItem();
        if (ItemStack.m_41728_(now, lastCounterItem)) {
            return;
        }
        // A change on the same item while busy is the action itself, not a fresh landing.
        boolean sameItem = !now.m_41619_() && !lastCounterItem.m_41619_()
                && now.m_41720_() == lastCounterItem.m_41720_() && busy;
        // A copy, so the snapshot does not follow later changes to the counter's stack.
        lastCounterItem = now.m_41777_();
        // While busy, no change counts as a landing, including a swap to a different item.
        // Emptying the counter is silent too.
        if (now.m_41619_() || sameItem || busy) {
            return;
        }
        input.pulse("land");
        CanvasBigSlot.pop(input, SLOT_ID);
        int level = HouseItems.dripLevel(now);
        effects.burst(SLOT_CENTRE_X, SLOT_CENTRE_Y, 12, level > 0
                ? new int[] {DripNameText.levelRgb(level), 0xFFF8E0}
                : new int[] {0xFCBA03, 0xFFF8E0}, 45f, 450L, 20f, false);
        GreedHouseVoice voice = host.voice();
        Optional<String> refusal = host.menu().refusalFor(now);
        if (refusal.isPresent()) {
            voice.sayRefusal(refusal.get(), nowMs);
        }
        else if (HouseItems.isIdentifiedGear(now)) {
            // Identified gear at level 12 or above, at level 0, and in between each get their own
            // line.
            voice.say(level >= 12 ? "placedHigh" : level == 0 ? "placedLow" : "placedGear", nowMs);
        }
        else {
            voice.say(HouseItems.isEtching(now) ? "placedEtching" : "placedOther", nowMs);
        }
    }

    // === Inventory frames =====================================================================

    /** Your inventory, under the action, frames only. */
    private void drawInventoryFrames() {
        var bg = ScreenTextures.INSET_ITEM_SLOT_BACKGROUND;
        // Three rows of nine at an 18-pixel pitch start at y 108, 126 and 144. The hotbar row at
        // 166 sits 4 pixels below the last row's end.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                canvas.sprite(bg, INVENTORY_FRAME_X + column * 18, INVENTORY_FRAME_Y + row * 18);
            }
        }
        for (int column = 0; column < 9; column++) {
            canvas.sprite(bg, INVENTORY_FRAME_X + column * 18, HOTBAR_FRAME_Y);
        }
    }

    private static void playSound(SoundEvent sound) {
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_119752_(sound, 1f));
    }
    // === Maths ================================================================================

    private static int percent(float value) {
        // Rounds half up, so 0.375 becomes 38.
        return Math.round(value * 100f);
    }

    private static String oneDecimal(float value) {
        // Locale.ROOT keeps the decimal point as '.' under every client locale.
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /** What the stage needs from the screen around it. */
    interface Host {

        GreedTraderContainer menu();

        HouseTerms terms();

        HouseView view();

        GreedHouseVoice voice();

        GreedCoinPurse purse();

        void clickCounter(boolean batch);

        void sendSparks(boolean batch);

        void sendBuy(int selection);

        void back();
    }
}

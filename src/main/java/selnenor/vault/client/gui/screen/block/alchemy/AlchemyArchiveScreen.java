/*
 * Builds the client screen for the archive's offers, with each offer turned into an OfferRow drawn
 * inside a GreedBuyList. Each row's shown roll counts up from a start value to the offer's roll on
 * a staggered timer. drawWindow runs each frame: it records which rows have finished their reveal,
 * firing a pulse and a burst for each, then draws the list, and calls m_7379_ once
 * CLOSE_AFTER_TAKE_MS has passed since a take. A take arrives through a row's buy callback and
 * goes to take(), which calls f_97732_.pick at most once, sets taken and takenAtMs, and queues the
 * celebration effects. Rows read the shared taken field to decide whether they are open, pressed
 * in or passed over. When there are no offers, a perfect-rolls panel replaces the list.
 */
package selnenor.vault.client.gui.screen.block.alchemy;

import selnenor.vault.block.entity.AlchemyArchiveTileEntity;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.ShimmerText;
import selnenor.vault.client.gui.screen.canvas.CanvasClickTwice;
import selnenor.vault.client.gui.screen.canvas.CanvasContainerScreen;
import selnenor.vault.client.gui.screen.greed.GreedBuyList;
import selnenor.vault.client.gui.screen.options.ui.IconLook;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.config.AlchemyTableConfig;
import selnenor.vault.container.AlchemyArchiveContainer;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.bottle.BottleItem;
import selnenor.vault.item.bottle.PotionEffect;
import selnenor.vault.item.bottle.PotionEffectDisplay;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Shows the archive's offers rolling up to their new values; clicking one
 * twice takes it and the screen closes shortly after.
 */
@OnlyIn(Dist.CLIENT)
public class AlchemyArchiveScreen extends CanvasContainerScreen<AlchemyArchiveContainer> {
    private static final int WINDOW_WIDTH = 176;
    /**
     * Number of rows the list shows at once; it is passed to GreedBuyList, which scrolls when
     * there are more.
     */
    private static final int ROWS_SHOWN = 3;

    private static final int TEXT_X = 8;
    private static final int TITLE_Y = 7;
    private static final int LIST_INSET_X = 7;
    private static final int LIST_Y = 19;
    private static final int ROW_HEIGHT = 34;
    private static final int ROW_GAP = 3;
    /**
     * The list is inset on both sides, so its width is 176 - 2 * 7 = 162.
     */
    private static final int LIST_WIDTH = WINDOW_WIDTH - 2 * LIST_INSET_X;
    private static final int LIST_HEIGHT = 110;
    /**
     * The list top, the list and a 7-pixel bottom margin give 19 + 110 + 7 = 136.
     */
    private static final int WINDOW_HEIGHT = LIST_Y + LIST_HEIGHT + 7;

    private static final int ROW_ICON_INSET = 5;
    private static final int ROW_ICON_SLOT_Y = 8;
    /**
     * Row text starts right of the icon slot: 5 + 16 + 7 = 28 pixels from the row's left edge.
     */
    private static final int ROW_TEXT_X = ROW_ICON_INSET + AlchemyEffectIcon.SIZE + 7;
    private static final int ROW_TITLE_Y = 7;
    private static final int ROW_SUBTITLE_Y = ROW_TITLE_Y + 13;
    private static final int ROW_RIGHT_PADDING = 6;

    private static final int PERFECT_Y = 52;
    private static final int PERFECT_LINE_GAP = 14;
    private static final int PERFECT_BOTTLES_GAP = 28;
    /**
     * Each draught icon in the perfect panel takes 18 pixels, so neighbours have a 2-pixel gap.
     */
    private static final int PERFECT_BOTTLE_PITCH = AlchemyEffectIcon.SIZE + 2;

    private static final int TITLE_RGB = 0x3F3F3F;
    private static final int WHITE_RGB = 0xFFFFFF;
    private static final int GRAY_RGB = 0xAAAAAA;
    private static final int DARK_GRAY_RGB = 0x555555;
    private static final int GREEN_RGB = 0x55FF55;
    private static final int GOLD_RGB = 0xFFAA00;
    private static final int ARMED_HINT_RGB = 0xFFE58A;

    /**
     * Row i starts its reveal at openedAtMs + 260 + 240 * i and runs 900 ms, so row 2 runs from
     * 740 to 1640 ms after opening.
     */
    private static final long REVEAL_DELAY_MS = 260L;
    private static final long REVEAL_STAGGER_MS = 240L;
    private static final long REVEAL_MS = 900L;

    private static final long REVEALED_POP_MS = 320L;
    private static final float REVEALED_POP_FROM = 1.5F;
    private static final int REVEALED_BURST_COUNT = 8;
    private static final float REVEALED_BURST_SPEED = 30F;
    private static final long REVEALED_BURST_LIFE_MS = 400L;
    private static final float BURST_GRAVITY = 90F;

    private static final float NEW_BEST_SCALE_FROM = 2.4F;
    private static final float NEW_BEST_RISE = 8F;
    private static final long NEW_BEST_MS = 900L;
    private static final int NEW_BEST_BURST_COUNT = 22;
    private static final float NEW_BEST_BURST_SPEED = 55F;
    private static final long NEW_BEST_BURST_LIFE_MS = 600L;
    private static final long STRONGER_POP_DELAY_MS = 380L;
    private static final long STRONGER_POP_MS = 1100L;
    private static final float STRONGER_POP_RISE = 6F;
    /**
     * Delay between a take and the screen closing, checked in drawWindow.
     */
    private static final long CLOSE_AFTER_TAKE_MS = 1900L;

    private static final int TAKE_RING_COUNT = 2;
    private static final long TAKE_RING_STAGGER_MS = 140L;
    private static final int TAKE_SIDE_BURST_COUNT = 12;
    private static final float TAKE_SIDE_BURST_SPEED = 70F;

    /**
     * A revealed special row that was not passed over gets a new sheen sweep at most once per this
     * interval.
     */
    private static final long SPECIAL_SWEEP_EVERY_MS = 1600L;

    private static final int SPECIAL_REVEAL_BURST_COUNT = 18;
    private static final float SPECIAL_REVEAL_BURST_SPEED = 50F;

    private static final long PERFECT_POP_MS = 500L;
    private static final float PERFECT_POP_FROM = 1.6F;

    /**
     * Computed once, then used both as the list's hint and as the armed row's title text.
     */
    private static final String CLICK_AGAIN_TO_TAKE = CanvasClickTwice.hint(true, "take it");

    private final GreedBuyList offerList;
    private final List<OfferRow> rows = new ArrayList<>();
    /**
     * Indices of rows whose reveal has completed. A set keeps repeat adds from counting twice, and
     * allRevealed compares its size with the row count.
     */
    private final Set<Integer> revealed = new HashSet<>();
    /**
     * Stays null until a take. Rows compare it with their effect by identity, and it gates a
     * second take.
     */
    private @Nullable PotionEffect taken;
    private long takenAtMs;

    public AlchemyArchiveScreen(AlchemyArchiveContainer container, Inventory inventory, Component title) {
        super(container, inventory, title, WINDOW_WIDTH, WINDOW_HEIGHT);
        this.offerList = new GreedBuyList(this.canvas, this.input, this.effects,
                this.hoverTooltips, "archive:offers", ROWS_SHOWN, CLICK_AGAIN_TO_TAKE)
                .scrollbarOnlyWhenNeeded();
        // Passes openedAtMs, the same base time the reveal schedule uses.
        this.offerList.restartEnter(this.openedAtMs);

        List<AlchemyArchiveTileEntity.Offer> offers = container.getOffers();
        // The loop index becomes the row's index, which drives its reveal stagger, its pulse key
        // and its badge position.
        for (int i = 0; i < offers.size(); i++) {
            this.rows.add(new OfferRow(offers.get(i), i));
        }

        // Started even when offers exist, and read only by drawPerfect to play the headline pop
        // from the moment the screen opens.
        this.input.pulse("archive:perfect");
    }

    private Player player() {
        return this.f_97732_.getPlayer();
    }

    /** Share of a row's reveal animation that has played, from 0 to 1. */
    private float revealShare(int index, long now) {
        // The start offset is taken from openedAtMs, so reveals follow screen time and not the
        // list's scroll.
        long start = this.openedAtMs + REVEAL_DELAY_MS + index * REVEAL_STAGGER_MS;
        // Negative before the start time, so it is clamped to 0; after the 900 ms it is clamped to
        // 1. For row 0 at 710 ms: (710 - 260) / 900 = 0.5.
        return Mth.m_14036_((now - start) / (float) REVEAL_MS, 0.0F, 1.0F);
    }

    private boolean allRevealed() {
        // Uses >= rather than == so the check still holds if the set grows past the row count.
        return this.revealed.size() >= this.rows.size();
    }

    @Override
    protected void drawWindow(long now) {
        this.canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, 0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);

        this.canvas.text(this.f_96539_.getString(), TEXT_X, TITLE_Y, TITLE_RGB, false);

        // With no offers, only the perfect panel is drawn; there is no corner label, no list and
        // no close timer.
        if (this.rows.isEmpty()) {
            drawPerfect();
            return;
        }

        this.canvas.textRight(this.taken == null ? "Pick one" : "Taken",
                WINDOW_WIDTH - TEXT_X, TITLE_Y, TITLE_RGB, false);

        // Reveals are settled before the list draws, so a row's pulse and burst start on the same
        // frame its tag first appears.
        for (OfferRow row : this.rows) {
            row.revealIfDone(now);
        }

        this.offerList.draw(LIST_INSET_X, LIST_Y, LIST_WIDTH, LIST_HEIGHT,
                this.rows, ROW_HEIGHT, ROW_GAP);

        // Checked every frame after drawing. Once 1900 ms have passed since takenAtMs, m_7379_ is
        // called.
        if (this.taken != null && now - this.takenAtMs >= CLOSE_AFTER_TAKE_MS) {
            m_7379_();
        }
    }

    /** Shown when there are no offers: a headline pop, a line and the draught icons. */
    private void drawPerfect() {
        // Horizontal center of the window: 176 / 2 = 88.
        float cx = WINDOW_WIDTH / 2F;

        String headline = "Your rolls are perfect";
        float popProgress = this.input.pulseProgress("archive:perfect", PERFECT_POP_MS);
        // A negative progress is treated as no running pulse and gives scale 1. Otherwise the
        // ease-out-back curve moves the scale from 1.6 to 1 and may overshoot on the way.
        float popScale = popProgress < 0 ? 1F
                : Mth.m_14179_(Easing.EASE_OUT_BACK.calc(popProgress), PERFECT_POP_FROM, 1F);

        // Translating to the headline's center before scaling makes the text grow about its own
        // middle; the -4 y offset below keeps it centered there.
        this.canvas.pose().m_85836_();
        this.canvas.pose().m_85837_(cx, PERFECT_Y + 4, 0);
        this.canvas.pose().m_85841_(popScale, popScale, 1F);
        this.canvas.textCentered(headline, 0, -4F, GOLD_RGB, true);
        this.canvas.pose().m_85849_();

        this.canvas.textCentered("Every draught sits at its max roll.", cx,
                PERFECT_Y + PERFECT_LINE_GAP, TITLE_RGB, false);

        // The draught list is rebuilt from the config on every frame, in config order.
        List<PotionEffect> draughts = new ArrayList<>();
        for (AlchemyTableConfig.EffectEntry entry : ModConfigs.VAULT_ALCHEMY_TABLE.getEffects()) {
            if (entry.getEffect().isDraught()) {
                draughts.add(entry.getEffect());
            }
        }
        // Centers the icon row. With 3 draughts the row is 54 pixels wide, so startX = 88 - 27 =
        // 61, and each icon sits 1 pixel into its 18-pixel cell.
        float startX = cx - (draughts.size() * PERFECT_BOTTLE_PITCH) / 2F;
        for (int i = 0; i < draughts.size(); i++) {
            AlchemyEffectIcon.draw(this.canvas, draughts.get(i),
                    startX + i * PERFECT_BOTTLE_PITCH + 1F, PERFECT_Y + PERFECT_BOTTLES_GAP,
                    1F, IconLook.NORMAL);
        }
    }

    /**
     * Returns false when findSlotted finds no potion; otherwise it checks whether that potion's
     * active slot effects contain this effect.
     */
    private boolean isOnSlottedPotion(PotionEffect effect) {
        Player player = this.player();

        return BottleItem.findSlotted(player)
                .map(potion -> BottleItem.getActiveSlotEffects(player, potion).contains(effect))
                .orElse(false);
    }

    /**
     * Returns early once anything is taken, so a second click neither sends another pick nor
     * replays effects.
     */
    private void take(OfferRow row, GreedBuyList.Frame frame) {
        if (this.taken != null) {
            return;
        }

        PotionEffect effect = row.offer.effect();
        // Checked before the pick call. The result only decides whether the delayed
        // stronger-potion pop is queued.
        boolean strongerPotion = isOnSlottedPotion(effect);

        this.f_97732_.pick(effect);

        long now = this.input.now();
        this.taken = effect;
        this.takenAtMs = now;
        OptionsWidgets.playClick();

        // The center of the clicked row's frame anchors the pop, the central burst and the rings.
        float cx = frame.x() + frame.width() / 2F;
        float cy = frame.y() + frame.height() / 2F;
        int potionRgb = PotionEffectDisplay.colorOf(effect);
        int[] burstRgb = { potionRgb, GOLD_RGB, WHITE_RGB };

        this.effects.pop("NEW BEST", cx, cy + 6F, GOLD_RGB,
                NEW_BEST_SCALE_FROM, 1F, NEW_BEST_RISE, NEW_BEST_MS, now);
        this.effects.burst(cx, cy, NEW_BEST_BURST_COUNT, burstRgb, NEW_BEST_BURST_SPEED,
                NEW_BEST_BURST_LIFE_MS, BURST_GRAVITY, true);

        // Two smaller side bursts that are not flagged true, one at the icon's center and one at
        // the row's right padding edge.
        this.effects.burst(frame.x() + ROW_ICON_INSET + AlchemyEffectIcon.SIZE / 2F + 1F, cy,
                TAKE_SIDE_BURST_COUNT, burstRgb, TAKE_SIDE_BURST_SPEED, NEW_BEST_BURST_LIFE_MS,
                BURST_GRAVITY, false);
        this.effects.burst(frame.x() + frame.width() - ROW_RIGHT_PADDING, cy,
                TAKE_SIDE_BURST_COUNT, burstRgb, TAKE_SIDE_BURST_SPEED, NEW_BEST_BURST_LIFE_MS,
                BURST_GRAVITY, false);

        this.effects.sweep(frame.x(), frame.y(), frame.width(), frame.height(), now);
        this.effects.flash(row.id(), now);

        // Queues one ring per index, at 0 and 140 ms. Each reads input.now() when it fires, not
        // the click time.
        for (int i = 0; i < TAKE_RING_COUNT; i++) {
            this.effects.after(i * TAKE_RING_STAGGER_MS, () ->
                    this.effects.ring(cx, cy, potionRgb, this.input.now()), now);
        }

        // Queued 380 ms after the click and placed 20 pixels below the center (8 * 2.5), under the
        // NEW BEST pop.
        if (strongerPotion) {
            this.effects.after(STRONGER_POP_DELAY_MS, () -> this.effects.pop(
                    "Your potion got stronger", cx, cy + NEW_BEST_RISE * 2.5F,
                    GREEN_RGB, 1F, 1F, STRONGER_POP_RISE, STRONGER_POP_MS, this.input.now()), now);
        }
    }

    private final class OfferRow implements GreedBuyList.Row {
        private final AlchemyArchiveTileEntity.Offer offer;
        private final int index;
        /**
         * Starts at 0, so the first sweep fires on the first frame the row qualifies.
         */
        private long lastSpecialSweepAtMs;

        private OfferRow(AlchemyArchiveTileEntity.Offer offer, int index) {
            this.offer = offer;
            this.index = index;
        }

        private boolean isTaken() {
            return AlchemyArchiveScreen.this.taken == this.offer.effect();
        }

        private boolean isPassedOver() {
            // True for every row except the taken one after a take, and false for all rows before
            // any take.
            return AlchemyArchiveScreen.this.taken != null && !isTaken();
        }

        /** Rolling up from the previous best, or from the effect's floor when there was none. */
        private int startRoll() {
            // A positive previous value is the old best. Otherwise the effect's configured rollMin
            // is used, or 0 when the config has no entry for it.
            if (this.offer.previous() > 0) {
                return this.offer.previous();
            }
            return ModConfigs.VAULT_ALCHEMY_TABLE.getEffect(this.offer.effect())
                    .map(AlchemyTableConfig.EffectEntry::getRollMin)
                    .orElse(0);
        }

        private int shownRoll(long now) {
            // Eases the reveal share. For example, a start of 10, a roll of 20 and a share of 0.5
            // eases to 0.875, giving 18.75, which rounds to 19.
            float progress = Easing.EASE_OUT_CUBIC.calc(AlchemyArchiveScreen.this.revealShare(this.index, now));
            return Math.round(Mth.m_14179_(progress, startRoll(), this.offer.roll()));
        }

        private boolean isRevealed() {
            return AlchemyArchiveScreen.this.revealed.contains(this.index);
        }

        private void revealIfDone(long now) {
            // Fires only once per row index, and only after the row's full 900 ms reveal.
            if (isRevealed() || AlchemyArchiveScreen.this.revealShare(this.index, now) < 1F) {
                return;
            }

            AlchemyArchiveScreen.this.revealed.add(this.index);
            // drawContent reads this pulse to pop the tag and the subtitle from 1.5x down to
            // normal size.
            AlchemyArchiveScreen.this.input.pulse(revealPopKey());

            // Row top follows from the list origin and the index alone; row 1 gives 19 + 1 + 37 =
            // 57.
            float rowTop = LIST_Y + 1 + this.index * (ROW_HEIGHT + ROW_GAP);
            // The burst lands just past the end of the subtitle text, measured at the fully
            // revealed roll.
            float badgeX = LIST_INSET_X + 1 + ROW_TEXT_X + AlchemyArchiveScreen.this.canvas.textWidth(subtitle(now)) + 4F;
            float badgeY = rowTop + ROW_SUBTITLE_Y + 3F;

            boolean special = this.offer.special();
            // Special rows burst in gold tones with more, faster particles; other rows use the
            // potion's color.
            int[] colors = special
                    ? new int[] { GOLD_RGB, 0xFFF8E0, WHITE_RGB }
                    : new int[] { PotionEffectDisplay.colorOf(this.offer.effect()), WHITE_RGB };
            AlchemyArchiveScreen.this.effects.burst(badgeX, badgeY,
                    special ? SPECIAL_REVEAL_BURST_COUNT : REVEALED_BURST_COUNT, colors,
                    special ? SPECIAL_REVEAL_BURST_SPEED : REVEALED_BURST_SPEED,
                    REVEALED_BURST_LIFE_MS, BURST_GRAVITY, true);
        }

        /** Revealed specials that were not passed over get a slow sheen sweeping the card. */
        private void sweepIfSpecial(GreedBuyList.Frame frame) {
            // Skips rows that are not special, not yet revealed, passed over, or swept less than
            // 1600 ms ago.
            if (!this.offer.special() || !isRevealed() || isPassedOver()
                    || frame.now() - this.lastSpecialSweepAtMs < SPECIAL_SWEEP_EVERY_MS) {
                return;
            }

            this.lastSpecialSweepAtMs = frame.now();
            AlchemyArchiveScreen.this.effects.sweep(frame.x(), frame.y(),
                    frame.width(), frame.height(), frame.now());
        }

        private String revealPopKey() {
            return "archive:rolled:" + this.index;
        }

        private String subtitle(long now) {
            int roll = shownRoll(now);
            // With a previous best this reads like "12% → 18%"; otherwise it reads like "New:
            // 18%".
            return this.offer.previous() > 0 ? this.offer.previous() + "% \u2192 " + roll + "%"
                    : "New: " + roll + "%";
        }

        @Override
        public String id() {
            return "archive:offer:" + this.offer.effect().getId();
        }

        @Override
        public boolean isOpen() {
            // The taken row stays open. Other rows open only while nothing is taken and every
            // reveal has finished.
            return isTaken() || (AlchemyArchiveScreen.this.taken == null && AlchemyArchiveScreen.this.allRevealed());
        }

        @Override
        public boolean isPressedIn() {
            return isTaken();
        }

        @Override
        public void drawContent(GreedBuyList.Frame frame) {
            AlchemyArchiveScreen screen = AlchemyArchiveScreen.this;
            boolean passedOver = isPassedOver();

            // Runs before the icon and text draw, from inside the row's draw call.
            sweepIfSpecial(frame);

            // Framed slot behind the effect icon.
            screen.canvas.sprite(ScreenTextures.INSET_ITEM_SLOT_BACKGROUND,
                    frame.x() + ROW_ICON_INSET, frame.y() + ROW_ICON_SLOT_Y);
            // frame.lift() raises the icon. Passed-over rows draw it greyscale and faded.
            AlchemyEffectIcon.draw(screen.canvas, this.offer.effect(),
                    frame.x() + ROW_ICON_INSET + 1F, frame.y() + ROW_ICON_SLOT_Y + 1F - frame.lift(),
                    1F, passedOver ? IconLook.GREYSCALE_FADED : IconLook.NORMAL);

            float textX = frame.x() + ROW_TEXT_X;
            float rightEdge = frame.x() + frame.width() - ROW_RIGHT_PADDING;

            float popProgress = screen.input.pulseProgress(revealPopKey(), REVEALED_POP_MS);
            float revealScale = popProgress < 0 ? 1F
                    : Mth.m_14179_(Easing.EASE_OUT_BACK.calc(popProgress), REVEALED_POP_FROM, 1F);

            // Empty until revealed. Afterwards it shows the gain, such as roll 18 over previous 12
            // giving "+6%", or "NEW" when there was no previous best.
            String tag = !isRevealed() ? ""
                    : this.offer.previous() > 0 ? "+" + (this.offer.roll() - this.offer.previous()) + "%" : "NEW";
            if (!tag.isEmpty()) {
                float tagWidth = screen.canvas.textWidth(tag);
                int tagRgb = passedOver ? 0xB3A68A
                        : (this.offer.special() ? GOLD_RGB : GREEN_RGB);
                // Centering at rightEdge - width / 2 puts the tag's right edge on the padding line
                // at normal scale.
                drawScaled(tag, rightEdge - tagWidth / 2F,
                        frame.y() + ROW_TITLE_Y + 4F, revealScale, tagRgb, !passedOver);
            }

            // The title gets the space left of the tag plus a 4-pixel gap, or the full width when
            // there is no tag.
            int nameWidth = Math.round(rightEdge - textX - (tag.isEmpty() ? 0 : screen.canvas.textWidth(tag) + 4));
            // While the row is armed, the click-again hint replaces the effect name, cut to the
            // same width.
            if (frame.armed()) {
                screen.canvas.text(screen.canvas.fitText(CLICK_AGAIN_TO_TAKE, nameWidth),
                        textX, frame.y() + ROW_TITLE_Y, 0x6B2E00, false);
            } else {
                screen.canvas.text(screen.canvas.fitText(PotionEffectDisplay.nameOf(this.offer.effect()), nameWidth),
                        textX, frame.y() + ROW_TITLE_Y,
                        passedOver ? 0xB3A68A : PotionEffectDisplay.colorOf(this.offer.effect()), !passedOver);
            }

            String sub = subtitle(frame.now());
            float subWidth = screen.canvas.textWidth(sub);
            // Centering at textX + width / 2 keeps the subtitle left-aligned at textX once the
            // scale returns to 1.
            drawScaled(sub, textX + subWidth / 2F, frame.y() + ROW_SUBTITLE_Y + 4F,
                    revealScale, passedOver ? 0xB3A68A : 0x3B3326, false);
        }

        /** Draws text centered on (cx, cy), scaled about that point. */
        private void drawScaled(String text, float cx, float cy, float scale, int rgb, boolean dropShadow) {
            AlchemyArchiveScreen screen = AlchemyArchiveScreen.this;

            screen.canvas.pose().m_85836_();
            screen.canvas.pose().m_85837_(cx, cy, 0);
            screen.canvas.pose().m_85841_(scale, scale, 1F);
            // Draws at the pushed origin, shifted left by half the width and up 4 pixels, so the
            // text scales about its middle.
            screen.canvas.text(text, -screen.canvas.textWidth(text) / 2F,
                    -4F, rgb, dropShadow);
            screen.canvas.pose().m_85849_();
        }

        @Override
        public void buy(boolean shiftHeld, GreedBuyList.Frame frame) {
            // Already taken rows ignore buy; take() itself blocks every row once any take exists.
            if (!isTaken()) {
                AlchemyArchiveScreen.this.take(this, frame);
            }
        }

        @Override
        public void refuseLocked(GreedBuyList.Frame frame) {
        }

        @Override
        public List<Component> tooltip(boolean armed) {
            AlchemyArchiveScreen screen = AlchemyArchiveScreen.this;
            PotionEffect effect = this.offer.effect();
            List<Component> lines = new ArrayList<>();

            lines.add(colored(PotionEffectDisplay.nameOf(effect), PotionEffectDisplay.colorOf(effect)));
            lines.add(PotionEffectDisplay.descriptionOf(screen.player(), effect, this.offer.roll())
                    .m_130948_(Style.f_131099_.m_178520_(GRAY_RGB)));

            if (this.offer.special()) {
                lines.add(ShimmerText.shimmer("Special roll", GOLD_RGB, 0xFFF8E0));
            }

            if (this.offer.previous() > 0) {
                // The previous best reads "Was" on the taken row and "Your best now:" on the
                // others.
                lines.add(colored((isTaken() ? "Was " : "Your best now: ") + this.offer.previous() + "%", DARK_GRAY_RGB));
            }

            // Calls isOnSlottedPotion each time the tooltip is built, and skips it for the taken
            // row.
            if (!isTaken() && screen.isOnSlottedPotion(effect)) {
                lines.add(colored("On your potion: it gets stronger right away", GREEN_RGB));
            }

            // The taken row gets a confirmation line. Other rows show the click hint only while
            // open, in a brighter color when armed.
            if (isTaken()) {
                lines.add(colored("Taken: your new best roll", GOLD_RGB));
            } else if (isOpen()) {
                lines.add(colored(CanvasClickTwice.hint(armed, "take it"), armed ? ARMED_HINT_RGB : GRAY_RGB));
            }

            return lines;
        }
    }

    private static MutableComponent colored(String text, int rgb) {
        // Wraps plain text in a style with only the given RGB color set.
        return new TextComponent(text).m_130948_(Style.f_131099_.m_178520_(rgb));
    }
}

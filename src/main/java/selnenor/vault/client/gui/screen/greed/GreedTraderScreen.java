/*
 * Drives the client screen for the greed trader, in two pages sharing one frame: page one lists
 * each unsold offer plus fixed spark and rethink rows, and page two hands drawing to
 * GreedHouseModal with the inventory shown. Clicking a row calls select, which updates the local
 * container, tells the server, and springs the frame between its page-one size and 256×192. Server
 * replies arrive through receive, which stores the new HouseView first and then animates rows or
 * forwards the result to the modal. On a "firstMeeting" notice an intro runs first and swallows
 * input until it reports done. GreedHouseVoice and the figure react to hovers, refusals and idle
 * time.
 */
package selnenor.vault.client.gui.screen.greed;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.RevealText;
import selnenor.vault.client.gui.helper.ShimmerText;
import selnenor.vault.client.gui.helper.SlotRefusal;
import selnenor.vault.client.gui.screen.canvas.CanvasClickTwice;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.client.render.greedy.GreedyWorldHide;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.config.greed.GreedHouseTuning;
import selnenor.vault.container.GreedTraderContainer;
import selnenor.vault.gear.drip.DripSpark;
import selnenor.vault.gear.modification.operation.SealGearModification;
import selnenor.vault.greed.house.GreedHouse;
import selnenor.vault.greed.house.HouseDeal;
import selnenor.vault.greed.house.HouseFamily;
import selnenor.vault.greed.house.HouseOffer;
import selnenor.vault.greed.house.HousePrices;
import selnenor.vault.greed.house.HouseResult;
import selnenor.vault.greed.house.HouseTerms;
import selnenor.vault.greed.house.HouseView;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ServerboundGreedHouseMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Owns the row lists, the page flag and the idle timer, and exposes them to the modal only through
 * ModalHost.
 */
public class GreedTraderScreen
extends GreedCanvasContainerScreen<GreedTraderContainer> {
    private static final int FIT_HEIGHT = 262;
    private static final int TITLE_FROM_ROW_TOP = 3;
    private static final int BLURB_FROM_ROW_TOP = 13;
    private static final int ROW_TEXT_SIDE_ROOM = 24;
    private static final int POINTER_ROWS = 7;
    private static final int POINTER_GAP = 9;
    private static final int RULE_SIDE_ROOM = 8;
    private static final float RULE_ALPHA = 0.55f;
    private static final int RULE_RGB = 9145227;
    private static final int TITLE_HOVER_RGB = 16765786;
    private static final int BLURB_RGB = 11053224;
    private static final int PRICE_RGB = 16770442;
    private static final int LOCKED_RGB = 7829367;
    private static final int GRAY_RGB = 11184810;
    private static final int DARK_GRAY_RGB = 5592405;
    private static final int TOOLTIP_WRAP_WIDTH = 210;
    private static final int SPARK_SEED = 31;
    private static final int RETHINK_SEED = 47;
    private static final String SPARK_ID = "choice:spark";
    private static final String RETHINK_ID = "choice:rethink";
    /**
     * Hover ids that start with this prefix belong to page-one rows, and any other hover clears
     * hoveredVoice in drawChoices.
     */
    private static final String CHOICE_PREFIX = "choice:";
    private final OptionsWidgets widgets = new OptionsWidgets(this.canvas, this.input);
    private final CanvasClickTwice clickTwice = new CanvasClickTwice(this.input, "house");
    private final GreedTraderSpeech speech = new GreedTraderSpeech();
    private final GreedyFigure figure = new GreedyFigure();
    private final GreedHouseIntro intro = new GreedHouseIntro();
    private final HouseTerms terms;
    private final GreedHouseVoice voice;
    private final GreedHouseModal modal;
    /**
     * Rows currently on page one, in offer order, each keeping its original index into
     * view().offers().
     */
    private final List<Row> rows = new ArrayList<Row>();
    /**
     * Rows from before a rethink, faded out in place while the new rows wait to appear.
     */
    private final List<Row> leavingRows = new ArrayList<Row>();
    /**
     * Long.MIN_VALUE means no fade-out is running, which drawChoices reads as a finished fade.
     */
    private long leavingSinceMs = Long.MIN_VALUE;
    /**
     * Start time of the reveal for the spark row. The rethink row starts 120 ms after it.
     */
    private long fixedRowsBornAtMs;
    /**
     * True for any selection other than -2, meaning page two is showing or the frame is growing
     * toward it.
     */
    private boolean modalOpen;
    @Nullable
    private String hoveredVoice;
    /**
     * Last mouse movement or click, used by trackIdle to trigger the "idle" line.
     */
    private long lastInputMs;
    private double lastMouseX;
    private double lastMouseY;

    /**
     * The 256 and 192 passed to super match the window size that m_7856_, frameX and frameHeight
     * all assume.
     */
    public GreedTraderScreen(GreedTraderContainer container, Inventory inventory, Component title) {
        super(container, inventory, title, 256, 192);
        this.terms = container.getTerms();
        this.voice = new GreedHouseVoice(this.terms, this.speech);
        this.modal = new GreedHouseModal(this.canvas, this.input, this.effects, this.hoverTooltips, this.widgets, new ModalHost());
        long now = this.openedAtMs;
        // On a first meeting the rows are built but not shown while the intro plays. startPageOne
        // runs later from m_6375_ once intro.click returns true.
        if ("firstMeeting".equals(this.f_97732_.getView().notice())) {
            this.buildRows(now);
            String name = GreedHouseVoice.fill(this.terms.word("introName"), "player", inventory.f_35978_.m_7755_().getString());
            this.intro.start(this.terms.word("introHello"), this.terms.word("introAsk"), name, this.terms.word("introContinue"), now);
        } else {
            this.startPageOne(now);
        }
        // Hidden here and shown again in m_7861_.
        GreedyWorldHide.hide(container.getGreedyEntityId());
    }

    /**
     * The fixed rows start revealing 360 ms after now, so the offer rows (staggered 120 ms apart)
     * lead them.
     */
    private void startPageOne(long now) {
        this.lastInputMs = now;
        this.fixedRowsBornAtMs = now + 360L;
        this.buildRows(now);
        this.greet(now);
    }

    private HouseView view() {
        return this.f_97732_.getView();
    }

    /**
     * Skips sold offers but keeps each kept row's index into the full list. Each shown row starts
     * 120 ms after the one before. Example: offers [A sold, B, C] give rows (1, B, now) and (2, C,
     * now+120).
     */
    private void buildRows(long now) {
        this.rows.clear();
        List<HouseOffer> offers = this.view().offers();
        int shown = 0;
        for (int index = 0; index < offers.size(); ++index) {
            if (offers.get(index).sold()) continue;
            this.rows.add(new Row(index, offers.get(index), now + (long)shown * 120L));
            ++shown;
        }
    }

    /**
     * Removing first guarantees every remaining index is in range and unsold before the lookup
     * below. Each kept row then gets the fresh offer but its old bornAtMs, so it does not animate
     * in again. Offers that became unsold are not added back here.
     */
    private void refreshRows() {
        List<HouseOffer> offers = this.view().offers();
        this.rows.removeIf(row -> row.offerIndex() >= offers.size() || offers.get(row.offerIndex()).sold());
        for (int index = 0; index < this.rows.size(); ++index) {
            Row row = this.rows.get(index);
            this.rows.set(index, new Row(row.offerIndex(), offers.get(row.offerIndex()), row.bornAtMs()));
        }
    }

    /**
     * Picks the greeting by priority, and only the first match is said. Examples: a "reset" notice
     * wins even when broke, and a failStreak of 3 wins over holding 40000 or more coins.
     */
    private void greet(long now) {
        HouseView view = this.view();
        if ("tierUp".equals(view.notice()) || "reset".equals(view.notice())) {
            this.voice.say(view.notice(), now);
        } else if (!this.purse.canAfford(HousePrices.plainSpark(this.terms.tuning(), view.discount()))) {
            this.voice.say("greetBroke", now);
        } else if (view.failStreak() >= 3) {
            this.voice.say("greetAfterLoss", now);
        } else if (this.purse.coins() >= 40000) {
            this.voice.say("greetRich", now);
        } else {
            this.voice.say("greet", now);
        }
    }

    @Override
    protected int fitWidth() {
        return 342;
    }

    @Override
    protected int fitHeight() {
        return 262;
    }

    /**
     * Centres the 256-wide window horizontally and places its top 192 above the computed bottom.
     * Example: f_96543_ = 400 gives f_97735_ = 72.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        int bottom = Mth.m_14045_(this.f_96544_ / 2 + 100, 222, this.f_96544_ - 20);
        this.f_97735_ = (this.f_96543_ - 256) / 2;
        this.f_97736_ = bottom - 192;
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        GreedyWorldHide.show();
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        this.figure.tick();
    }

    /**
     * At most 330 wide, leaving 6 px on each side when f_96543_ is narrow.
     */
    private int pageOneWidth() {
        return Math.min(330, this.f_96543_ - 12);
    }

    /**
     * Adds 14 padding, 25 per offer row, a 6 px gap for the rule only when rows exist, and 50 for
     * the spark and rethink rows. Example: 3 rows give 14+75+6+50 = 145.
     */
    private int pageOneHeight() {
        int deals = this.rows.size();
        return 14 + deals * 25 + (deals > 0 ? 6 : 0) + 50;
    }

    /**
     * Springs toward the target and rounds, so the height animates while frameWidth snaps at once.
     */
    private float frameHeight() {
        float target = this.modalOpen ? 192.0f : (float)this.pageOneHeight();
        return Math.round(this.input.spring("house:height", target, 14.0f));
    }

    private float frameWidth() {
        return this.modalOpen ? 256.0f : (float)this.pageOneWidth();
    }

    /**
     * Centres the frame within the 256-wide window. A 330-wide page one gives -37, overhanging
     * both sides equally.
     */
    private float frameX() {
        return Math.round((256.0f - this.frameWidth()) / 2.0f);
    }

    /**
     * Anchors the frame's bottom at 192, so a growing frame extends upward and the purse below it
     * stays put.
     */
    private float frameY() {
        return 192.0f - this.frameHeight();
    }

    /**
     * The hood sits 112 above the frame top but never above 0, plus 3. On page two the figure is
     * clipped 90 below the frame top with no fade, and on page one it is clipped 13 below with a
     * 26 px fade.
     */
    @Override
    protected void drawBehindWindow(PoseStack poseStack, long now) {
        float frameTop = (float)this.f_97736_ + this.frameY();
        float hoodTop = Math.max(0.0f, frameTop - 112.0f) + 3.0f;
        float clipBottom = this.modalOpen ? frameTop + 90.0f : frameTop + 13.0f;
        float fade = this.modalOpen ? 0.0f : 26.0f;
        GreedHouseVoice.Mood mood = this.voice.mood(now);
        float centreX = (float)this.f_96543_ / 2.0f;
        float alpha = this.intro.isActive() ? this.intro.figureAlpha(now) : 1.0f;
        this.figure.draw(poseStack, centreX, hoodTop, clipBottom, fade, alpha, this.input.mouseX(), this.input.mouseY(), mood, this.input.deltaSeconds());
        if (this.figure.sweatsNow(mood, this.input.deltaSeconds())) {
            // The sweat pixel is placed relative to the figure's head, shifted by f_97735_ and
            // f_97736_.
            this.effects.pixel(centreX - (float)this.f_97735_ + this.figure.sweatSide(), this.figure.headY(hoodTop) - (float)this.f_97736_ - 4.0f, 90.0f, 6.0f, 800L, 70.0f, 8374527);
        }
    }

    @Override
    protected void drawWindow(long now) {
        float frameX = this.frameX();
        float frameY = this.frameY();
        float frameWidth = this.frameWidth();
        float frameHeight = this.frameHeight();
        // While the intro runs it alone is drawn and forces the SMUG mood. The early return also
        // skips idle tracking, double-click disarming and the purse.
        if (this.intro.isActive()) {
            this.f_97732_.showInventory(false);
            this.voice.setMood(GreedHouseVoice.Mood.SMUG, now);
            this.intro.blip(this.voice, now);
            this.intro.draw(this.canvas, frameX + frameWidth / 2.0f, frameY + 22.0f, frameWidth - 20.0f, now);
            return;
        }
        this.clickTwice.disarmWhenLeft();
        this.trackIdle(now);
        // The 191 threshold lets the modal and inventory appear only once the rounded spring
        // height has nearly reached 192, not while the frame is still growing.
        boolean pageTwoReady = this.modalOpen && frameHeight >= 191.0f;
        this.f_97732_.showInventory(pageTwoReady);
        if (this.modalOpen) {
            this.canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, frameX, frameY, frameWidth, frameHeight);
            if (pageTwoReady) {
                this.modal.draw(now);
            }
        } else {
            this.drawChoices(frameX, frameY, frameWidth, frameHeight, now);
        }
        this.voice.blipWhileTyping(now);
        // Speech sits 12 px above the frame's top edge, so it rides up and down with the frame's
        // height.
        this.speech.drawCentered(this.canvas, frameX + frameWidth / 2.0f, frameY - 12.0f, frameWidth - 20.0f, 2, 10, now);
        this.drawPurse(frameX + frameWidth / 2.0f, frameY + frameHeight);
    }

    /**
     * The hit box is 18 px wider than the coin text and centred under the frame. purse.draw
     * receives its right edge.
     */
    private void drawPurse(float centreX, float dialogueBottom) {
        String text = GreedBuyList.formatCoins(this.purse.coins());
        float width = 18 + this.canvas.textWidth(text);
        float coinTop = dialogueBottom + 2.0f;
        this.purse.draw(Math.round(centreX + width / 2.0f), coinTop + 18.0f);
        // The tooltip supplier reads the coin count again each time, so it reflects spending that
        // happened after this frame was laid out.
        this.input.hit(this.canvas, "house:coins", centreX - width / 2.0f, coinTop, width, 16.0f).tooltip(() -> List.of(new TextComponent(GreedBuyList.formatCoins(this.purse.coins()) + " Greed Coins").m_130948_(Style.f_131099_.m_178520_(16562691)), new TextComponent("Carried and in your pouch, paid as one pool.").m_130948_(Style.f_131099_.m_178520_(11184810))));
    }

    /**
     * Any mouse movement resets the timer. The idle line fires only on page one, when speech
     * finished more than 1.5 s ago and 9 s have passed without input. It then resets the timer, so
     * it repeats no more often than every 9 s.
     */
    private void trackIdle(long now) {
        double mouseX = this.input.mouseX();
        double mouseY = this.input.mouseY();
        if (mouseX != this.lastMouseX || mouseY != this.lastMouseY) {
            this.lastMouseX = mouseX;
            this.lastMouseY = mouseY;
            this.lastInputMs = now;
        }
        boolean speechDone = now - this.speech.doneAtMs() > 1500L;
        if (!this.modalOpen && speechDone && now - this.lastInputMs > 9000L) {
            this.voice.say("idle", now);
            this.lastInputMs = now;
        }
    }

    /**
     * After a rethink, the old rows fade out over 220 ms in their old slots. New rows are drawn
     * only once that fade completes (see the loop condition), and receive delays their birth times
     * by the same 220 ms.
     */
    private void drawChoices(float frameX, float frameY, float frameWidth, float frameHeight, long now) {
        float choicesX = frameX + 7.0f;
        float choicesY = frameY + 7.0f;
        float choicesWidth = frameWidth - 14.0f;
        String hover = this.input.hoverId();
        if (hover == null || !hover.startsWith(CHOICE_PREFIX)) {
            this.hoveredVoice = null;
        }
        this.canvas.pushClip(frameX, frameY, frameWidth, frameHeight);
        float leaving = this.leavingSinceMs == Long.MIN_VALUE ? 1.0f : GuiMotion.progress(now - this.leavingSinceMs, 220L);
        if (leaving < 1.0f) {
            this.canvas.pushOpacity(1.0f - leaving);
            for (int index = 0; index < this.leavingRows.size(); ++index) {
                this.drawDealRow(this.leavingRows.get(index), choicesX, choicesY + (float)(index * 25), choicesWidth, false, now);
            }
            this.canvas.popOpacity();
        }
        for (int index = 0; index < this.rows.size() && leaving >= 1.0f; ++index) {
            float slide;
            Row row = this.rows.get(index);
            // Rows whose bornAtMs is still in the future are skipped. Opacity climbs 1.6 times
            // faster than the slide, so a row is fully opaque once 62.5% of its 380 ms has passed.
            if (!((slide = GuiMotion.progress(now - row.bornAtMs(), 380L)) <= 0.0f)) {
                // Springs are keyed by offer index, so when refreshRows drops a row, the rows
                // below slide up to their new slots.
                float y = Math.round(this.input.spring("house:row:" + row.offerIndex(), choicesY + (float)(index * 25), 14.0f));
                this.canvas.pushOpacity(Mth.m_14036_(slide * 1.6f, 0.0f, 1.0f));
                this.drawDealRow(row, choicesX, y, choicesWidth, true, now);
                this.canvas.popOpacity();
                continue;
            }
        }
        int deals = this.rows.size();
        // Uses the same 25-per-row and 6 px gap as pageOneHeight, so the fixed rows settle just
        // under the last offer row.
        float fixedY = Math.round(this.input.spring("house:fixed", choicesY + (float)(deals * 25 + (deals > 0 ? 6 : 0)), 14.0f));
        if (deals > 0) {
            // The rule is drawn 4 px above the spark row and inset 8 px on each side, only when
            // offer rows exist.
            this.canvas.fadedRule(choicesX + 8.0f, fixedY - (float)Math.round(3.0f) - 1.0f, choicesWidth - 16.0f, 9145227, 0.55f);
        }
        this.drawSparkRow(choicesX, fixedY, choicesWidth, now);
        this.drawRethinkRow(choicesX, fixedY + 25.0f, choicesWidth, now);
        this.canvas.popClip();
    }

    /**
     * Leaving rows pass live as false, so they are fully revealed, cannot be clicked and speak no
     * hover line. The price is computed with ItemStack.f_41583_ as the item. The reveal seed is
     * offerIndex*5+3.
     */
    private void drawDealRow(Row row, float x, float y, float width, boolean live, long now) {
        HouseOffer offer = row.offer();
        HouseDeal deal = offer.deal();
        int price = HousePrices.offer(this.terms.tuning(), offer, ItemStack.f_41583_, this.view().discount());
        float reveal = live ? RevealText.progress(row.bornAtMs(), now, 520L) : 1.0f;
        this.drawChoice(new Choice(CHOICE_PREFIX + row.offerIndex(), this.terms.word(deal.titleWord()), this.terms.word(deal.blurbWord()), price, live, false, reveal, row.offerIndex() * 5 + 3, live ? deal.hoverVoice() : null, () -> this.openModal(row.offerIndex()), () -> this.dealTooltip(offer, price)), x, y, width, now);
    }

    private void drawSparkRow(float x, float y, float width, long now) {
        HouseView view = this.view();
        int price = HousePrices.plainSpark(this.terms.tuning(), view.discount());
        // When drip is locked, the price becomes null, so no coin or price is drawn and the blurb
        // names the unlock tier. The row stays live so a click can shake it.
        String blurb = !view.isDripOpen() ? GreedHouseVoice.fill(this.terms.word("dripLocked"), "tier", view.dripUnlockTier()) : this.terms.word("plainSparkBlurb");
        this.drawChoice(new Choice(SPARK_ID, this.terms.word("plainSpark"), blurb, view.isDripOpen() ? Integer.valueOf(price) : null, true, false, RevealText.progress(this.fixedRowsBornAtMs, now, 520L), 31, "hover_plainSpark", this::openSpark, () -> this.sparkTooltip(price)), x, y, width, now);
    }

    private void drawRethinkRow(float x, float y, float width, long now) {
        // HousePrices.rethink takes view().rethinks(), so the price can change after each rethink.
        int price = HousePrices.rethink(this.terms.tuning(), this.view().rethinks(), this.view().discount());
        boolean armed = this.clickTwice.isArmed(RETHINK_ID);
        // Armed state swaps the blurb and draws corners. The click passes a point near the row's
        // right edge as the coin animation's start.
        this.drawChoice(new Choice(RETHINK_ID, this.terms.word("rethinkTitle"), armed ? this.terms.word("rethinkArmed") : this.terms.word("rethinkBlurb"), price, true, armed, RevealText.progress(this.fixedRowsBornAtMs + 120L, now, 520L), 47, "hover_rethink", () -> this.rethink(price, x + width - 12.0f, y + 12.0f), () -> this.rethinkTooltip(price)), x, y, width, now);
    }

    /**
     * Layout is a 24 px row: title at +3, blurb at +13. A pressed row drops 1 px and a shaking row
     * shifts sideways.
     */
    private void drawChoice(Choice choice, float x, float y, float width, long now) {
        float height = 24.0f;
        boolean hovered = choice.live() && this.input.isHovered(choice.id());
        boolean pressed = hovered && this.input.isPressed(choice.id());
        float shake = this.effects.shakeOffset(choice.id(), now);
        float rowX = x + shake;
        float rowY = y + (float)(pressed ? 1 : 0);
        // Glow springs between 0 and 1 and drives the highlight band, the title colour mix and the
        // pointers together.
        float glow = this.input.spring("glow:" + choice.id(), hovered ? 1.0f : 0.0f, 16.0f);
        if (glow > 0.01f) {
            float half = width / 2.0f;
            int gold = 16562691;
            int clear = ColorUtil.withAlpha(gold, 0.0f);
            // The band's alpha is 51 times glow times the current opacity. The two gradients
            // mirror each other, so the band is strongest at the centre and clear at both ends.
            int band = ColorUtil.withAlpha(gold, Math.round(51.0f * glow * this.canvas.opacity()));
            this.canvas.gradient(rowX, rowY + 1.0f, half, height - 2.0f, clear, band, band, clear);
            this.canvas.gradient(rowX + half, rowY + 1.0f, half, height - 2.0f, band, clear, clear, band);
        }
        float centreX = rowX + width / 2.0f;
        String plainTitle = RevealText.plain(choice.title());
        // Width is measured on the plain text. A title too wide for width-24 is shortened from the
        // plain text, so its reveal styling is lost.
        String title = this.canvas.textWidth(plainTitle) <= width - 24.0f ? choice.title() : this.canvas.fitText(plainTitle, Math.round(width) - 24);
        int titleRgb = choice.live() ? ColorUtil.mixRgb(16777215, 16765786, glow) : 16777215;
        float titleEnd = RevealText.drawCentered(this.canvas, title, centreX, rowY + 3.0f, titleRgb, 16562691, 16775392, true, choice.reveal(), choice.seed(), now);
        this.drawBlurb(choice, centreX, rowY + 13.0f, width, now);
        // Pointers start 6 px further out and close in as glow rises to 1. They are skipped when
        // GuiMotion.isOff().
        if (glow > 0.01f && !GuiMotion.isOff()) {
            float slide = Math.round((1.0f - glow) * 6.0f);
            float titleStart = Math.round(centreX - (float)this.canvas.textWidth(RevealText.plain(title)) / 2.0f);
            this.canvas.pushOpacity(glow);
            this.drawPointer(titleStart - 9.0f - slide, rowY + 3.0f + 1.0f, true);
            this.drawPointer(titleEnd + 4.0f + slide, rowY + 3.0f + 1.0f, false);
            this.canvas.popOpacity();
        }
        if (choice.armed()) {
            this.clickTwice.drawCorners(this.canvas, choice.id(), rowX, rowY, width, height);
        }
        OptionsInput.Hit hit = this.input.hit(this.canvas, choice.id(), rowX, rowY, width, height);
        if (choice.live()) {
            hit.onClick(() -> {
                // Clicks are dropped while the modal reports busy.
                if (!this.modal.isBusy()) {
                    choice.onClick().run();
                }
            }).tooltip(choice.tooltip());
        }
        // Speaks the row's line once per hover entry. Only a different hover voice or leaving the
        // choice rows lets it speak again.
        if (hovered && choice.hoverVoice() != null && !choice.hoverVoice().equals(this.hoveredVoice)) {
            this.hoveredVoice = choice.hoverVoice();
            this.voice.say(choice.hoverVoice(), now);
        }
    }

    /**
     * The blurb and price are centred as one line. The price takes 14 px plus its text width (coin
     * gap, 8 px coin, 2 px gap), and the blurb is cut to fit what remains of width-24.
     */
    private void drawBlurb(Choice choice, float centreX, float y, float width, long now) {
        String priceText = choice.price() == null ? "" : GreedBuyList.formatCoins(choice.price());
        int priceWidth = priceText.isEmpty() ? 0 : 14 + this.canvas.textWidth(priceText);
        String blurb = this.canvas.fitText(choice.blurb(), Math.round(width) - 24 - priceWidth);
        float lineWidth = this.canvas.textWidth(blurb) + priceWidth;
        float blurbX = Math.round(centreX - lineWidth / 2.0f);
        // Only the spark row while drip is locked is drawn in the dimmer colour.
        int blurbRgb = choice.price() == null && !this.view().isDripOpen() && SPARK_ID.equals(choice.id()) ? 7829367 : 11053224;
        RevealText.drawCentered(this.canvas, blurb, blurbX + (float)this.canvas.textWidth(blurb) / 2.0f, y, blurbRgb, blurbRgb, blurbRgb, true, choice.reveal(), choice.seed() + 3, now);
        // The coin and price appear only after the reveal has fully finished, and never when the
        // price is null.
        if (choice.price() == null || choice.reveal() < 1.0f) {
            return;
        }
        float coinX = blurbX + (float)this.canvas.textWidth(blurb) + 4.0f;
        this.canvas.item(GreedCoinPurse.GREED_COIN, coinX, y, 8.0f);
        // An unaffordable price is tinted. Otherwise an armed row pulses and any other row uses
        // the plain price colour.
        int priceRgb = !this.purse.canAfford(choice.price()) ? ColorUtil.mixRgb(16733525, 16777215, 0.15f) : (choice.armed() ? ShimmerText.armedPulseRgb(now) : 16770442);
        this.canvas.text(priceText, coinX + 8.0f + 2.0f, y, priceRgb, true);
    }

    /**
     * Seven 1 px rows of lengths 1,2,3,4,3,2,1 form a triangle. A right-pointing triangle keeps
     * its left edge at x, and a left-pointing one keeps its right edge at x+4.
     */
    private void drawPointer(float x, float y, boolean pointsRight) {
        for (int row = 0; row < 7; ++row) {
            int length = row < 4 ? row + 1 : 7 - row;
            float startX = pointsRight ? x : x + 4.0f - (float)length;
            this.canvas.fill(startX, y + (float)row, length, 1.0f, 16775392);
        }
    }

    /**
     * Gives, in order: title, family, wrapped reason, a blank line, and the price. ETCHINGS deals
     * add a note that the price grows each reroll.
     */
    private List<Component> dealTooltip(HouseOffer offer, int price) {
        HouseDeal deal = offer.deal();
        ArrayList<Component> lines = new ArrayList<Component>();
        lines.add(new TextComponent(RevealText.plain(this.terms.word(deal.titleWord()))).m_130948_(Style.f_131099_.m_178520_(16562691)));
        lines.add(new TextComponent(deal.family().displayName()).m_130948_(Style.f_131099_.m_178520_(5592405)));
        lines.addAll(this.wrapped(this.why(offer), 11184810));
        lines.add(TextComponent.f_131282_);
        lines.add(new TextComponent("Price: ").m_130948_(Style.f_131099_.m_178520_(11184810)).m_7220_((Component)new TextComponent(GreedBuyList.formatCoins(price) + " coins").m_130948_(Style.f_131099_.m_178520_(16770442))).m_7220_((Component)new TextComponent(deal.family() == HouseFamily.ETCHINGS ? ", more each reroll" : "").m_130948_(Style.f_131099_.m_178520_(11184810))));
        return lines;
    }

    /**
     * Fills the reason's placeholders per deal. Fractions become rounded percentages, e.g. a
     * squeezeChance of 0.25 fills "chance" with 25. Deals without a case return the reason
     * unfilled.
     */
    private String why(HouseOffer offer) {
        this.view();
        GreedHouseTuning tuning = this.terms.tuning();
        String why = this.terms.word(offer.deal().whyWord());
        switch (offer.deal()) {
            case LUCKY_THREE: {
                return GreedHouseVoice.fill(why, "levels", tuning.luckyThreeLevels());
            }
            case BRIBE: {
                // "base" is the share left after SealGearModification.replaceShare(), e.g. 0.6
                // gives 40.
                return GreedHouseVoice.fill(why, "step", Math.round(tuning.bribeCleanAffixChancePerBribe() * 100.0f), "base", Math.round((1.0f - SealGearModification.replaceShare()) * 100.0f), "cap", Math.round(tuning.bribeCleanAffixChanceCap() * 100.0f));
            }
            case PUSH_CARD: {
                return GreedHouseVoice.fill(why, "top", Math.round(ModConfigs.GREED.getGreedCardGrowthPercentMax()));
            }
            case SQUEEZE: {
                return GreedHouseVoice.fill(why, "floor", tuning.squeezeSmallestSize(), "chance", Math.round(tuning.squeezeChance() * 100.0f));
            }
            case MAKE_SUPER: {
                return GreedHouseVoice.fill(why, "chance", Math.round(tuning.makeSuperChance() * 100.0f));
            }
            case REROLL_ETCHING: 
            case POLISH_ETCHING: {
                return GreedHouseVoice.fill(why, "growth", tuning.etchingRerollPriceGrowth());
            }
        }
        return why;
    }

    /**
     * When drip is locked, only the title and the locked line are returned. Otherwise the odds
     * shown come from DripSpark.successChance at level 0.
     */
    private List<Component> sparkTooltip(int price) {
        HouseView view = this.view();
        ArrayList<Component> lines = new ArrayList<Component>();
        lines.add(new TextComponent(RevealText.plain(this.terms.word("plainSpark"))).m_130948_(Style.f_131099_.m_178520_(16562691)));
        if (!view.isDripOpen()) {
            lines.add(new TextComponent(GreedHouseVoice.fill(this.terms.word("dripLocked"), "tier", view.dripUnlockTier())).m_130948_(Style.f_131099_.m_178520_(16733525)));
            return lines;
        }
        lines.addAll(this.wrapped(GreedHouseVoice.fill(this.terms.word("whyPlainSpark"), "price", price, "odds", Math.round(DripSpark.successChance(0, view.dripChance()) * 100.0f), "perLevel", Float.valueOf(ModConfigs.GREED_DRIP.getSuccessOddsPerLevel()), "floor", Math.round(ModConfigs.GREED_DRIP.getSuccessFloor() * 100.0f)), 11184810));
        return lines;
    }

    /**
     * The last line is the click-twice hint, which reads differently once the rethink row is
     * armed.
     */
    private List<Component> rethinkTooltip(int price) {
        ArrayList<Component> lines = new ArrayList<Component>();
        lines.add(new TextComponent(RevealText.plain(this.terms.word("rethinkTitle"))).m_130948_(Style.f_131099_.m_178520_(16562691)));
        lines.addAll(this.wrapped(this.terms.word("whyRethink"), 11184810));
        lines.add(TextComponent.f_131282_);
        lines.add(new TextComponent("Price: ").m_130948_(Style.f_131099_.m_178520_(11184810)).m_7220_((Component)new TextComponent(GreedBuyList.formatCoins(price) + " coins").m_130948_(Style.f_131099_.m_178520_(16770442))).m_7220_((Component)new TextComponent(", rethought " + this.view().rethinks() + "x").m_130948_(Style.f_131099_.m_178520_(5592405))));
        lines.add(new TextComponent(CanvasClickTwice.hint(this.clickTwice.isArmed(RETHINK_ID), "rethink")).m_130948_(Style.f_131099_.m_178520_(5592405)));
        return lines;
    }

    /**
     * Wraps at 210 px before colouring, so each tooltip line stays within that width.
     */
    private List<Component> wrapped(String text, int rgb) {
        return this.canvas.wrap(text, 210).stream().<Component>map(line -> new TextComponent(line).m_130948_(Style.f_131099_.m_178520_(rgb))).toList();
    }

    /**
     * The offer is looked up before select, and its deal's ask line is spoken after the modal
     * opens.
     */
    private void openModal(int offerIndex) {
        HouseOffer offer = this.view().offers().get(offerIndex);
        this.select(offerIndex);
        this.voice.say(offer.deal().expect().askVoice(), this.input.now());
    }

    /**
     * A locked drip shakes the row and answers "locked" without selecting, so the page does not
     * change.
     */
    private void openSpark() {
        if (!this.view().isDripOpen()) {
            long current = this.input.now();
            this.effects.shake(SPARK_ID, current);
            this.voice.say("locked", current);
            return;
        }
        this.select(-1);
        this.voice.say("askGear", this.input.now());
    }

    // -1 picks the plain spark, -2 goes back to page one, anything else is an offer index
    private void select(int selection) {
        OptionsWidgets.playClick();
        this.clickTwice.disarm();
        this.f_97732_.select(this.f_96541_.f_91074_, selection);
        ModNetwork.sendToServer(new ServerboundGreedHouseMessage(GreedHouse.Action.SELECT, selection));
        this.modalOpen = selection != -2;
        if (this.modalOpen) {
            this.modal.open(this.input.now());
        }
    }

    /**
     * Voice priority: an empty page says "soldOut" first, then "backNoBuy" if nothing was bought
     * in the modal, otherwise the usual greet. refreshRows drops offers sold while page two was
     * open.
     */
    private void back() {
        long now = this.input.now();
        boolean bought = this.modal.boughtSomething();
        this.select(-2);
        this.refreshRows();
        if (this.rows.isEmpty()) {
            this.voice.say("soldOut", now);
        } else if (!bought) {
            this.voice.say("backNoBuy", now);
        } else {
            this.greet(now);
        }
    }

    /**
     * The first click only arms the row, and the second confirms. An unaffordable price shakes and
     * answers "broke". Otherwise the spend animation starts and the request goes out, and new rows
     * come only later through receive.
     */
    private void rethink(int price, float fromX, float fromY) {
        long now = this.input.now();
        if (!this.clickTwice.armOrConfirm(RETHINK_ID)) {
            return;
        }
        if (!this.purse.canAfford(price)) {
            this.effects.shake(RETHINK_ID, now);
            this.voice.say("broke", now);
            this.voice.setMood(GreedHouseVoice.Mood.SMUG, now);
            return;
        }
        this.purse.spend(price, fromX, fromY, () -> {});
        ModNetwork.sendToServer(new ServerboundGreedHouseMessage(GreedHouse.Action.RETHINK, 0));
    }

    /**
     * The view is stored before the switch so every helper below reads the new offers and prices.
     */
    public void receive(HouseView view, HouseResult result) {
        long now = this.input.now();
        this.f_97732_.setView(view);
        switch (result.kind()) {
            case RETHINK: {
                // The old rows move into leavingRows and the new rows are born 220 ms later,
                // matching the fade length in drawChoices.
                this.leavingRows.clear();
                this.leavingRows.addAll(this.rows);
                this.leavingSinceMs = now;
                this.buildRows(now + 220L);
                this.voice.say("rethought", now);
                break;
            }
            case REFUSED: {
                this.modal.receive(result);
                this.voice.sayRefusal(result.refusalWord(), now);
                this.voice.setMood(GreedHouseVoice.Mood.SMUG, now);
                break;
            }
            case SPARKS: 
            case DEAL: {
                this.modal.receive(result);
                break;
            }
            default: {
                break;
            }
        }
        // Page one is refreshed only while it is showing. back refreshes it when the modal closes.
        if (!this.modalOpen) {
            this.refreshRows();
        }
    }

    /**
     * During the intro every click is consumed, and page one starts only when intro.click returns
     * true. Afterwards, each click resets the idle timer.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (this.intro.isActive()) {
            long now = this.input.now();
            if (this.intro.click(now)) {
                this.startPageOne(now);
            }
            return true;
        }
        this.lastInputMs = this.input.now();
        // Refusal is checked only on page two and only when no canvas widget is under the pointer,
        // so widget clicks still go through.
        if (this.modalOpen && this.input.hovered() == null && this.refuseQuickMove()) {
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Acts only when f_97734_ is set, m_96638_() is true, its f_40219_ is below 36 and m_6657_()
     * is true. A refused item is marked via SlotRefusal and answered by the voice, and returning
     * true keeps super from handling the click.
     */
    private boolean refuseQuickMove() {
        Slot slot = this.f_97734_;
        if (slot == null || !this.m_96638_() || slot.f_40219_ >= 36 || !slot.m_6657_()) {
            return false;
        }
        Optional<String> refusal = this.f_97732_.refusalFor(slot.m_7993_());
        if (refusal.isEmpty()) {
            return false;
        }
        long now = this.input.now();
        SlotRefusal.refuse(this.f_97732_.f_38840_, slot.f_40219_);
        this.voice.sayRefusal(refusal.get(), now);
        this.voice.setMood(GreedHouseVoice.Mood.SMUG, now);
        return true;
    }

    /**
     * A carried stack the container refuses shakes the counter and is answered by the voice, with
     * no click sent. Otherwise the click goes to the counter slot with button 0, as QUICK_MOVE or
     * PICKUP.
     */
    private void clickCounter(boolean quickMove) {
        long now = this.input.now();
        ItemStack carried = this.f_97732_.m_142621_();
        if (!carried.m_41619_()) {
            Optional<String> refusal = this.f_97732_.refusalFor(carried);
            if (refusal.isPresent()) {
                this.effects.shake("house:counter", now);
                this.voice.sayRefusal(refusal.get(), now);
                this.voice.setMood(GreedHouseVoice.Mood.SMUG, now);
                return;
            }
        }
        Slot counter = this.f_97732_.getCounterSlot();
        this.m_6597_(counter, counter.f_40219_, 0, quickMove ? ClickType.QUICK_MOVE : ClickType.PICKUP);
    }

    /**
     * An unsold offer shown on page one, with the time its row starts to appear.
     */
    private record Row(int offerIndex, HouseOffer offer, long bornAtMs) {
    }

    /**
     * A null price hides the coin and price. A non-live choice gets no click, tooltip or hover
     * voice. The tooltip is a supplier, so it is only built when shown.
     */
    private record Choice(String id, String title, String blurb, @Nullable Integer price, boolean live,
            boolean armed, float reveal, int seed, @Nullable String hoverVoice, Runnable onClick,
            Supplier<List<Component>> tooltip) {
    }

    /**
     * Gives the modal access to the screen's container, terms, current view, voice and purse, and
     * routes its actions to the server or back to this screen.
     */
    private final class ModalHost
    implements GreedHouseModal.Host {
        private ModalHost() {
        }

        @Override
        public GreedTraderContainer menu() {
            return GreedTraderScreen.this.f_97732_;
        }

        @Override
        public HouseTerms terms() {
            return GreedTraderScreen.this.terms;
        }

        @Override
        public HouseView view() {
            return GreedTraderScreen.this.view();
        }

        @Override
        public GreedHouseVoice voice() {
            return GreedTraderScreen.this.voice;
        }

        @Override
        public GreedCoinPurse purse() {
            return GreedTraderScreen.this.purse;
        }

        @Override
        public void clickCounter(boolean quickMove) {
            GreedTraderScreen.this.clickCounter(quickMove);
        }

        @Override
        public void sendSparks(boolean ten) {
            // Sends 0 as the value: only the action kind differs between one spark and ten.
            ModNetwork.sendToServer(new ServerboundGreedHouseMessage(ten ? GreedHouse.Action.SPARK_TEN : GreedHouse.Action.SPARK, 0));
        }

        @Override
        public void sendBuy(int offerIndex) {
            // The index is the offer's position in view().offers(), the same index used by select.
            ModNetwork.sendToServer(new ServerboundGreedHouseMessage(GreedHouse.Action.BUY, offerIndex));
        }

        @Override
        public void back() {
            GreedTraderScreen.this.back();
        }
    }
}

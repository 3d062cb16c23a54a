package selnenor.vault.client.gui.screen.card;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.screen.greed.GreedScreenEffects;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.tooltip.TooltipSeparator;
import selnenor.vault.client.util.ClientScheduler;
import selnenor.vault.container.spi.CardUpgradeMenu;
import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.CardEntry;
import selnenor.vault.core.card.CardUpgradeResult;
import selnenor.vault.core.card.CardUpgrades;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.CardItem;
import selnenor.vault.stash.StationStash;
import selnenor.vault.util.TextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * A box that holds one card enlarged under the cursor and shows its upgrade tooltip. A second
 * right-click on the same card requests the upgrade; moving the cursor away or pressing elsewhere
 * closes it.
 */
public final class CardUpgradeBox {

    /** The line shown when the upgrade can be paid for. */
    public static final String HINT = "Right-click again to upgrade";

    /** How long the box takes to grow from card size to {@link #OPEN_SCALE}. */
    private static final long OPEN_MS = 140L;

    /**
     * The card's scale when fully open: 16 px becomes 32 px.
     */
    private static final float OPEN_SCALE = 2.0F;

    /** How far from the card's centre the cursor may be before the box closes. */
    private static final float KEEP_PX = 18.0F;

    /** The grace after opening before leaving the box closes it. */
    private static final long GRACE_MS = 90L;

    /** The length of the upgrade bounce. */
    private static final long POP_MS = 320L;

    private static final float POP_SCALE = 2.5F;

    /** The fraction of the open animation that must pass before the tooltip shows. */
    private static final float TOOLTIP_FROM_OPEN_SHARE = 0.6F;

    /** How long a sent upgrade request is waited on before another may be sent. */
    private static final long AWAIT_TIMEOUT_MS = 1500L;

    /**
     * The tooltip sits to the {@link #TOOLTIP_RIGHT_OF_CENTRE right} of the card and a little
     * {@link #TOOLTIP_ABOVE_CENTRE above} it, corrected by the offset the vanilla tooltip adds.
     */
    private static final int TOOLTIP_RIGHT_OF_CENTRE = 20;
    private static final int TOOLTIP_ABOVE_CENTRE = 16;
    /**
     * Subtracted from x and added to y, to cancel the offset the vanilla tooltip adds.
     */
    private static final int VANILLA_TOOLTIP_OFFSET = 12;

    /** The celebration burst. */
    private static final int BURST_COUNT = 12;
    private static final float BURST_SPEED = 50.0F;
    private static final long BURST_LIFE_MS = 450L;
    private static final float BURST_GRAVITY = 90.0F;

    /** How long the tier and cost pops live, and how far they rise. */
    private static final long FLOATER_MS = 900L;
    private static final float FLOATER_RISE = 14.0F;

    /** Where the tier pop rises from, above the card. */
    private static final float TIER_FLOATER_ABOVE = 16.0F;

    /** Where the cost pop rises from, higher than the tier pop so the two do not overlap. */
    private static final float COST_FLOATER_ABOVE = 26.0F;

    /**
     * Where refusal text rises from, above the card's top.
     */
    private static final float REFUSAL_FLOATER_ABOVE = 14.0F;

    private static final int TIER_INK = 0xB0C0FA;

    private static final int POP_GOLD = 0xFFE7A0;

    private static final int WHITE = 0xFFFFFF;

    private static final int RED = 0xFF5555;

    private static final int GRAY = 0xAAAAAA;

    /** The box's hit id. */
    private static final String HIT_ID = "cardUpgradeBox";

    /** The key of the refusal shake. */
    private static final String SHAKE_ID = "cardUpgradeBox";

    /** The name of {@link OptionsInput}'s upgrade-bounce pulse for this box. */
    private static final String POP_PULSE = "cardUpgradeBoxPop";

    private final OptionsCanvas canvas;
    private final OptionsInput input;
    private final GreedScreenEffects effects;
    private final Host host;

    /** Which source this box is open on, or {@code null} while it is closed. */
    @Nullable
    private Target target;

    /** The card's entry id in its source, which a binder upgrade result may replace. */
    private long entryId;

    /** The card's position in its source. */
    private int slot;

    /** The last card read from the source. */
    private ItemStack card = ItemStack.f_41583_;

    /** The card's top-left corner. */
    private float x;

    private float y;

    /** Where to place the tooltip instead of beside the card, if given. */
    @Nullable
    private float[] tooltipTopLeft;

    /**
     * Drives both the open animation and the grace before leaving closes the box.
     */
    private long openedAtMs;

    /**
     * 0 means no request is awaited. Otherwise this is when the last request was sent; after
     * AWAIT_TIMEOUT_MS it no longer counts.
     */
    private long awaitingSinceMs;

    /** Whether an upgrade succeeded while the box was open, reported to the host on close. */
    private boolean upgradedWhileOpen;

    public CardUpgradeBox(OptionsCanvas canvas, OptionsInput input, GreedScreenEffects effects, Host host) {
        this.canvas = canvas;
        this.input = input;
        this.effects = effects;
        this.host = host;
    }

    /** Where a card in the box may come from. */
    public enum Target {
        /** A card in the binder. */
        BINDER_CARD,

        /** A card in a deck slot. */
        DECK_CARD,

        /** The card on the upgrade slot. */
        UPGRADE_SLOT
    }

    /** The Card Juice a player could pay with, split by where it is kept. */
    public record JuiceStock(int inventory, int backpacks, int stash) {

        public int total() {
            // Summed as a long and capped, so three large counts cannot overflow int.
            return (int) Math.min(Integer.MAX_VALUE, (long) this.inventory + this.backpacks + this.stash);
        }

        /** Reads the juice the menu can reach, splitting it into inventory and backpacks, plus the stash. */
        public static JuiceStock of(LocalPlayer player, CardUpgradeMenu menu) {
            int carried = menu.getStockOf(ModItems.CARD_JUICE);
            // Inventory juice is capped at the menu's count, and the rest of that count is treated
            // as backpack juice. Backpacks is never negative.
            int inventory = Math.min(carried, CardUpgradeMenu.countInventoryJuice(player));
            int stash = (int) Math.min(
                    Integer.MAX_VALUE,
                    StationStash.available(player, new net.minecraft.world.item.ItemStack(ModItems.CARD_JUICE))
            );
            return new JuiceStock(inventory, Math.max(0, carried - inventory), stash);
        }
    }

    /** What the box needs from the screen it is shown on. */
    public interface Host {

        /**
         * The card the named source holds now, or {@link ItemStack#EMPTY} if there is none.
         *
         * @param id the card's entry id
         * @param at the card's position in its source
         */
        ItemStack cardAt(Target source, long id, int at);

        /** Requests an upgrade of the named card. */
        void requestUpgrade(Target source, long id, int at);

        /** The juice available to pay with right now. */
        JuiceStock juiceStock();

        /** The effect lines as they apply at the given source; by default the lines as they are. */
        default List<Component> inDeckContext(Target source, int at, Supplier<List<Component>> lines) {
            return lines.get();
        }

        /** Called when a box closes after an upgrade succeeded while it was open. */
        default void closedAfterUpgrade(Target source, long id) {
        }
    }

    public boolean isOpen() {
        return this.target != null;
    }

    /** Whether the box is open on this exact source, entry and slot. */
    public boolean isOpenOn(Target target, long entryId, int slot) {
        // All three must match, so the same source at another slot counts as a different card.
        return this.target == target && this.entryId == entryId && this.slot == slot;
    }

    /**
     * Opens the box on a card, or upgrades the one it is already open on.
     *
     * @param x where to place the box
     * @param y where to place the box
     */
    public void open(Target target, long entryId, int slot, ItemStack card, float x, float y, @Nullable float[] tooltipTopLeft) {
        // A second open on the same card is the second right-click, so it upgrades instead of
        // reopening.
        if (this.isOpenOn(target, entryId, slot)) {
            this.upgradeNow();
            return;
        }

        // Closes first, so the host is told about the previous card under its own target and entry
        // id before the fields are overwritten.
        this.close();
        this.target = target;
        this.entryId = entryId;
        this.slot = slot;
        this.card = card;
        this.x = x;
        this.y = y;
        this.tooltipTopLeft = tooltipTopLeft;
        this.openedAtMs = this.input.now();
        this.awaitingSinceMs = 0L;
        this.upgradedWhileOpen = false;
    }

    public void close() {
        // The host hears of a close only when an upgrade succeeded while the box was open.
        if (this.target != null && this.upgradedWhileOpen) {
            this.host.closedAfterUpgrade(this.target, this.entryId);
        }

        this.target = null;
        this.card = ItemStack.f_41583_;
        this.upgradedWhileOpen = false;
    }

    /**
     * Draws the box, re-reading the card from its source each frame. Closes when the card is gone
     * and no upgrade is awaited, or when the cursor leaves the box after the grace period.
     */
    public void draw(float mouseX, float mouseY, long now) {
        if (this.target == null) {
            return;
        }

        ItemStack current = this.host.cardAt(this.target, this.entryId, this.slot);
        // While a request is awaited within the timeout, an empty read keeps the box open and
        // shows the last card read.
        boolean awaiting = this.awaitingSinceMs != 0L && now - this.awaitingSinceMs < AWAIT_TIMEOUT_MS;
        if (current.m_41619_() && !awaiting) {
            this.close();
            return;
        }

        if (!current.m_41619_()) {
            this.card = current;
        }

        // 8 is half of the 16 px card, so this is the card's centre.
        float centreX = this.x + 8.0F;
        float centreY = this.y + 8.0F;
        // The keep area is a square 18 px each way from the centre, matching the 36 x 36 hit area
        // below.
        boolean inside = Math.abs(mouseX - centreX) <= 18.0F && Math.abs(mouseY - centreY) <= 18.0F;
        // For the first 90 ms, leaving the square does not close the box.
        if (!inside && now - this.openedAtMs > 90L) {
            this.close();
            return;
        }

        // Grows from 1 to OPEN_SCALE over OPEN_MS with an overshooting ease.
        float scale = Mth.m_14179_(Easing.EASE_OUT_BACK.calc(this.openShare(now)), 1.0F, OPEN_SCALE);
        float pop = this.input.pulseProgress(POP_PULSE, POP_MS);
        // A negative progress means no bounce is running. Otherwise an extra bounce factor built
        // from 1.25 and 1.0 is applied.
        if (pop >= 0.0F) {
            scale *= Mth.m_14179_(Easing.EASE_OUT_BACK.calc(pop), 1.25F, 1.0F);
        }

        // At full open this is 32 px, offset by half so the card stays centred, plus any refusal
        // shake.
        float size = 16.0F * scale;
        int shake = this.effects.shakeOffset(SHAKE_ID, now);
        this.canvas.itemRaised(this.card, centreX - size / 2.0F + shake, centreY - size / 2.0F, size);

        // A right-click on the box upgrades, and a press reported by onDown closes it.
        this.input.hit(this.canvas, HIT_ID, centreX - 18.0F, centreY - 18.0F, 36.0F, 36.0F).onRightClick(this::upgradeNow).onDown(this::close);
    }

    /**
     * Renders the card's upgrade tooltip once enough of the open animation has passed, at
     * {@code tooltipTopLeft} if given, otherwise to the right of and above the card.
     */
    public void renderTooltip(Screen screen, PoseStack poseStack, int leftPos, int topPos, long now) {
        // Nothing shows until 60% of the open animation has passed, or when no card is held.
        if (this.target == null || this.card.m_41619_() || this.openShare(now) < TOOLTIP_FROM_OPEN_SHARE) {
            return;
        }

        float boxX = this.tooltipTopLeft != null ? this.tooltipTopLeft[0] : this.x + 8.0F + TOOLTIP_RIGHT_OF_CENTRE;
        float boxY = this.tooltipTopLeft != null ? this.tooltipTopLeft[1] : this.y + 8.0F - TOOLTIP_ABOVE_CENTRE;
        // The vanilla offset is taken back out, so the tooltip's corner lands at boxX, boxY.
        screen.m_96597_(
                poseStack,
                this.lines(this.card),
                leftPos + Math.round(boxX) - VANILLA_TOOLTIP_OFFSET,
                topPos + Math.round(boxY) + VANILLA_TOOLTIP_OFFSET
        );
    }

    /**
     * Handles an upgrade result if it belongs to this box: shows the refusal, or bounces and
     * celebrates the new tier.
     *
     * @return whether the result was for this box
     */
    public boolean handle(CardUpgradeResult result, long now) {
        // Returning false lets the caller pass results for other sources or slots elsewhere.
        if (this.target == null || !this.matches(result)) {
            return false;
        }

        // Any matching result ends the wait, whether it succeeded or was refused.
        this.awaitingSinceMs = 0L;
        float centreX = this.x + 8.0F;
        if (!result.succeeded()) {
            this.refuse(
                    result.refusal().describe(result.cost()),
                    result.refusal() == CardUpgrades.Refusal.NOT_ENOUGH_JUICE ? RED : GRAY,
                    now
            );
            return true;
        }

        // Only binder results replace the entry id, and only with a non-negative id. Later reads
        // and requests then use the new id.
        if (this.target == Target.BINDER_CARD && result.entryId() >= 0L) {
            this.entryId = result.entryId();
        }

        this.upgradedWhileOpen = true;
        this.input.pulse(POP_PULSE);
        celebrate(this.effects, centreX, this.y, result.tier(), result.cost(), now);
        return true;
    }

    /** Plays the burst and the tier and cost pops for a finished upgrade. */
    public static void celebrate(GreedScreenEffects effects, float centreX, float top,
                                 int tier, int cost, long now) {
        effects.burst(
                centreX,
                top + 8.0F,
                BURST_COUNT,
                new int[]{TIER_INK, WHITE, POP_GOLD},
                BURST_SPEED,
                BURST_LIFE_MS,
                BURST_GRAVITY,
                false
        );
        effects.pop("Tier " + tier, centreX, top - TIER_FLOATER_ABOVE, TIER_INK, 1.0F, 1.0F,
                FLOATER_RISE, FLOATER_MS, now);
        // A cost of zero shows the tier pop alone.
        if (cost > 0) {
            effects.pop("-" + TextUtil.fullNumber(cost) + " Card Juice", centreX,
                    top - COST_FLOATER_ABOVE, RED, 1.0F, 1.0F, FLOATER_RISE, FLOATER_MS, now);
        }
    }

    private boolean matches(CardUpgradeResult result) {
        return switch (result.source()) {
            case BINDER_CARD -> this.target == Target.BINDER_CARD;
            case DECK_CARD -> this.target == Target.DECK_CARD && this.slot == result.slot();
            case UPGRADE_SLOT -> this.target == Target.UPGRADE_SLOT;
            // Results for the result slot never belong to this box.
            case RESULT_SLOT -> false;
        };
    }

    /**
     * Requests the upgrade, or shows why it cannot be done. Does nothing while an earlier request
     * is still awaited.
     */
    private void upgradeNow() {
        long now = this.input.now();
        // Once a request is older than AWAIT_TIMEOUT_MS, another may be sent.
        if (this.target == null || this.awaitingSinceMs != 0L && now - this.awaitingSinceMs < AWAIT_TIMEOUT_MS) {
            return;
        }

        Card read = CardItem.getCard(this.card);
        CardUpgrades.Refusal refusal = CardUpgrades.check(read);
        // Refusals found on the client show at once without a request. Their text is built with a
        // cost of 0.
        if (refusal != CardUpgrades.Refusal.NONE) {
            this.refuse(refusal.describe(0), GRAY, now);
            return;
        }

        int cost = CardUpgrades.cost(read);
        // Creative players skip the juice check, but the request is still sent.
        if (!isCreative() && this.host.juiceStock().total() < cost) {
            this.refuse(CardUpgrades.Refusal.NOT_ENOUGH_JUICE.describe(cost), RED, now);
            return;
        }

        // Marked before sending, so further clicks are dropped until a result arrives or the
        // timeout passes.
        this.awaitingSinceMs = now;
        this.host.requestUpgrade(this.target, this.entryId, this.slot);
    }

    private void refuse(String text, int rgb, long now) {
        this.effects.shake(SHAKE_ID, now);
        this.effects.pop(text, this.x + 8.0F, this.y - REFUSAL_FLOATER_ABOVE, rgb, 1.0F, 1.0F, FLOATER_RISE, FLOATER_MS, now);
    }

    /** How far the open animation has progressed. */
    private float openShare(long now) {
        return GuiMotion.progress(now - this.openedAtMs, OPEN_MS);
    }

    private List<Component> lines(ItemStack cardStack) {
        Card read = CardItem.getCard(cardStack);
        CardUpgrades.Refusal refusal = CardUpgrades.check(read);
        List<Component> lines = new ArrayList<>();
        lines.add(cardStack.m_41786_().m_6881_().m_130940_(ChatFormatting.WHITE));

        if (refusal != CardUpgrades.Refusal.NONE) {
            // Only MAX_TIER and NO_PRICE add the "max tier" line. Other refusals show no tier
            // line.
            if (refusal == CardUpgrades.Refusal.MAX_TIER || refusal == CardUpgrades.Refusal.NO_PRICE) {
                lines.add(tierText(read.getTier()).m_7220_(new TextComponent(" \u00b7 max tier").m_130940_(ChatFormatting.DARK_GRAY)));
            }

            lines.addAll(this.effectLines(read, read.getTier()));
            lines.add(new TooltipSeparator());
            lines.add(new TextComponent(refusal.describe(0)).m_130940_(ChatFormatting.GRAY));
            return lines;
        }

        lines.add(
                tierText(read.getTier()).m_7220_(new TextComponent(" \u2192 ").m_130940_(ChatFormatting.GRAY))
                        .m_7220_(new TextComponent("Tier " + (read.getTier() + 1)).m_130940_(ChatFormatting.GREEN))
        );
        // Shows the effects at the next tier, then the first current-tier line after "was".
        lines.addAll(this.effectLines(read, read.getTier() + 1));
        List<Component> current = this.effectLines(read, read.getTier());
        if (!current.isEmpty()) {
            lines.add(new TextComponent("was " + current.get(0).getString()).m_130940_(ChatFormatting.DARK_GRAY));
        }

        lines.add(new TooltipSeparator());
        int cost = CardUpgrades.cost(read);
        JuiceStock stock = this.host.juiceStock();
        int have = stock.total();
        // In creative the amounts show white even when the stock is short; "have" still shows the
        // real total.
        boolean enough = isCreative() || have >= cost;
        ChatFormatting amountColour = enough ? ChatFormatting.WHITE : ChatFormatting.RED;
        lines.add(
                new TextComponent("Costs ").m_130940_(ChatFormatting.GRAY)
                        .m_7220_(new TextComponent(TextUtil.fullNumber(cost)).m_130940_(amountColour))
                        .m_7220_(new TextComponent(" Card Juice").m_130940_(ChatFormatting.GRAY))
        );
        lines.add(
                new TextComponent("You have ").m_130940_(ChatFormatting.GRAY)
                        .m_7220_(new TextComponent(TextUtil.fullNumber(have)).m_130940_(amountColour))
        );
        lines.add(
                new TextComponent("Inventory " + TextUtil.fullNumber(stock.inventory()) + " \u00b7 backpacks " + TextUtil.fullNumber(stock.backpacks()))
                        .m_130940_(ChatFormatting.DARK_GRAY)
        );
        lines.add(new TextComponent("Vault Stash " + TextUtil.fullNumber(stock.stash())).m_130940_(ChatFormatting.DARK_GRAY));
        lines.add(
                enough
                        ? new TextComponent(HINT).m_130940_(ChatFormatting.YELLOW)
                        : new TextComponent("Needs " + TextUtil.fullNumber(cost - have) + " more").m_130940_(ChatFormatting.RED)
        );
        return lines;
    }

    private List<Component> effectLines(Card read, int tier) {
        // A closed box falls back to BINDER_CARD, so the host always gets a source.
        Target shownTarget = this.target == null ? Target.BINDER_CARD : this.target;
        return this.host.inDeckContext(shownTarget, this.slot, () -> {
            List<Component> lines = new ArrayList<>();
            float time = ClientScheduler.INSTANCE.getTick();
            for (CardEntry entry : read.getEntries()) {
                entry.addText(lines, 0, TooltipFlag.Default.NORMAL, time, tier);
            }

            return lines;
        });
    }

    private static MutableComponent tierText(int tier) {
        return new TextComponent("Tier " + tier).m_130938_(style -> style.m_178520_(TIER_INK));
    }

    private static boolean isCreative() {
        // With no player, this counts as not creative.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player != null && player.m_7500_();
    }
}

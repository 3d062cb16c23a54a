package selnenor.vault.client.gui.screen.greed;

import selnenor.vault.client.data.ClientGreedTreeData;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.init.ModItems;

import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * The greed coin purse: a readout above the window (the coin, then the count), the balance less coins spent locally,
 * and a flight of coins from the purse to wherever a purchase lands.
 */
public final class GreedCoinPurse {
	public static final ItemStack GREED_COIN = new ItemStack(ModItems.GREED_COIN);
	private static final int COIN_SIZE = 16;
	private static final int FLYING_COIN_SIZE = 12;
	private static final float COIN_TEXT_GAP = 2;     // the gap between the coin and the text
	private static final float TEXT_ABOVE_WINDOW = 13;
	private static final float COIN_ABOVE_WINDOW = 18;
	private static final int FLASH_RGB = 0xFFD23F;    // the colour the count flashes toward
	private static final float COINS_PER_EXTRA_FLYER = 15;

	private final OptionsCanvas canvas;
	private final OptionsInput input;
	private final GreedScreenEffects effects;
	/** Coins spent locally but not yet deducted from the server's count; dropped when the count's revision changes. */
	private int pendingSpend;
	/** The {@link ClientGreedTreeData#getGreedCoinRevision} the pending count was made against. */
	private int seenCoinRevision;
	private float coinX;
	private float coinY;

	public GreedCoinPurse(OptionsCanvas canvas, OptionsInput input, GreedScreenEffects effects) {
		this.canvas = canvas;
		this.input = input;
		this.effects = effects;
		// Starts at the current revision, so whatever revision already exists isn't taken as a
		// change.
		this.seenCoinRevision = ClientGreedTreeData.getGreedCoinRevision();
	}

	/** The balance on hand: the server's count less coins spent locally that the server hasn't confirmed yet. */
	public int coins() {
		// Any change of revision clears all pending spend at once, not just the part the server
		// applied.
		if (this.seenCoinRevision != ClientGreedTreeData.getGreedCoinRevision()) {
			this.seenCoinRevision = ClientGreedTreeData.getGreedCoinRevision();
			this.pendingSpend = 0;
		}
		// Floored at 0, so pending spend larger than the count never shows a negative balance.
		return Math.max(0, ClientGreedTreeData.getGreedCoinCount() - this.pendingSpend);
	}

	public boolean canAfford(int price) {
		// Goes through coins(), so it may drop stale pending spend. A price of 0 or less is always
		// affordable.
		return coins() >= price;
	}

	/** Draws the purse with the text's right edge at {@code rightX} and the coin left of the text. */
	public void draw(float rightX, float windowTop) {
		long now = this.input.now();
		float shown = this.input.spring("purse", coins(), 7); // the shown count eases toward the balance
		String text = GreedBuyList.formatCoins(Math.round(shown));
		float textX = rightX - this.canvas.textWidth(text);
		// Flights launch from the spot stored here. Before the first draw, coinX and coinY are 0.
		this.coinX = textX - COIN_SIZE - COIN_TEXT_GAP;
		this.coinY = windowTop - COIN_ABOVE_WINDOW;
		this.canvas.item(GREED_COIN, this.coinX, this.coinY, COIN_SIZE);
		float flash = this.effects.flashAmount("purse", now, 520);
		this.canvas.text(text, textX, windowTop - TEXT_ABOVE_WINDOW, ColorUtil.mixRgb(GreedBuyList.WHITE_RGB, FLASH_RGB, flash), true);
	}

	public float leftEdge() {
		return this.coinX;
	}

	/**
	 * A purchase: {@code price} leaves the purse immediately and coins fly from the purse to
	 * {@code (targetX, targetY)}; {@code onLastLanding} runs when the last coin lands.
	 */
	public void spend(int price, float targetX, float targetY, Runnable onLastLanding) {
		// Added before the flight, so the balance drops on this frame rather than when coins land.
		this.pendingSpend += price;
		flyCoins(price, targetX, targetY, onLastLanding);
	}

	/**
	 * Flies coins from the purse to the target: log2 of the price per 15 coins, rounded up and held between 2 and 7.
	 */
	public void flyCoins(int price, float targetX, float targetY, Runnable onLastLanding) {
		long now = this.input.now();
		this.effects.flash("purse", now);
		// The int price over 15 is floored at 2 so log2 is at least 1. Price 30 gives 2 flyers,
		// 600 gives ceil(log2 40) = 6, and 10000 is capped at 7.
		int flyers = Mth.m_14045_((int) Math.ceil(Math.log(Math.max(2, price / COINS_PER_EXTRA_FLYER)) / Math.log(2)), 2, 7);
		int[] golds = {0xFCBA03, 0xFFE58A, 0xFFF8E0};
		for (int i = 0; i < flyers; i++) {
			// Only the last flyer runs onLastLanding. It launches last and every flight lasts
			// 320ms, so it also lands last.
			boolean last = (i == flyers - 1);
			// Landing points jitter by up to ±3px across and ±2px down.
			float landX = targetX + (float) (Math.random() - 0.5D) * 6;
			float landY = targetY + (float) (Math.random() - 0.5D) * 4;
			// Launched 2px inside the 16px purse coin. The landing point is offset by half the
			// 12px flyer, so the coin centres on it.
			this.effects.fly(GREED_COIN, this.coinX + 2, this.coinY + 2, landX - FLYING_COIN_SIZE / 2F, landY - FLYING_COIN_SIZE / 2F, now,
					GreedScreenEffects.Flight.lasting(320).delay(i * 45).size(FLYING_COIN_SIZE)
							.arc(-22 - (float) Math.random() * 10)
							.onLand(() -> {
								this.effects.burst(landX, landY, 3, golds, 40, 380, 90, false);
								if (last) {
									onLastLanding.run();
								}
							}));
		}
	}

}

/*
 * Draws and runs the challenge tab of the ascension forge screen: the clean-crystal input slot, a
 * progress arrow, the forged crystal preview with its seal, the rolled challenge's name, time and
 * ember reward, and a reroll button priced in Vault Gold. Each frame, draw first calls
 * watchChanges, which compares the forge state and slots with the previous frame and starts a
 * seal-flipping roll, a forge burst or input pulses. Roll timing lives in rollStartedAtMs;
 * rollProgress reads it and clears it once 700 ms pass, firing the settle pulse that later draws
 * read. The screen calls drawOverSlots after slot items, and calls the slot tooltip and click
 * hooks.
 */
package selnenor.vault.client.gui.screen.block.ascensionforge;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.player.board.BoardAnimations;
import selnenor.vault.client.render.drip.DripSlotDecorations;
import selnenor.vault.config.ChallengeCrystalConfig;
import selnenor.vault.container.AscensionForgeState;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.BingoCrystalObjective;
import selnenor.vault.item.crystal.objective.CakeCrystalObjective;
import selnenor.vault.item.crystal.objective.ChaosCrystalObjective;
import selnenor.vault.item.crystal.objective.CrystalObjective;
import selnenor.vault.item.crystal.objective.ElixirCrystalObjective;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.item.crystal.objective.ScavengerBingoCrystalObjective;
import selnenor.vault.item.crystal.objective.ScavengerCrystalObjective;
import selnenor.vault.item.crystal.objective.VaultRuneBossCrystalObjective;
import selnenor.vault.item.crystal.time.ValueCrystalTime;
import selnenor.vault.network.message.ServerboundAscensionForgeActionMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

final class AscensionForgeChallengeTab {
	private static final int SLOT_BACKGROUND_X = 35;
	private static final int SLOT_BACKGROUND_Y = 45;
	private static final int ARROW_X = 60;
	private static final int ARROW_Y = 47;
	private static final int ARROW_WIDTH = 22;
	private static final int ARROW_HEIGHT = 16;
	private static final int PREVIEW_X = 92;
	/**
	 * The preview box spans 92 to 140 by 30 to 78, so its centre is 116, 54, the point the preview
	 * crystal, glow and forge bursts use.
	 */
	private static final int PREVIEW_Y = 30;
	private static final int PREVIEW_SIZE = 48;
	private static final int CRYSTAL_SIZE = 32;
	private static final int SEAL_SIZE = 16;
	private static final int NAME_Y = 84;
	private static final int DETAIL_Y = 95;
	private static final int LEVEL_HINT_Y = 97;
	private static final int EMBERS_Y = 111;
	private static final int REROLL_WIDTH = 84;
	private static final int REROLL_HEIGHT = 16;
	private static final int REROLL_Y = 126;
	private static final int TEXT_MARGIN = 16;
	private static final int CHALLENGE_NAME_RGB = 1924704;
	private static final int EMBER_TEXT_RGB = 9062912;
	private static final float SETTLE_POP = 0.18F;
	private static final float HOVER_SCALE = 1.08F;
	private static final float SLOT_IN_POP = 0.3F;
	private static final float EMBER_POP = 0.35F;
	private static final float GLOW_BASE_ALPHA = 0.35F;
	private static final float GLOW_PULSE_ALPHA = 0.25F;
	/**
	 * The glow is drawn at the preview centre minus 22 so this 44 px square stays centred on it.
	 */
	private static final int GLOW_SIZE = 44;
	private static final String PREVIEW_ID = "forge:preview";
	private static final String CRYSTAL_SLOT_ID = "forge:crystalslot";
	private static final String REROLL_ID = "forge:reroll";
	private static final ItemStack CRYSTAL_ICON = new ItemStack(ModItems.VAULT_CRYSTAL);
	/**
	 * Pool the roll animation picks random faces from; the chaos and empty seals that sealFor can
	 * return are not in it, so they appear only as the settled face.
	 */
	private static final List<Item> ROLL_SEALS = List.of(
		ModItems.CRYSTAL_SEAL_HUNTER,
		ModItems.CRYSTAL_SEAL_SAGE,
		ModItems.CRYSTAL_SEAL_SCOUT,
		ModItems.CRYSTAL_SEAL_EXECUTIONER,
		ModItems.CRYSTAL_SEAL_PROPHET,
		ModItems.CRYSTAL_SEAL_BIG_PROPHET,
		ModItems.CRYSTAL_SEAL_COLLECTOR,
		ModItems.CRYSTAL_SEAL_BIG_COLLECTOR,
		ModItems.CRYSTAL_SEAL_CAKE
	);
	/**
	 * Same threshold as sealFor's width check: boards 5 or wider get the big prophet or big
	 * collector seal.
	 */
	private static final int LARGE_BOARD_WIDTH = 5;
	private final AscensionForgeScreen screen;
	private final Random random = new Random();
	private final List<ItemStack> rollFaces = new ArrayList<>();
	@Nullable
	private String shownRollKey;
	/**
	 * False until the first non-NONE state, so the roll present when the screen opens is adopted
	 * without animating or bursting.
	 */
	private boolean seenState;
	/**
	 * Previous frame's slot flags, kept so pulses fire only on the empty-to-filled edge.
	 */
	private boolean hadForged;
	private boolean hadInput;
	/**
	 * When the current roll animation began, or -1 when idle.
	 */
	private long rollStartedAtMs = -1L;

	AscensionForgeChallengeTab(AscensionForgeScreen screen) {
		this.screen = screen;
	}

	ItemStack tabIcon() {
		return CRYSTAL_ICON;
	}

	private AscensionForgeState state() {
		return this.screen.forge().getState();
	}

	/**
	 * Fraction done is elapsed time over 700 ms, e.g. 350 ms gives 0.5. The first call at or past
	 * 700 ms clears the start time, pulses rollsettle and bursts soul particles, so the roll ends
	 * inside whichever draw step asks first.
	 */
	private float rollProgress(long now) {
		if (this.rollStartedAtMs < 0L) {
			return 1.0F;
		} else {
			float progress = (float)(now - this.rollStartedAtMs) / 700.0F;
			if (progress >= 1.0F) {
				this.rollStartedAtMs = -1L;
				this.screen.input().pulse("rollsettle");
				this.screen.effects().burst(124.0F, 62.0F, 10, AscensionForgeScreen.SOUL_COLORS, 35.0F, 450L, 0.0F, false);
				return 1.0F;
			} else {
				return progress;
			}
		}
	}

	/**
	 * Goes through rollProgress, so even this query can finish the roll and fire its effects.
	 */
	private boolean isRolling(long now) {
		return this.rollProgress(now) < 1.0F;
	}

	/**
	 * While the state is not NONE, a new non-null roll key starts the roll animation and a key
	 * going from set to null is treated as the crystal being forged. A NONE state leaves
	 * shownRollKey and seenState untouched, so neither fires then.
	 */
	private void watchChanges(long now) {
		AscensionForgeState state = this.state();
		boolean hasInput = this.screen.forge().getCrystalSlot().m_6657_();
		boolean hasForged = this.screen.forge().getForgedSlot().m_6657_();
		// Embers are part of the key, so a reroll landing on the same challenge with a different
		// ember count still animates; same id and same embers does not.
		String rollKey = state.roll().map(id -> id + ":" + state.rolledEmbers()).orElse(null);
		if (state != AscensionForgeState.NONE) {
			if (!this.seenState) {
				this.seenState = true;
			} else if (rollKey != null && !Objects.equals(rollKey, this.shownRollKey)) {
				this.startRoll(now);
			} else if (rollKey == null && this.shownRollKey != null) {
				this.forged();
			}

			this.shownRollKey = rollKey;
		}

		if (hasInput && !this.hadInput) {
			this.screen.input().pulse("slotin");
		}

		// If the forged slot fills while no roll is running, the settle pulse plays here; during a
		// roll rollProgress fires it at the end instead.
		if (hasForged && !this.hadForged && this.rollStartedAtMs < 0L) {
			this.screen.input().pulse("rollsettle");
		}

		this.hadInput = hasInput;
		this.hadForged = hasForged;
	}

	/**
	 * Picks 11 faces with replacement from the 9 seals, so repeats can occur.
	 */
	private void startRoll(long now) {
		this.rollStartedAtMs = now;
		this.rollFaces.clear();

		for (int index = 0; index < 11; index++) {
			this.rollFaces.add(new ItemStack(ROLL_SEALS.get(this.random.nextInt(ROLL_SEALS.size()))));
		}
	}

	/**
	 * Bursts soul then ember particles from the preview centre and flashes the screen.
	 */
	private void forged() {
		float centreX = 116.0F;
		float centreY = 54.0F;
		this.screen.effects().burst(centreX, centreY, 18, AscensionForgeScreen.SOUL_COLORS, 60.0F, 700L, -10.0F, true);
		this.screen.effects().burst(centreX, centreY, 10, AscensionForgeScreen.EMBER_COLORS, 40.0F, 520L, -20.0F, true);
		this.screen.forgeFlash();
	}

	/**
	 * watchChanges runs before anything reads roll state, so a new roll already drives this
	 * frame's arrow, info text and reroll button.
	 */
	void draw(long now) {
		this.watchChanges(now);
		OptionsCanvas canvas = this.screen.canvas();
		// Only the slot background shifts with the shake that refusesClick starts.
		int shake = this.screen.effects().shakeOffset("forge:crystalslot", now);
		canvas.sprite(ScreenTextures.INSET_ITEM_SLOT_BACKGROUND, 35 + shake, 45.0F);
		canvas.sprite(ScreenTextures.PROGRESS_ARROW_BACKGROUND, 60.0F, 47.0F);
		if (this.screen.forge().getForgedSlot().m_6657_()) {
			float progress = this.rollProgress(now);
			// The arrow fills with the roll, clipped to round(22 times progress) px, e.g. 0.5
			// gives 11 px; idle gives the full 22.
			canvas.pushClip(60.0F, 47.0F, Math.round(22.0F * progress), 16.0F);
			canvas.sprite(ScreenTextures.PROGRESS_ARROW_FOREGROUND, 60.0F, 47.0F);
			canvas.popClip();
		}

		canvas.nineSlice(ScreenTextures.INSET_BLACK_BACKGROUND, 92.0F, 30.0F, 48.0F, 48.0F);
		this.drawInfo(now);
		this.drawReroll(now);
	}

	/**
	 * Runs after slot items so the tint lies over them: it fades from 0.3 alpha to 0 over 300 ms
	 * after the slotin pulse and is drawn only while pulseProgress is non-negative.
	 */
	void drawOverSlots(long now) {
		OptionsCanvas canvas = this.screen.canvas();
		float slotIn = this.screen.input().pulseProgress("slotin", 300L);
		if (slotIn >= 0.0F) {
			float glow = 1.0F - slotIn;
			canvas.fill(36.0F, 46.0F, 16.0F, 16.0F, 12713983, glow * 0.3F);
		}

		this.drawPreviewCrystal(now);
	}

	private void drawPreviewCrystal(long now) {
		OptionsCanvas canvas = this.screen.canvas();
		OptionsInput input = this.screen.input();
		ItemStack forged = this.screen.forge().getForgedSlot().m_7993_();
		if (!forged.m_41619_()) {
			float centreX = 116.0F;
			float centreY = 54.0F;
			boolean rolling = this.isRolling(now);
			// Taking needs the roll finished and the forge's m_142621_ stack to pass m_41619_.
			boolean takeable = !rolling && this.screen.forge().m_142621_().m_41619_();
			boolean hovered = takeable && input.isHovered("forge:preview");
			float settle = input.pulseProgress("rollsettle", 320L);
			// The settle pop wins over hover; with no settle pulse, a hovered crystal scales to
			// 1.08.
			float scale = settle >= 0.0F ? AscensionForgeScreen.pop(settle, 0.18F) : (hovered ? 1.08F : 1.0F);
			float wave = BoardAnimations.breathe(2400, 0.0);
			// Alpha is 0.35 plus 0.25 times the breathing wave, plus 0.25 when hovered, times
			// canvas opacity; e.g. wave 1 and hovered gives 0.85.
			float alpha = (0.35F + 0.25F * wave + (hovered ? 0.25F : 0.0F)) * canvas.opacity();
			DripSlotDecorations.renderGlow(canvas.pose(), centreX - 22.0F, centreY - 22.0F, 0.0F, 44.0F, 1699570, alpha);
			PoseStack pose = canvas.pose();
			// Translating to the centre and drawing at -16, -16 with size 32 makes the scale grow
			// around the crystal's middle; hover lifts it 1 px.
			pose.m_85836_();
			pose.m_85837_(centreX, centreY - (hovered ? 1 : 0), 0.0);
			pose.m_85841_(scale, scale, 1.0F);
			canvas.item(forged, -16.0F, -16.0F, 32.0F);
			pose.m_85849_();
			ItemStack face = this.sealFor(forged);
			if (rolling && !this.rollFaces.isEmpty()) {
				// Cubic ease-out makes faces flip fast then slow: progress 0.5 gives eased 0.875
				// and index floor(0.875 times 11) = 9. The min keeps the index at most 10 if eased
				// reaches 1.
				float eased = 1.0F - (float)Math.pow(1.0F - this.rollProgress(now), 3.0);
				face = this.rollFaces.get(Math.min(this.rollFaces.size() - 1, (int)Math.floor(eased * this.rollFaces.size())));
			}

			canvas.item(face, 120.0F, 58.0F, 16.0F);
			// The hit area is the whole preview box; tooltip and click are attached only once the
			// roll has finished.
			OptionsInput.Hit hit = input.hit(canvas, "forge:preview", 92.0F, 30.0F, 48.0F, 48.0F);
			if (!rolling) {
				this.screen
					.hoverTooltips()
					.showItem("forge:preview", forged);
				if (takeable) {
					// Screen.m_96638_() picks between the two take modes the tooltip names.
					hit.onClick(() -> this.screen.takeForged(Screen.m_96638_()))
						.tooltip(() -> List.of(AscensionForgeScreen.colored("Click to take it, shift-click to put it in your inventory", 7535612)));
				}
			}
		}
	}

	/**
	 * The first matching instanceof wins, so a type matching several branches gets the earlier
	 * seal. Width 5 gives the big variant, 4 the regular one; any unlisted objective gets the
	 * empty seal.
	 */
	private ItemStack sealFor(ItemStack crystal) {
		CrystalData data = CrystalData.read(crystal);
		CrystalObjective objective = data.getObjective();
		Item seal;
		if (objective instanceof ElixirCrystalObjective) {
			seal = ModItems.CRYSTAL_SEAL_SAGE;
		} else if (objective instanceof ScavengerCrystalObjective) {
			seal = ModItems.CRYSTAL_SEAL_HUNTER;
		} else if (objective instanceof MonolithCrystalObjective) {
			seal = ModItems.CRYSTAL_SEAL_SCOUT;
		} else if (objective instanceof VaultRuneBossCrystalObjective) {
			seal = ModItems.CRYSTAL_SEAL_EXECUTIONER;
		} else if (objective instanceof CakeCrystalObjective) {
			seal = ModItems.CRYSTAL_SEAL_CAKE;
		} else if (objective instanceof ChaosCrystalObjective) {
			seal = ModItems.CRYSTAL_SEAL_CHAOS;
		} else if (objective instanceof ScavengerBingoCrystalObjective collector) {
			seal = collector.getWidth() >= 5 ? ModItems.CRYSTAL_SEAL_BIG_COLLECTOR : ModItems.CRYSTAL_SEAL_COLLECTOR;
		} else if (objective instanceof BingoCrystalObjective bingo) {
			seal = bingo.getWidth() >= 5 ? ModItems.CRYSTAL_SEAL_BIG_PROPHET : ModItems.CRYSTAL_SEAL_PROPHET;
		} else {
			seal = ModItems.CRYSTAL_SEAL_EMPTY;
		}

		return new ItemStack(seal);
	}

	private void drawInfo(long now) {
		OptionsCanvas canvas = this.screen.canvas();
		AscensionForgeState state = this.state();
		float centreX = 88.0F;
		int textWidth = 160;
		boolean hasInput = this.screen.forge().getCrystalSlot().m_6657_();
		// Empty when there is no roll or the config has no entry for the rolled id.
		Optional<ChallengeCrystalConfig.Entry> challenge = state.roll().flatMap(ModConfigs.CHALLENGE_CRYSTALS::getChallenge);
		// A negative lowest unlock level shows "No challenges to forge" instead of a level.
		if (!state.challengesUnlocked() && state != AscensionForgeState.NONE) {
			canvas.textCentered(
				canvas.fitText(state.lowestUnlockLevel() < 0 ? "No challenges to forge" : "Challenge Crystals unlock at level " + state.lowestUnlockLevel(), textWidth),
				centreX,
				86.0F,
				5592405,
				false
			);
		} else if (!hasInput) {
			canvas.textCentered("Put in a clean crystal", centreX, 86.0F, 5592405, false);
			canvas.textCentered(this.levelRangeText(), centreX, 97.0F, 9211020, false);
		} else if (!challenge.isEmpty() && this.screen.forge().getForgedSlot().m_6657_() && !this.isRolling(now)) {
			float settle = this.screen.input().pulseProgress("rollsettle", 420L);
			// Text fades in with ease-out over 420 ms after the settle pulse, otherwise at full
			// opacity.
			float reveal = settle >= 0.0F ? AscensionForgeScreen.easeOut(settle) : 1.0F;
			canvas.pushOpacity(reveal);
			ChallengeCrystalConfig.Entry entry = challenge.get();
			canvas.textCentered(
				canvas.fitText(entry.getName() == null ? state.rolledChallengeId() : entry.getName(), textWidth), centreX, 84.0F, 1924704, false
			);
			String detail = objectiveName(entry.getObjective()) + timeSuffix(entry);
			canvas.textCentered(canvas.fitText(detail, textWidth), centreX, 95.0F, 5592405, false);
			String label = "+" + state.rolledEmbers();
			// The 12 px cover a 2 px gap and the 10 px ember icon, so label and icon are centred
			// together; a 10 px label gives width 22, starting at -11.
			int labelWidth = canvas.textWidth(label) + 12;
			float popProgress = this.screen.input().pulseProgress("rollsettle", 520L);
			float scale = AscensionForgeScreen.pop(popProgress, 0.35F);
			PoseStack pose = canvas.pose();
			pose.m_85836_();
			pose.m_85837_(centreX, 116.0, 0.0);
			pose.m_85841_(scale, scale, 1.0F);
			canvas.text(label, -labelWidth / 2.0F, -4.0F, 9062912, false);
			canvas.item(this.screen.emberIcon(), -labelWidth / 2.0F + canvas.textWidth(label) + 2.0F, -6.0F, 10.0F);
			pose.m_85849_();
			canvas.popOpacity();
		} else {
			canvas.textCentered("Rolling...", centreX, 86.0F, 5592405, false);
		}
	}

	/**
	 * Takes the objective's first tooltip line and strips a leading "Objective: "; no lines gives
	 * an empty string.
	 */
	private static String objectiveName(CrystalObjective objective) {
		List<Component> lines = new ArrayList<>();
		objective.addText(lines, 0, TooltipFlag.Default.NORMAL, 0.0F, 0);
		if (lines.isEmpty()) {
			return "";
		} else {
			String text = lines.get(0).getString();
			return text.startsWith("Objective: ") ? text.substring("Objective: ".length()) : text;
		}
	}

	/**
	 * Only fixed-value times add a suffix, using the roll's minimum; other time kinds add nothing.
	 */
	private static String timeSuffix(ChallengeCrystalConfig.Entry entry) {
		return entry.getTime() instanceof ValueCrystalTime valueTime ? ", " + UIHelper.formatTimeString(valueTime.getRoll().getMin()) : "";
	}

	/**
	 * E.g. level 10 with window 15 gives "Level 0 to 25"; the lower bound never goes below 0.
	 */
	private String levelRangeText() {
		AscensionForgeState state = this.state();
		return "Level " + Math.max(0, state.playerLevel() - state.crystalLevelWindow()) + " to " + (state.playerLevel() + state.crystalLevelWindow());
	}

	/**
	 * The button is disabled without a forged crystal or while rolling. Affordability is computed
	 * at draw time and captured by the click lambda, so a click acts on this frame's gold count.
	 */
	private void drawReroll(long now) {
		AscensionForgeState state = this.state();
		OptionsCanvas canvas = this.screen.canvas();
		int price = state.rerollPrice();
		boolean affordable = this.screen.forge().getVaultGold() >= price;
		float x = 46.0F + this.screen.effects().shakeOffset("forge:reroll", now);
		boolean canClick = this.screen.forge().getForgedSlot().m_6657_() && !this.isRolling(now);
		this.screen
			.widgets()
			.button("forge:reroll", "", x, 126.0F, 84.0F, 16.0F)
			.disabled(!canClick)
			.onClick(() -> this.reroll(affordable, price))
			.tooltip(() -> this.rerollTooltip(price))
			.draw();
		boolean hovered = canClick && this.screen.input().isHovered("forge:reroll");
		// Colour priority: disabled, then unaffordable, then hovered, then normal.
		int textRgb = !canClick ? 8026746 : (!affordable ? 16733525 : (hovered ? 16777120 : 16777215));
		canvas.text("Reroll", x + 5.0F, 130.0F, textRgb, true);
		String priceText = String.valueOf(price);
		// Price is right-aligned 14 px in from the button's right edge, with the gold icon just
		// after at 13 px in.
		canvas.textRight(priceText, x + 84.0F - 14.0F, 130.0F, textRgb, true);
		canvas.item(this.screen.vaultGoldIcon(), x + 84.0F - 13.0F, 128.0F, 11.0F);
	}

	/**
	 * Unaffordable clicks shake the button and play the deny sound without messaging the server;
	 * otherwise the reroll request is sent and a floating "-price Vault Gold" label is shown.
	 */
	private void reroll(boolean affordable, int price) {
		long now = this.screen.input().now();
		if (!affordable) {
			this.screen.effects().shake("forge:reroll", now);
			this.screen.playDeny();
		} else {
			ModNetwork.sendToServer(ServerboundAscensionForgeActionMessage.reroll());
			this.screen.effects().pop("-" + price + " Vault Gold", 88.0F, 120.0F, 16767334, 1.4F, 1.0F, 12.0F, 1040L, now);
		}
	}

	/**
	 * Without a forged crystal only the hint follows the header; otherwise price lines are listed,
	 * plus the current gold when it is below the price.
	 */
	private List<Component> rerollTooltip(int price) {
		this.state();
		List<Component> lines = new ArrayList<>();
		lines.add(AscensionForgeScreen.colored("Reroll", 16777215));
		if (!this.screen.forge().getForgedSlot().m_6657_()) {
			lines.add(AscensionForgeScreen.colored("Put in a clean crystal to roll a challenge first", 11184810));
			return lines;
		} else {
			lines.add(AscensionForgeScreen.colored("A new challenge for " + price + " Vault Gold", 11184810));
			lines.add(AscensionForgeScreen.colored("Every reroll costs double until you forge", 5592405));
			lines.add(AscensionForgeScreen.colored("Scales with your level", 5592405));
			if (this.screen.forge().getVaultGold() < price) {
				lines.add(AscensionForgeScreen.colored("You have " + this.screen.forge().getVaultGold() + " Vault Gold", 16733525));
			}

			return lines;
		}
	}

	List<Component> emptySlotTooltip(@Nullable Slot hovered) {
		// Compared by identity, so a null slot or any other slot yields an empty list, as does the
		// crystal slot when its m_6657_ check passes.
		return hovered == this.screen.forge().getCrystalSlot() && !hovered.m_6657_() ? this.emptySlotTooltip() : List.of();
	}

	private List<Component> emptySlotTooltip() {
		AscensionForgeState state = this.state();
		List<Component> lines = new ArrayList<>();
		lines.add(AscensionForgeScreen.colored("Clean crystal", 16777215));
		lines.add(AscensionForgeScreen.colored("No modifiers, no sigil, " + this.levelRangeText().toLowerCase(), 11184810));
		// The unlock line appears only when challenges are locked and some unlock level exists.
		if (!state.challengesUnlocked() && state.lowestUnlockLevel() >= 0) {
			lines.add(AscensionForgeScreen.colored("Unlocks at level " + state.lowestUnlockLevel(), 16733525));
		}

		return lines;
	}

	/**
	 * Returns true only when something is carried onto the crystal slot and crystalProblem reports
	 * a problem for it; it then also shakes the slot and plays the deny sound.
	 */
	boolean refusesClick(@Nullable Slot hovered) {
		ItemStack carried = this.screen.forge().m_142621_();
		if (hovered != this.screen.forge().getCrystalSlot() || carried.m_41619_()) {
			return false;
		} else if (this.screen.forge().crystalProblem(carried).isEmpty()) {
			return false;
		} else {
			this.screen.effects().shake("forge:crystalslot", this.screen.input().now());
			this.screen.playDeny();
			return true;
		}
	}

	/**
	 * Over the crystal slot this shows the carried stack's problem text, or the put-it-in hint
	 * when there is none; over any other slot, nothing.
	 */
	List<Component> carriedTooltip(@Nullable Slot hovered) {
		ItemStack carried = this.screen.forge().m_142621_();
		return hovered != this.screen.forge().getCrystalSlot()
			? List.of()
			: (List)this.screen
				.forge()
				.crystalProblem(carried)
				.map(problem -> List.of(AscensionForgeScreen.colored(problem, 16733525)))
				.orElseGet(() -> List.of(AscensionForgeScreen.colored("Put it in to roll a challenge", 7535612)));
	}
}

/*
 * Shows unspent points as "+N" entries, one for each non-zero count. While a vault mode pick is
 * pending, it also shows a breathing reminder naming the key bound to openAbilityTree. The counts
 * come from VaultBarOverlay's static fields. The text and its width are rebuilt only when a count
 * changes, and a change in the total also stamps the time that drives a short scale pop. The
 * reminder is cached by key name. Width and height come from the same caches as the drawn lines,
 * and edit mode falls back to a "+0" sample.
 */
package selnenor.vault.client.render.hud.module;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.data.ClientVaultModePick;
import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.client.gui.screen.player.board.BoardAnimations;
import selnenor.vault.client.render.HudPosition;
import selnenor.vault.client.render.hud.modern.HudBarMotion;
import selnenor.vault.client.render.hud.modern.ModernHud;
import selnenor.vault.client.render.hud.module.context.ModuleRenderContext;
import selnenor.vault.client.render.hud.module.settings.ModuleSetting;
import selnenor.vault.client.render.hud.module.settings.SliderSetting;
import selnenor.vault.client.render.hud.module.settings.ToggleButtonSetting;
import selnenor.vault.init.ModKeybinds;
import selnenor.vault.init.ModOptions;
import selnenor.vault.util.Alignment;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;

public class VaultPointsModule extends AbstractHudModule<ModuleRenderContext> {

	/** Duration of the pick reminder's breathe pulse, in milliseconds. */
	private static final int PICK_REMINDER_BREATHE_MS = 1600;
	/** Pick reminder alpha at the dim end of the breathe pulse. */
	private static final float PICK_REMINDER_MIN_ALPHA = 0.55f;

	private static final String POINT_SEPARATOR = "  ";
	private static final int WHITE_RGB = 0xFFFFFF;

	private static final double POP_MS = 300.0;
	private static final float POP_STRENGTH = 0.35f;
	private static final int RIGHT_GAP = 5;
	private static final int LINE_HEIGHT = 12;

	private static final Component EDITING_SAMPLE = new TextComponent("+0");
	/**
	 * Last shown counts, in the order skill, expertise, knowledge, archetype. Index i also picks
	 * classColors[i].
	 */
	private final int[] shownCounts = new int[4];
	/**
	 * False until the first refresh, so the starting counts never trigger a pop.
	 */
	private boolean pointsBuilt;
	private int lastPointTotal;
	private double popAtMs = -1_000_000_000.0;

	@Nullable
	private Component points;
	private int pointsWidth;
	private String pickReminderKeyName = "";
	private Component pickReminder = TextComponent.f_131282_;
	private int pickReminderWidth;

	public VaultPointsModule() {
		super("vault_points", "Vault Points", "Displays unspent vault points.");
	}

	@Override
	protected Alignment getAnchorPoint() {
		return new Alignment(Alignment.Horizontal.RIGHT, Alignment.Vertical.TOP);
	}

	@Override
	protected void renderModule(ModuleRenderContext context) {
		Minecraft mc = Minecraft.m_91087_();
		LocalPlayer player = mc.f_91074_;
		boolean allPointsVisible = ModOptions.SHOW_POINT_MESSAGES.getValue();

		// Nothing is drawn without a player. With point messages off, something is drawn only
		// while the layout is being edited.
		if (player == null || !(allPointsVisible || context.isEditing())) {
			return;
		}

		PoseStack poseStack = context.getPoseStack();
		poseStack.m_85836_();
		// Since right is baseWidth plus RIGHT_GAP, text ends at baseWidth after the 5-pixel left
		// shift. For example, pointsWidth 40 gives baseWidth 45 and right 50, so the text spans 10
		// to 50 before the shift and 5 to 45 after.
		poseStack.m_85837_(-5, getPotionOffset(player), 0);

		int lineY = 2;
		int right = baseWidth(context) + RIGHT_GAP;

		this.refreshPoints();
		if (this.points != null) {
			this.drawPoints(poseStack, right, lineY);
			lineY += LINE_HEIGHT;
		}
		// The reminder sits below the points line, or on the first line when there are no points.
		if (ClientVaultModePick.isPending()) {
			this.refreshPickReminder();
			// Slow breathing tint nudges the player without flashing.
			float breathe = BoardAnimations.breathe(PICK_REMINDER_BREATHE_MS, 0.0);
			// A breathe value of 0 gives round(140.25) = 140 and a value of 1 gives 255, so the
			// reminder never drops below 55 percent opacity.
			int reminderAlpha = Math.round(255f * (PICK_REMINDER_MIN_ALPHA
					+ (1f - PICK_REMINDER_MIN_ALPHA) * breathe));
			mc.f_91062_.m_92763_(poseStack, this.pickReminder,
					right - this.pickReminderWidth, lineY, (reminderAlpha << 24) | WHITE_RGB);
		} else if (this.points == null && context.isEditing()) {
			mc.f_91062_.m_92763_(poseStack, EDITING_SAMPLE,
					right - mc.f_91062_.m_92852_(EDITING_SAMPLE), lineY, WHITE_RGB);
		}

		poseStack.m_85849_();
	}

	@Override
	protected int baseWidth(ModuleRenderContext context) {
		this.refreshPoints();
		int widest = this.points == null ? 0 : this.pointsWidth;
		if (ClientVaultModePick.isPending()) {
			this.refreshPickReminder();
			widest = Math.max(widest, this.pickReminderWidth);
		}
		// When no line has width, the sample's width is used instead, so the module never shrinks
		// to just RIGHT_GAP.
		return RIGHT_GAP + (widest == 0
				? Minecraft.m_91087_().f_91062_.m_92852_(EDITING_SAMPLE)
				: widest);
	}

	@Override
	protected int baseHeight(ModuleRenderContext context) {
		this.refreshPoints();
		int lines = (this.points != null ? 1 : 0)
				+ (ClientVaultModePick.isPending() ? 1 : 0);
		// At least one line is always reserved. A points line plus a pending pick gives 24 plus
		// the potion offset.
		return getPotionOffset(Minecraft.m_91087_().f_91074_)
				+ Math.max(1, lines) * LINE_HEIGHT;
	}

	@Override
	public HudPosition getPosition() {
		return ModOptions.VAULT_POINTS_POSITION.getValue();
	}

	@Override
	public void setPosition(HudPosition pos) {
		ModOptions.VAULT_POINTS_POSITION.setValue(pos);
	}

	@Override
	public float getScale() {
		return ModOptions.VAULT_POINTS_SCALE.getValue().floatValue();
	}

	@Override
	public void resetToDefaultPosition() {
		ModOptions.VAULT_POINTS_POSITION.resetToDefault();
		ModOptions.VAULT_POINTS_SCALE.resetToDefault();
		ModOptions.VAULT_POINTS_OFFSET_FOR_POTIONS.resetToDefault();
	}

	@Override
	public boolean isHidden(ModuleRenderContext context) {
		return !ModOptions.SHOW_POINT_MESSAGES.getValue();
	}

	@Override
	public List<ModuleSetting> getSettings() {
		return List.of(
				new ToggleButtonSetting(
						"show_point_messages",
						new TextComponent("Show Point Messages"),
						new TextComponent("Show unspent skill point messages on screen."),
						() -> ModOptions.SHOW_POINT_MESSAGES.getValue() ? "On" : "Off",
						() -> ModOptions.SHOW_POINT_MESSAGES.setValue(!ModOptions.SHOW_POINT_MESSAGES.getValue())
				),
				new SliderSetting(
						"size",
						new TextComponent("Size"),
						new TextComponent("Controls the size of the vault points text."),
						() -> new TextComponent("Size"),
						() -> ModOptions.VAULT_POINTS_SCALE.getValue().floatValue() - 0.5f,
						v -> ModOptions.VAULT_POINTS_SCALE.setValue(v + 0.5f)
				),
				new ToggleButtonSetting(
						"adjust_for_potions",
						new TextComponent("Adjust for Potion Effects"),
						new TextComponent("Moves the module down when potion effects are displayed."),
						() -> ModOptions.VAULT_POINTS_OFFSET_FOR_POTIONS.getValue() ? "On" : "Off",
						() -> ModOptions.VAULT_POINTS_OFFSET_FOR_POTIONS.setValue(!ModOptions.VAULT_POINTS_OFFSET_FOR_POTIONS.getValue())
				)
		);
	}

	private void refreshPoints() {
		int skill = VaultBarOverlay.unspentSkillPoints;
		int expertise = VaultBarOverlay.unspentExpertisePoints;
		int knowledge = VaultBarOverlay.unspentKnowledgePoints;
		int archetype = VaultBarOverlay.unspentArchetypePoints;
		// Unchanged counts return here, so the component and its width are built once per change,
		// not on every frame and layout call.
		if (this.pointsBuilt
				&& skill == this.shownCounts[0]
				&& expertise == this.shownCounts[1]
				&& knowledge == this.shownCounts[2]
				&& archetype == this.shownCounts[3]) {
			return;
		}

		int total = skill + expertise + knowledge + archetype;
		// The pop fires only when the total changes. If skill goes 2 to 1 while knowledge goes 0
		// to 1, the total stays 3: the text is rebuilt but nothing pops.
		if (this.pointsBuilt && total != this.lastPointTotal) {
			this.popAtMs = ModernHud.nowMs();
		}
		this.pointsBuilt = true;
		this.lastPointTotal = total;
		this.shownCounts[0] = skill;
		this.shownCounts[1] = expertise;
		this.shownCounts[2] = knowledge;
		this.shownCounts[3] = archetype;

		int[] classColors = {0xFFD800, 0xFF31BE, 0x40D7B1, 0xE370FF};
		TextComponent line = new TextComponent("");
		boolean hasPoints = false;

		for (int i = 0; i < this.shownCounts.length; i++) {
			int amount = this.shownCounts[i];
			// Zero counts are skipped and separators go only between entries. Skill 3 and
			// knowledge 2 give "+3  +2", with the 2 in classColors[2].
			if (amount == 0) {
				continue;
			}
			if (hasPoints) {
				line.m_130946_(POINT_SEPARATOR);
			}
			int classColor = classColors[i];
			line.m_7220_(new TextComponent("+").m_130938_(s -> s.m_178520_(WHITE_RGB)));
			line.m_7220_(new TextComponent(String.valueOf(amount)).m_130938_(s -> s.m_178520_(classColor)));
			hasPoints = true;
		}

		// When every count is zero, points is null and the width is 0, which both renderModule and
		// the size methods read as having no points line.
		this.points = hasPoints ? line : null;
		this.pointsWidth = hasPoints ? Minecraft.m_91087_().f_91062_.m_92852_(line) : 0;
	}

	private void drawPoints(PoseStack poseStack, int right, int y) {
		float scale = HudBarMotion.popScale(this.popAtMs, POP_MS, POP_STRENGTH, ModernHud.nowMs());
		poseStack.m_85836_();
		// The text is scaled around its horizontal centre, 4 pixels below its top, then shifted
		// back. The pop therefore grows it outward from that point while its unscaled right edge
		// stays at right.
		poseStack.m_85837_(right - this.pointsWidth / 2f, y + 4, 0.0);
		poseStack.m_85841_(scale, scale, 1f);
		poseStack.m_85837_(-this.pointsWidth / 2f, -4.0, 0.0);
		Minecraft.m_91087_().f_91062_.m_92763_(poseStack, this.points, 0, 0, WHITE_RGB);
		poseStack.m_85849_();
	}

	private void refreshPickReminder() {
		String keyName = ModKeybinds.openAbilityTree.m_90863_().getString();
		// Rebuilt only when the bound key's display name changes, so rebinding updates both the
		// reminder text and its width.
		if (keyName.equals(this.pickReminderKeyName)) {
			return;
		}
		this.pickReminderKeyName = keyName;
		this.pickReminder = new TextComponent("Pick your vault mode")
				.m_130940_(ChatFormatting.GOLD)
				.m_7220_(new TextComponent(" [" + keyName + "]")
						.m_130940_(ChatFormatting.WHITE));
		this.pickReminderWidth = Minecraft.m_91087_().f_91062_.m_92852_(this.pickReminder);
	}

	private int getPotionOffset(LocalPlayer player) {
		// Zero when there is no player or the potion option is off, so the module is not shifted
		// down.
		if (player == null || !ModOptions.VAULT_POINTS_OFFSET_FOR_POTIONS.getValue()) {
			return 0;
		}

		return VaultBarOverlay.potionOffsetY(player);
	}
}

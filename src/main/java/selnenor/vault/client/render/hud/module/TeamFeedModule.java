/*
 * Draws the team feed from ClientTeamData once per frame. Each visible line takes its list index
 * as its target row. Three timed effects shape it: a rise on entry, a scale pop after a gain, and
 * an upward drift while it fades. The row slide's blend share comes from the real time between
 * frames, kept in lastFrameEpochMillis. Edit mode draws one fixed sample line at row 0, and
 * position, scale and visibility live in ModOptions.
 */
package selnenor.vault.client.render.hud.module;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.data.ClientTeamData;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.render.HudPosition;
import selnenor.vault.client.render.hud.module.context.ModuleRenderContext;
import selnenor.vault.client.render.hud.module.settings.ModuleSetting;
import selnenor.vault.client.render.hud.module.settings.SliderSetting;
import selnenor.vault.init.ModOptions;
import selnenor.vault.util.Alignment;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;

/**
 * Team Feed module. Draws the visible feed lines from {@link ClientTeamData}, easing each
 * line toward its row between frames.
 *
 * <p>The module is anchored at its bottom-left; row 0 is the bottom row.
 */
public class TeamFeedModule extends AbstractHudModule<ModuleRenderContext> {

	private static final int WIDTH = 83;
	private static final int ROW_SPACING = 10;
	private static final int HEIGHT = 40;
	private static final int MIN_VISIBLE_TEXT_ALPHA = 5;

	private static final float ENTER_MS = 220f;
	private static final float ENTER_RISE_PX = 6f;
	private static final float POP_MS = 260f;
	private static final float POP_EXTRA_SCALE = 0.25f;
	private static final float FADE_DRIFT_PX = 8f;
	private static final float ROW_SLIDE_PER_SECOND = 14f;

	private static final float MAX_FRAME_SECONDS = 0.1f;

	private static final int WHITE_RGB = 0xFFFFFF;
	private static final int NAME_RGB = 0xAAAAAA;
	private static final int NAME_GAP = 4;

	private static final Component EDITING_PREVIEW_HEAD = new TextComponent("+1,240 XP")
			.m_130938_(s -> s.m_178520_(0xFFE637));
	private static final String EDITING_PREVIEW_NAME = "Teammate";

	/**
	 * Only live frames update this, because edit-mode frames return first. The first live frame
	 * after editing therefore measures the whole gap, and the elapsed seconds go through m_14036_
	 * with MAX_FRAME_SECONDS as the upper argument.
	 */
	private long lastFrameEpochMillis;

	public TeamFeedModule() {
		super("team_feed", "Team Feed", "Shows the vault XP and research your team shares with you.");
	}

	@Override
	protected void renderModule(ModuleRenderContext context) {
		PoseStack pose = context.getPoseStack();
		Font font = Minecraft.m_91087_().f_91062_;

		if (context.isEditing()) {
			drawLine(pose, font, EDITING_PREVIEW_HEAD, EDITING_PREVIEW_NAME,
					rowTopY(0), 1.0f, 1.0f);
			return;
		}

		long nowMs = System.currentTimeMillis();
		float dt = Mth.m_14036_(
				(nowMs - lastFrameEpochMillis) / 1000f, 0f, MAX_FRAME_SECONDS);
		lastFrameEpochMillis = nowMs;
		// Frame-rate-independent blend toward each line's target row.
		float slideShare = GuiMotion.springShare(dt, ROW_SLIDE_PER_SECOND);

		List<ClientTeamData.TeamFeedLine> visible = ClientTeamData.getVisibleFeedLines(nowMs);
		for (int index = 0; index < visible.size(); index++) {
			ClientTeamData.TeamFeedLine line = visible.get(index);
			float enterT = GuiMotion.progress(line.getMillisSinceShown(nowMs), ENTER_MS);
			float popT = GuiMotion.progress(line.getMillisSinceLastGain(nowMs), POP_MS);
			float fadeT = GuiMotion.isOff() ? 0f : line.getFadeOutProgress(nowMs);

			// A line's target is its current index, so when a line ahead of it leaves, its index
			// drops and the returned row, which may be fractional, moves toward the new one.
			float rowY = line.slideTowardRow(index, slideShare);
			float baseY = rowTopY(rowY);
			float enterOffset = (1f - Easing.EASE_OUT_CUBIC.calc(enterT)) * ENTER_RISE_PX;
			float fadeOffset = Easing.EASE_IN_OUT_QUAD.calc(fadeT) * FADE_DRIFT_PX;
			// Entry adds up to ENTER_RISE_PX (6), so a new line starts lower and rises. Fading
			// subtracts up to FADE_DRIFT_PX (8), lifting the line as it disappears.
			float y = baseY + enterOffset - fadeOffset;
			// Eased pop progress 0 gives scale 1.25, and 1 gives 1.0.
			float scale = 1f + POP_EXTRA_SCALE * (1f - Easing.EASE_OUT_QUAD.calc(popT));
			// For example, enterT 0.5 and fadeT 0.2 give alpha 0.4.
			float alpha = enterT * (1f - fadeT);

			drawLine(pose, font, line.getHead(), line.getTeammateName(), y, scale, alpha);
		}
	}

	private float rowTopY(float rowIndex) {
		// With HEIGHT 40 and ROW_SPACING 10, row 0 has its top at 30 and row 3 at 0. A row
		// mid-slide at 0.5 sits at 25.
		return (HEIGHT - ROW_SPACING) - rowIndex * ROW_SPACING;
	}

	private void drawLine(
			PoseStack pose,
			Font font,
			Component head,
			String teammateName,
			float y,
			float scale,
			float alpha
	) {
		// Alpha 0.4 becomes 102 and colour 0x66FFFFFF. Tiny values such as 0.01 round to 3, fall
		// under MIN_VISIBLE_TEXT_ALPHA, and the line is skipped.
		int a = Math.round(alpha * 255f);
		if (a < MIN_VISIBLE_TEXT_ALPHA) return;

		int headW = font.m_92852_(head);

		pose.m_85836_();
		// The head is moved to its centre and drawn back by half its width and half the line
		// height, so the scale grows it around its centre.
		pose.m_85837_((float) headW / 2f, y + (float) font.f_92710_ / 2f, 0);
		pose.m_85841_(scale, scale, 1f);
		font.m_92763_(pose, head,
				-(float) headW / 2f, -(float) font.f_92710_ / 2f, ((a << 24) | WHITE_RGB));
		pose.m_85849_();

		// The name is drawn after the head's pose is restored, so it never takes the pop scale.
		// Its x uses the unscaled head width plus NAME_GAP.
		font.m_92750_(pose, teammateName, headW + NAME_GAP, y,
				((a << 24) | NAME_RGB));
	}

	@Override
	protected int baseWidth(ModuleRenderContext context) {
		return WIDTH;
	}

	@Override
	protected int baseHeight(ModuleRenderContext context) {
		return HEIGHT;
	}

	@Override
	protected Alignment getAnchorPoint() {
		return new Alignment(Alignment.Horizontal.LEFT, Alignment.Vertical.BOTTOM);
	}

	@Override
	public HudPosition getPosition() {
		return ModOptions.TEAM_FEED_POSITION.getValue();
	}

	@Override
	public void setPosition(HudPosition pos) {
		ModOptions.TEAM_FEED_POSITION.setValue(pos);
	}

	@Override
	public float getScale() {
		return ModOptions.TEAM_FEED_SCALE.getValue().floatValue();
	}

	@Override
	public void resetToDefaultPosition() {
		ModOptions.TEAM_FEED_POSITION.resetToDefault();
		ModOptions.TEAM_FEED_SCALE.resetToDefault();
		ModOptions.TEAM_FEED_HIDDEN.resetToDefault();
	}

	@Override
	public boolean isHidden(ModuleRenderContext context) {
		return ModOptions.TEAM_FEED_HIDDEN.getValue();
	}

	@Override
	public List<ModuleSetting> getSettings() {
		// The slider holds scale minus 0.5, so a slider value of 0.5 stores scale 1.0.
		return List.of(
				new SliderSetting(
						"size",
						new TextComponent("Size"),
						new TextComponent("Controls the size of the team feed."),
						() -> new TextComponent("Size"),
						() -> ModOptions.TEAM_FEED_SCALE.getValue().floatValue() - 0.5f,
						v -> ModOptions.TEAM_FEED_SCALE.setValue(v + 0.5f)
				)
		);
	}
}

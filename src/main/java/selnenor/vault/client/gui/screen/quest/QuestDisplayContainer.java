/*
 * Draws the scrollable detail panel for the quest the owning screen has selected: title,
 * description, an optional preview, the task text, the progress or a mark-as-read button, and a
 * reward box with a claim button. Wrapped text is cached and rebuilt only when the quest reference
 * or the panel width changes. Each frame, draw first adds up the content height using the same
 * spacing it later draws with, passes that to the scroll state, then draws inside a clip shifted
 * by the scroll offset. The buttons send quest messages to the server. The champion preview keeps
 * its own aura selection, which persists across quests.
 */
package selnenor.vault.client.gui.screen.quest;

import com.mojang.blaze3d.vertex.Tesselator;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.button.GlintSweep;
import selnenor.vault.client.gui.button.VaultButtonTint;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.ObjectiveHudPreview;
import selnenor.vault.client.gui.helper.ScreenDrawHelper;
import selnenor.vault.client.gui.screen.options.ui.IconLook;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsScroll;
import selnenor.vault.client.render.ChampionRenderer;
import selnenor.vault.client.render.champion.ChampionBadgeTextures;
import selnenor.vault.entity.champion.ChampionAura;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.quest.QuestCompleteMessage;
import selnenor.vault.network.message.quest.QuestProgressMessage;
import selnenor.vault.quest.base.Quest;
import selnenor.vault.quest.type.CheckmarkQuest;
import selnenor.vault.util.StringUtils;
import selnenor.vault.util.TextUtil;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.registries.ForgeRegistries;

public final class QuestDisplayContainer {

    /**
     * Milliseconds between the starts of two glint sweeps over a claimable reward box.
     */
    private static final long READY_GLINT_EVERY_MS = 2400L;

    private final QuestOverviewElementScreen screen;
    /**
     * Long.MIN_VALUE means no sweep has started yet, so the first ready frame starts one at once.
     */
    private long readyGlintStartMs = Long.MIN_VALUE;

    private final OptionsScroll scroll = new OptionsScroll();

    /**
     * Cache key compared by reference, so a different Quest instance, even with equal content,
     * triggers a rebuild.
     */
    private Quest cachedQuest;
    private List<ItemStack> rewards = List.of();
    private List<FormattedCharSequence> description = List.of();
    private List<FormattedCharSequence> title = List.of();
    private List<FormattedCharSequence> goal = List.of();
    /**
     * Parallel to rewards: index i holds the wrapped label lines for rewards.get(i), and both
     * lists are rebuilt together.
     */
    private List<List<FormattedCharSequence>> rewardNames = List.of();
    private int cachedWidth;
    private List<ItemStack> previewItems = List.of();

    /**
     * Kept outside the cache and untouched by reset, so the chosen aura survives switching quests.
     */
    private ChampionAura selectedAura = ChampionAura.POISONOUS;

    public QuestDisplayContainer(QuestOverviewElementScreen screen) {
        this.screen = screen;
    }

    /**
     * Clears the scroll position and the cache key so the next draw rebuilds all wrapped text; the
     * aura choice and glint timer are kept.
     */
    public void reset() {
        this.scroll.reset();
        this.cachedQuest = null;
    }

    public void draw(int x, int y, int width, int height) {
        OptionsCanvas canvas = screen.canvas();
        Quest quest = screen.getSelectedQuest();
        // Removes the 14-pixel scrollbar column and 12 pixels of padding from the text width, e.g.
        // a width of 200 gives 174.
        int contentWidth = width - 14 - 12;

        // The selected quest is dereferenced below without a null check, so draw needs a quest to
        // be selected.
        if (quest != this.cachedQuest || width != this.cachedWidth) {
            this.cachedQuest = quest;
            this.cachedWidth = width;
            this.previewItems = quest.getPresentation().items();
            // When the presentation lists no items, falls back to the item registered under the
            // quest's target id; if none is registered the list stays empty.
            if (this.previewItems.isEmpty()) {
                Item displayItem = ForgeRegistries.ITEMS.getValue(quest.getTargetId());
                if (displayItem != null) {
                    this.previewItems = List.of(displayItem.m_7968_());
                }
            }
            this.rewards = quest.getReward() == null ? List.of() : quest.getReward().getItems();

            Font font = Minecraft.m_91087_().f_91062_;
            String subject = screen.subjectTitle(quest);
            // Prefixes the quest name with the subject title only when that title is non-empty,
            // giving "Subject: Name".
            this.title = font.m_92923_(new TextComponent(subject.isEmpty() ? quest.getName() : subject + ": " + quest.getName()), contentWidth);
            this.description = font.m_92923_(quest.getDescription(), contentWidth);
            String preparedGoal = quest.getPresentation().goal();
            // An empty prepared goal falls back to the quest type's own description.
            Component goalText = preparedGoal.isEmpty() ? quest.getTypeDescription() : new TextComponent(preparedGoal);
            this.goal = font.m_92923_(goalText, contentWidth);
            // Labels wrap 36 pixels narrower than the content, because they start 28 pixels in, to
            // the right of the item icon.
            this.rewardNames = this.rewards.stream()
                .map(stack -> font.m_92923_(rewardLabel(stack), contentWidth - 36))
                .toList();
        }

        // Completion state is read by quest id on every frame rather than cached, so status
        // changes show on the next frame without a rebuild.
        boolean completed = screen.state().getCompleted().contains(quest.getId());
        boolean ready = screen.state().getReadyToComplete().contains(quest.getId());
        // An unread checkmark quest shows a button in place of the progress text.
        boolean acknowledgement = quest instanceof CheckmarkQuest && !ready && !completed;
        String progressLabel = (ready || completed ? screen.status(quest) + "  " : "") + screen.progressLabel(quest);
        List<FormattedCharSequence> progressLines = Minecraft.m_91087_().f_91062_.m_92923_(new TextComponent(progressLabel), contentWidth);
        // 22 matches the button height; otherwise 12 per progress line plus 6, e.g. two lines give
        // 30.
        int progressHeight = acknowledgement ? 22 : progressLines.size() * 12 + 6;

        int previewHeight = previewHeight(quest, contentWidth);
        // 38 covers the 30-pixel header plus 8 of bottom padding, and each row takes max(24,
        // lines*12+4). For example, rewards with one-line and three-line labels give 38+24+40 =
        // 102.
        int rewardBlock = quest.hasReward()
            ? 38 + this.rewardNames.stream().mapToInt(rows -> Math.max(24, rows.size() * 12 + 4)).sum()
            : 0;
        Quest.QuestReward reward = quest.getReward();
        if (reward != null && reward.getVaultExp() > 0) rewardBlock += 16;
        if (reward != null && reward.getSkillPoints() > 0) rewardBlock += 16;
        // Must mirror every drawY advance in the drawing pass below: 4 top, title lines, 14 for
        // the separator gap (4+10), description, preview plus a 12 gap, 12+16 for the Task
        // heading, goal lines, 4, progress, 12, the reward block, and 4 at the bottom. If the two
        // disagree, the scroll range ends early or leaves blank space.
        int contentHeight = 4 + this.title.size() * 12 + 14
            + this.description.size() * 12 + (previewHeight > 0 ? previewHeight + 12 : 0)
            + 12 + 16 + this.goal.size() * 12 + 4 + progressHeight + 12 + rewardBlock + 4;
        // Passes the overflow of content over the viewport and the frame's elapsed seconds.
        this.scroll.update(contentHeight - height, screen.input().deltaSeconds());
        // The mouse wheel over the panel scrolls 32 pixels per step.
        screen.input().hit(canvas, "quest-detail", x, y, width, height)
            .scrollsList(direction -> this.scroll.scrollBy(direction * 32));
        float drawX;
        float drawY;

        // The clip stops short of the scrollbar column and insets the top and bottom by 2.
        canvas.pushClip(x, y + 2, width - 14 - 4, height - 4);
        drawX = x + 4;
        // The scroll offset is rounded so text lands on whole pixels.
        drawY = y + 4 - Math.round(this.scroll.shown());
        for (FormattedCharSequence line : this.title) {
            canvas.text(line, drawX, drawY, screen.textColor("questHighlight", false), screen.panelShadow());
            drawY += 12;
        }
        drawY += 4;
        canvas.fill(drawX, drawY, contentWidth, 1, 0xA8AFA3);
        drawY += 10;
        for (FormattedCharSequence line : this.description) {
            canvas.text(line, drawX, drawY, screen.textColor("text", false), screen.panelShadow());
            drawY += 12;
        }
        if (previewHeight > 0) {
            drawY += 12;
            drawPreview(quest, drawX, drawY, contentWidth, previewHeight);
            drawY += previewHeight;
        }

        drawY += 12;
        canvas.text("Task", drawX, drawY, screen.textColor("questMuted", false), screen.panelShadow());
        drawY += 16;
        for (FormattedCharSequence line : this.goal) {
            canvas.text(line, drawX, drawY, screen.textColor("text", false), screen.panelShadow());
            drawY += 12;
        }
        drawY += 4;

        // While the quest is level-locked, the button shows the status text and stays disabled;
        // clicking sends a progress message carrying the quest id.
        if (acknowledgement) {
            boolean locked = screen.isLevelLocked(quest);
            screen.widgets().button("confirm-lesson", locked ? screen.status(quest) : "Mark as read",
                    drawX, drawY, Math.min(116, contentWidth), 22).disabled(locked)
                .onClick(() -> ModNetwork.sendToServer(new QuestProgressMessage(quest.getId()))).draw();
        } else {
            // Offset by 3 to sit inside the 6 extra pixels reserved in progressHeight.
            float progressY = drawY + 3;
            for (FormattedCharSequence line : progressLines) {
                canvas.text(line, drawX, progressY, screen.textColor("questMuted", false), screen.panelShadow());
                progressY += 12;
            }
        }
        // Both branches advance by the same amount, because progressHeight was chosen to match
        // whichever one is drawn.
        drawY += progressHeight + 12;

        if (quest.hasReward()) {
            canvas.nineSlice(ScreenTextures.RAISE_ENCHANTING_TABLE_BUTTON, drawX, drawY, contentWidth, rewardBlock);
            if (ready && !completed) {
                // Restart the glint sweep once per interval while the reward is claimable
                long nowMs = Util.m_137550_();
                // This runs every frame, so the sweep restarts each 2400 ms while the reward is
                // claimable. The timer is not cleared when the quest stops being ready, so a later
                // ready state restarts the sweep at once if the interval has already passed.
                if (readyGlintStartMs == Long.MIN_VALUE || nowMs - readyGlintStartMs >= READY_GLINT_EVERY_MS) {
                    readyGlintStartMs = nowMs;
                }
                GlintSweep.draw(canvas.pose(), drawX, drawY, 0, contentWidth, rewardBlock,
                    GlintSweep.progress(readyGlintStartMs), canvas.opacity(), null);
            }
            canvas.text("Reward", drawX + 6, drawY + 9, 0x3B3326, false);
            // Sits 64 pixels from the right edge with a 58-pixel width, leaving a 6-pixel margin.
            // It is enabled and tinted as a confirm button only when the quest is ready and not
            // yet claimed, and clicking sends a completion message.
            screen.widgets().button("claim-quest", completed ? "Claimed" : "Claim", drawX + contentWidth - 64, drawY + 4, 58, 20)
                .tint(ready && !completed ? VaultButtonTint.CONFIRM : VaultButtonTint.NEUTRAL).disabled(!ready || completed)
                .onClick(() -> ModNetwork.sendToServer(new QuestCompleteMessage(quest.getId()))).draw();
            drawY += 30;

            // Row height repeats the formula used for rewardBlock, so the box drawn above fits
            // these rows exactly.
            for (int rewardIndex = 0; rewardIndex < this.rewards.size(); rewardIndex++) {
                ItemStack stack = this.rewards.get(rewardIndex);
                List<FormattedCharSequence> lines = this.rewardNames.get(rewardIndex);
                int rowHeight = Math.max(24, lines.size() * 12 + 4);
                // Claimed rewards show greyscale icons without stack overlays.
                if (completed) canvas.item(stack, drawX + 6, drawY, 16, IconLook.GREYSCALE);
                else canvas.itemWithOverlays(stack, drawX + 6, drawY, 16);
                float labelY = drawY + 2;
                for (FormattedCharSequence line : lines) {
                    canvas.text(line, drawX + 28, labelY, 0x3B3326, false);
                    labelY += 12;
                }
                // Each row registers its own hit area keyed by its index. It also forwards the
                // mouse wheel, so scrolling still works while the pointer is over a reward. The
                // tooltip uses the advanced flag when the client option for it is on.
                screen.input().hit(canvas, "reward:" + rewardIndex, drawX + 4, drawY, contentWidth - 8, rowHeight)
                    .scrollsList(direction -> this.scroll.scrollBy(direction * 32))
                    .tooltip(() -> stack.m_41651_(Minecraft.m_91087_().f_91074_,
                        Minecraft.m_91087_().f_91066_.f_92125_ ? TooltipFlag.Default.ADVANCED : TooltipFlag.Default.NORMAL));
                drawY += rowHeight;
            }
            if (reward != null && reward.getVaultExp() > 0) {
                canvas.text("+" + reward.getVaultExp() + " Vault XP", drawX + 6, drawY, 0x3B3326, false);
                drawY += 16;
            }
            if (reward != null && reward.getSkillPoints() > 0) {
                // Uses the singular for exactly one point.
                canvas.text("+" + reward.getSkillPoints() + (reward.getSkillPoints() == 1 ? " Skill Point" : " Skill Points"),
                    drawX + 6, drawY, 0x3B3326, false);
            }
        }

        canvas.popClip();
        // The scrollbar fills the 14-pixel column left outside the clip.
        screen.widgets().scrollbar("detail-scroll", x + width - 14, y, height, contentHeight, height, this.scroll);
    }

    /**
     * Must agree with the layouts in drawPreview, and a return of 0 makes draw skip the preview
     * entirely. An empty item list with no special preview still returns 80.
     */
    private int previewHeight(Quest quest, int width) {
        if (quest.getPresentation().visualStyle().equals("none")) return 0;
        String preview = quest.getPresentation().preview();
        if (preview.equals("champion")) {
            // Same width as descriptionWidth in drawChampion, so the counted lines match the drawn
            // ones.
            int effectWidth = width < 260 ? width - 16 : (int) (width * .5f - 8);
            int effectLines = screen.canvas().wrap(championEffect(), effectWidth).size();
            int panel = effectLines * 12;
            // Stacked layout: at width 200 with two effect lines this gives 132+24 = 156. Side by
            // side at width 300 it gives max(112, 63) = 112.
            return width < 260 ? 132 + panel : Math.max(112, 39 + panel);
        }
        // The fixed heights apply only to narrow stacked layouts; wider stash and tiers previews
        // fall through to the item-grid formula.
        if (preview.equals("stash") && width < 220) return 140;
        if (preview.equals("tiers") && width < 220) return 84;
        if (this.previewItems.size() == 1) {
            List<String> lore = screen.canvas().wrap(this.previewItems.get(0).m_41786_().getString(), width);
            // 48 leaves room for the 32-pixel icon before the name lines start at y+44. One name
            // line gives max(80, 60) = 80.
            return Math.max(80, 48 + lore.size() * 12);
        }
        int columns = Math.max(1, width / 42);
        // Rows are rounded up: five items at width 100 give 2 columns and 3 rows, so max(80, 134)
        // = 134.
        return Math.max(80, ((this.previewItems.size() + columns - 1) / columns) * 42 + 8);
    }

    /**
     * Dispatches on the preview key. Known objective kinds get a dark backdrop and HUD art,
     * "champion", "tiers" and "stash" have their own layouts, and any other key falls back to a
     * centred item grid.
     */
    private void drawPreview(Quest quest, float x, float y, int width, int height) {
        OptionsCanvas canvas = screen.canvas();
        String preview = quest.getPresentation().preview();
        ObjectiveHudPreview.Kind art;
        switch (preview) {
            case "elixir" -> art = ObjectiveHudPreview.Kind.ELIXIR;
            case "braziers" -> art = ObjectiveHudPreview.Kind.BRAZIERS;
            case "scavenger" -> art = ObjectiveHudPreview.Kind.SCAVENGER;
            case "chaos" -> art = ObjectiveHudPreview.Kind.CHAOS;
            case "rune_boss" -> art = ObjectiveHudPreview.Kind.RUNE_BOSS;
            case "bingo" -> art = ObjectiveHudPreview.Kind.BINGO;
            case "collector" -> art = ObjectiveHudPreview.Kind.COLLECTOR;
            case "vessel" -> art = ObjectiveHudPreview.Kind.VESSEL;
            case "greed" -> art = ObjectiveHudPreview.Kind.GREED;
            default -> art = null;
        }
        if (art != null) {
            canvas.fill(x, y, width, height, 0x17201C, 0.92f);
            ObjectiveHudPreview.draw(canvas, art, 3, x, y, width, height, screen.input().now());
        } else if (preview.equals("champion")) {
            drawChampion(x, y, width, height);
        } else if (preview.equals("tiers")) {
            canvas.fill(x, y, width, height, 0x17201C, 0.92f);
            // Fixed sample values. When narrow, the three rows sit 24 apart; when wide, the
            // columns are centred at (i+0.5)/3 of the width, e.g. 50, 150 and 250 for a width of
            // 300.
            String[] labels = {"Highest", "Selected", "Rush depth"};
            String[] values = {"3", "1", "+2"};
            for (int labelIndex = 0; labelIndex < labels.length; labelIndex++) {
                if (width < 220) {
                    canvas.text(labels[labelIndex], x + 8, y + 12 + labelIndex * 24, 0xDDDDDD, true);
                    canvas.textRight(values[labelIndex], x + width - 8, y + 12 + labelIndex * 24, 0xFCBA03, true);
                } else {
                    float labelX = x + width * (labelIndex + .5f) / labels.length;
                    canvas.textCentered(values[labelIndex], labelX, y + 18, 0xFCBA03, true);
                    canvas.textCentered(labels[labelIndex], labelX, y + 39, 0xDDDDDD, true);
                }
            }
        } else if (preview.equals("stash")) {
            canvas.fill(x, y, width, height, 0x17201C, 0.92f);
            float center = x + width / 2f;
            boolean stacked = width < 220;
            float itemsX = stacked ? center : center - 50;
            float stationX = stacked ? center : center + 66;
            for (int i = 0; i < this.previewItems.size(); i++) {
                ItemStack stack = this.previewItems.get(i);
                // Centres the icons on itemsX, 28 apart, minus 10 for half of the 20-pixel icon.
                // Three items sit at offsets -28, 0 and +28.
                float slotX = itemsX + (i - (this.previewItems.size() - 1) / 2f) * 28 - 10;
                canvas.itemWithOverlays(stack, slotX, y + 12, 20);
            }
            canvas.textCentered("Your materials", itemsX, y + 40, 0xEEEEEE, true);
            canvas.textCentered("Station", stationX, y + (stacked ? 106 : 40), 0xEEEEEE, true);
            // A down arrow is used when the parts are stacked and a right arrow when they sit side
            // by side.
            canvas.textCentered(stacked ? "\u2193" : "\u2192", stacked ? center : center + 22,
                y + (stacked ? 57 : 18), 0x91D0B2, true);
            canvas.textCentered("Carry + Stash", center, y + height - 12, 0x91D0B2, true);
            Item workbench = ForgeRegistries.ITEMS.getValue(VaultMod.id("crystal_workbench"));
            // The workbench icon is drawn only if that item is registered.
            if (workbench != null) canvas.item(workbench.m_7968_(), stationX - 12, y + (stacked ? 76 : 10), 24);
        } else {
            int previewCount = this.previewItems.size();
            for (int itemIndex = 0; itemIndex < previewCount; itemIndex++) {
                ItemStack stack = this.previewItems.get(itemIndex);
                // Empty stacks are skipped but keep their slot, because the index still sets the
                // position.
                if (stack.m_41619_()) continue;
                // Uses the same column count as previewHeight so the grid fits the reserved
                // height.
                int columns = Math.max(1, width / 42);
                int rowStart = itemIndex / columns * columns;
                // An incomplete last row is centred on its own item count. With 2 columns and 3
                // items, the third item has a row width of 1 and an offset of 0.
                int rowWidth = Math.min(columns, previewCount - rowStart);
                float columnOffset = (itemIndex % columns - (rowWidth - 1) / 2f) * 42;
                float slotX = x + width / 2f + columnOffset - 16;
                float slotY = y + 4 + (itemIndex / columns) * 42;
                canvas.item(stack, slotX, slotY, 32);
                screen.input().hit(canvas, "preview-item:" + itemIndex, slotX, slotY, 32, 32)
                    .tooltip(() -> stack.m_41651_(Minecraft.m_91087_().f_91074_, TooltipFlag.Default.NORMAL));
                // The name is shown under the icon only for a lone preview item.
                if (previewCount == 1) {
                    float labelY = y + 44;
                    for (String line : canvas.wrap(stack.m_41786_().getString(), width)) {
                        canvas.textCentered(line, x + width / 2f, labelY, screen.textColor("text", false), screen.panelShadow());
                        labelY += 12;
                    }
                }
            }
        }
    }

    /**
     * Draws a flattened aura ring with a badge, a marker that follows the mouse, and a button that
     * cycles the aura, followed by that aura's effect text.
     */
    private void drawChampion(float x, float y, int width, int height) {
        OptionsCanvas canvas = screen.canvas();
        canvas.fill(x, y, width, height, 0x17201C, 0.92f);
        int ringColor = ModConfigs.CHAMPIONS.aura(selectedAura).getColor();
        boolean stacked = width < 260;
        float centerX = x + width * (stacked ? .5f : .24f);
        float centerY = y + 62;
        float radius = 42;
        // Alpha pulses between 0.70 and 0.90, or stays at 0.80 when motion is off; for example,
        // 0.80 gives 204 in the top byte below.
        float pulse = GuiMotion.isOff() ? .80f : .70f + .20f * GuiMotion.pulse(screen.input().now(), 3500);
        // The push and pop keep the translate and squash from leaking into the badge and text
        // drawn afterward.
        canvas.pose().m_85836_();
        canvas.pose().m_85837_(centerX, centerY, 0);
        // Flatten the ring vertically so it reads as a ground circle
        canvas.pose().m_85841_(1f, 0.32f, 1f);
        ScreenDrawHelper.drawRing(canvas.pose(), 0, 0, radius, (Math.round(pulse * 255) << 24) | ringColor);
        canvas.pose().m_85849_();
        // The badge is drawn through a buffer source built for this call, which is finished before
        // the lambda returns.
        ChampionBadgeTextures.badge(selectedAura, ringColor).ifPresent(badge -> {
            MultiBufferSource.BufferSource source = MultiBufferSource.m_109898_(Tesselator.m_85913_().m_85915_());
            ChampionRenderer.drawSized(canvas.pose(), source, badge, centerX, centerY - 29, 15);
            source.m_109911_();
        });
        // The marker's x follows the mouse, clamped to 10 pixels beyond the ring on each side. For
        // example, with centerX 100 and the mouse at 200, it clamps to 152; the distance of 52 is
        // over the radius of 42, so the marker counts as outside.
        float playerX = Mth.m_14036_((float) screen.input().mouseX(), centerX - radius - 10, centerX + radius + 10);
        boolean insideRing = Math.abs(playerX - centerX) < radius;
        canvas.fill(playerX - 2, centerY - 5, 4, 10, 0xFFFFFF);
        canvas.textCentered(insideRing ? "Inside the aura" : "Outside the aura", centerX,
            y + (stacked ? 82 : height - 12), insideRing ? ringColor : 0xA9CEBE, true);
        // In the stacked layout the text sits below the ring at y+100; otherwise it fills the
        // right half, starting at 48 percent of the width.
        float descriptionX = stacked ? x + 8 : x + width * .48f;
        float descriptionWidth = stacked ? width - 16 : (int) (width * .5f - 8);
        float descriptionY = y + (stacked ? 100 : 5);
        String auraName = StringUtils.convertToTitleCase(selectedAura.getId());
        screen.widgets().button("aura-preview", auraName, descriptionX, descriptionY, (int) descriptionWidth, 20)
            .onClick(() -> {
                // Advances to the next aura and wraps from the last constant back to the first.
                ChampionAura[] auras = ChampionAura.values();
                this.selectedAura = auras[(this.selectedAura.ordinal() + 1) % auras.length];
            }).draw();
        float effectY = descriptionY + 26;
        for (String line : canvas.wrap(championEffect(), (int) descriptionWidth)) {
            canvas.text(line, descriptionX, effectY, 0xDDDDDD, true);
            effectY += 12;
        }
    }

    /**
     * Has no default branch, so the switch must name every ChampionAura constant to compile.
     */
    private String championEffect() {
        return switch (selectedAura) {
            case POISONOUS -> "Poisons players inside the ring. Step out.";
            case CHILLING -> "Slows players inside the ring.";
            case BLAST_WAVE -> "Charges a blast. Get clear before it fires.";
            case AEGIS -> "Nearby enemies gain a shield.";
            case SPEED -> "Nearby enemies move faster.";
            case HEALING -> "Heals nearby enemies. Remove the source of healing.";
            case REFLECT -> "Reflects part of your damage. Watch the aura.";
            case MANA_STEAL -> "Drains mana while you stay inside.";
            case ETHEREAL -> "Nearby enemies become invulnerable. Deal with the champion.";
            case DAMAGE -> "Nearby enemies deal more damage.";
        };
    }

    /**
     * A count of 1 or less shows just the item name. A stack of 16 shows the count as formatted by
     * TextUtil.fullNumber, then "× ", then the name.
     */
    private static Component rewardLabel(ItemStack stack) {
        return stack.m_41613_() <= 1 ? stack.m_41786_() : new TextComponent(TextUtil.fullNumber(stack.m_41613_()) + "× ").m_7220_(stack.m_41786_());
    }
}

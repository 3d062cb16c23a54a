package selnenor.vault.client.gui.screen.quest;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsScroll;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.config.quest.QuestConfig.Subject;
import selnenor.vault.init.ModTextureAtlases;
import selnenor.vault.quest.base.Quest;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.TextComponent;

/**
 * The quest list on the left of the quest book: the open chapter's quests grouped under their
 * subject titles. Clicking a row selects that quest. With "hide completed" on, completed quests
 * are left out, except the selected one.
 */
public final class QuestListElement {

    private static final int HEADER_HEIGHT = 16;
    private static final int ROW_HEIGHT = 24;
    private static final int ROW_GAP = 2;
    private static final int ICON_SIZE = 16;

    private final QuestOverviewElementScreen screen;
    private final OptionsScroll scroll = new OptionsScroll();
    private List<Row> rows = List.of();
    /**
     * Set by reveal and used on the next draw, once the view height is known.
     */
    private Quest pendingReveal;

    public QuestListElement(QuestOverviewElementScreen screen) {
        this.screen = screen;
    }

    /**
     * Back to the top, for a new chapter.
     */
    public void reset() {
        this.scroll.reset();
        this.pendingReveal = null;
    }

    /**
     * Rebuilds the rows from the open chapter, the quest states and the hide-completed choice.
     */
    public void refresh() {
        List<Row> built = new ArrayList<>();
        if (this.screen.chapter() == null || this.screen.state() == null) {
            this.rows = built;
            return;
        }

        Quest selected = this.screen.getSelectedQuest();
        for (Subject subject : this.screen.chapter().subjects()) {
            List<Quest> shown = new ArrayList<>();
            for (String id : subject.quests()) {
                this.screen.config().getQuestById(id).ifPresent(quest -> {
                    boolean completed = this.screen.state().getCompleted().contains(quest.getId());
                    if (!completed || !this.screen.hideCompleted() || quest == selected) {
                        shown.add(quest);
                    }
                });
            }

            // A subject whose quests are all hidden gets no header either.
            if (shown.isEmpty()) {
                continue;
            }
            if (!subject.title().isEmpty()) {
                built.add(new Row(subject.title(), null));
            }
            for (Quest quest : shown) {
                built.add(new Row(null, quest));
            }
        }

        this.rows = built;
    }

    /**
     * Scrolls so the quest's row is in view on the next draw.
     */
    public void reveal(Quest quest) {
        this.pendingReveal = quest;
    }

    private int contentHeight() {
        int height = 4;
        for (Row row : this.rows) {
            height += row.height();
        }
        return height;
    }

    public void draw(int x, int y, int width, int height) {
        OptionsCanvas canvas = this.screen.canvas();
        int listWidth = width - OptionsWidgets.SCROLLBAR_WIDTH - 2;
        int contentHeight = this.contentHeight();

        canvas.nineSlice(ScreenTextures.INSET_GREY_BACKGROUND, x, y, listWidth, height);
        this.scroll.update(contentHeight - height, this.screen.input().deltaSeconds());

        if (this.pendingReveal != null) {
            int top = 2;
            for (Row row : this.rows) {
                if (row.quest() == this.pendingReveal) {
                    // Only moves when the row is outside the view, and then only as far as needed.
                    if (top < this.scroll.target()) {
                        this.scroll.setTarget(top - 2);
                    } else if (top + ROW_HEIGHT > this.scroll.target() + height) {
                        this.scroll.setTarget(top + ROW_HEIGHT + 2 - height);
                    }
                    break;
                }
                top += row.height();
            }
            this.pendingReveal = null;
        }

        this.screen.input().hit(canvas, "quest-list", x, y, listWidth, height)
                .scrollsList(direction -> this.scroll.scrollBy(direction * 32));

        canvas.pushClip(x + 1, y + 1, listWidth - 2, height - 2);
        float drawY = y + 2 - Math.round(this.scroll.shown());
        for (Row row : this.rows) {
            // Rows wholly outside the view are skipped, so long chapters stay cheap.
            if (drawY + row.height() >= y && drawY <= y + height) {
                if (row.quest() == null) {
                    this.drawHeader(canvas, row.header(), x + 5, drawY, listWidth - 10);
                } else {
                    this.drawQuest(canvas, row.quest(), x + 3, drawY, listWidth - 6);
                }
            }
            drawY += row.height();
        }
        canvas.popClip();

        this.screen.widgets().scrollbar("quest-list-scroll", x + width - OptionsWidgets.SCROLLBAR_WIDTH, y, height, contentHeight, height, this.scroll);
    }

    private void drawHeader(OptionsCanvas canvas, String title, float x, float y, int width) {
        canvas.text(canvas.fitText(title, width), x, y + 4, this.screen.textColor("questMuted", true), true);
    }

    private void drawQuest(OptionsCanvas canvas, Quest quest, float x, float y, int width) {
        String id = "quest:" + quest.getId();
        boolean selected = quest == this.screen.getSelectedQuest();
        boolean hovered = this.screen.input().isHovered(id);
        boolean completed = this.screen.state().getCompleted().contains(quest.getId());
        boolean ready = this.screen.state().getReadyToComplete().contains(quest.getId()) && !completed;
        boolean locked = this.screen.isLevelLocked(quest);

        canvas.nineSlice(OptionsWidgets.buttonTexture(false, selected, hovered), x, y, width, ROW_HEIGHT);
        if (selected) {
            canvas.fill(x + 2, y + ROW_HEIGHT - 2, width - 4, 1, this.screen.textColor("questHighlight", true));
        }

        // Completed and level-locked quests are drawn faded.
        canvas.pushOpacity(completed || locked ? 0.55F : 1.0F);
        if (quest.getIcon() != null) {
            canvas.sprite(TextureAtlasRegion.of(ModTextureAtlases.QUESTS, quest.getIcon()), x + 4, y + (ROW_HEIGHT - ICON_SIZE) / 2.0F, ICON_SIZE, ICON_SIZE);
        }
        float textX = x + 4 + ICON_SIZE + 4;
        int textWidth = Math.round(x + width - 4 - textX);
        String status = this.screen.status(quest);
        int nameColor = ready ? this.screen.textColor("questHighlight", true) : this.screen.textColor("text", true);
        if (status.isEmpty()) {
            canvas.text(canvas.fitText(quest.getName(), textWidth), textX, y + 8, nameColor, true);
        } else {
            canvas.text(canvas.fitText(quest.getName(), textWidth), textX, y + 3, nameColor, true);
            canvas.text(canvas.fitText(status, textWidth), textX, y + 13, this.screen.textColor("questMuted", true), true);
        }
        canvas.popOpacity();

        // The input cuts the hit to the list's clip, so a row scrolled half out of view can only
        // be clicked where it shows.
        this.screen.input().hit(canvas, id, x, y, width, ROW_HEIGHT)
                .scrollsList(direction -> this.scroll.scrollBy(direction * 32))
                .onClick(() -> {
                    OptionsWidgets.playClick();
                    this.screen.selectQuest(quest);
                })
                .tooltip(() -> status.isEmpty()
                        ? List.of(new TextComponent(quest.getName()))
                        : List.of(new TextComponent(quest.getName()), new TextComponent(status)));
    }

    private record Row(String header, Quest quest) {

        int height() {
            return this.quest == null ? HEADER_HEIGHT : ROW_HEIGHT + ROW_GAP;
        }
    }

}

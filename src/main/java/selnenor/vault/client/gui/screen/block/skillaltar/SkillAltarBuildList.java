package selnenor.vault.client.gui.screen.block.skillaltar;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.screen.canvas.CanvasClickTwice;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsScroll;
import selnenor.vault.client.gui.screen.options.ui.OptionsTextField;
import selnenor.vault.network.message.ServerboundSkillAltarMessage;
import selnenor.vault.skill.builds.SkillBuild;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/**
 * The build list of the Skill Altar. Every row is a drawn slot at the list's width, rows flow top
 * to bottom under a slim scrollbar, and the save row stays pinned under whatever the player has
 * saved. Rows slide in while saving and fade out plus collapse while deleting.
 */
final class SkillAltarBuildList {
    /** The pseudo row key for the player's live build. */
    private static final String CURRENT = "current";
    /** The add row's input id. */
    private static final String ADD_ROW_ID = "row:add";

    /** Icon slot inset inside a row. */
    private static final int ICON_SLOT_OFFSET = 5;
    /** The 16px icon inside the 18px slot. */
    private static final int ICON_OFFSET = ICON_SLOT_OFFSET + 1;
    /** Where the name starts, clear of the icon slot. */
    private static final int NAME_X = 27;
    /** The name's line, and the subtitle under it. */
    private static final int NAME_Y = 5;
    private static final int SUBTITLE_Y = 16;
    /** Room kept right of each row for the slim scrollbar. */
    private static final int SCROLLBAR_SPACE = 9;
    /** The scrollbar's inset from the list's right edge. */
    private static final int TRACK_INSET = 7;

    /** The delete cross sits this far left of the row's right edge. */
    private static final int DELETE_CROSS_OFFSET = 11;
    /** The cross's hit square. */
    private static final int DELETE_HIT_SIZE = 11;
    /** The rename field's height. */
    private static final int RENAME_FIELD_HEIGHT = 11;
    /** The click band that opens rename. */
    private static final int NAME_CLICK_HEIGHT = SUBTITLE_Y - 2;

    /** Cached subtitles before the cache clears. */
    private static final int MAX_CACHED_SUBTITLES = 128;
    /** The smallest gap between the label and the count on the add row. */
    private static final int COUNT_MIN_GAP = 6;

    // ---- Palette ---------------------------------------------------------------------------

    /** The delete cross at rest. */
    private static final int DELETE_RGB = 0x8A5A4A;
    /** The delete cross under its hit box. */
    private static final int DELETE_HOVER_RGB = 0xE04848;
    /** The delete cross on the armed "click again" row. */
    private static final int DELETE_ARMED_RGB = 0xFF5555;
    /** The armed row's "click again" subtitle, the next click deletes it. */
    private static final int DELETE_ARMED_TEXT_RGB = 0x6B0000;
    /** The armed row's "save again" subtitle, the next click replaces the saved build. */
    private static final int SAVE_ARMED_TEXT_RGB = 0x6B2E00;
    /** The full add row's label. */
    private static final int FULL_TEXT_RGB = 0xD8D0BC;
    /** The rename field's 1px frame. */
    private static final int FIELD_BORDER_RGB = 0xA0A0A0;
    /** The rename text's colour. */
    private static final int FIELD_TEXT_RGB = 0xE0E0E0;
    /** The rename caret bar. */
    private static final int CARET_RGB = 0xD0D0D0;
    /** The line under the current row. */
    private static final int SEPARATOR_RGB = 0;

    /** When each build was added, for its grow-in and NEW badge. */
    private final Map<String, Long> addedAtMs = new HashMap<>();
    /** The list's smoothed, clamped scroll position, eased to its target in {@link #draw}. */
    private final OptionsScroll scroll = new OptionsScroll();
    /** The rename box, drawn only while a name is being edited; its text is clipped on commit. */
    private final OptionsTextField renameField = new OptionsTextField("", 20, value -> {});
    /** Each build's subtitle, cleared once the cache grows past {@link #MAX_CACHED_SUBTITLES}. */
    private final Map<SkillBuild, String> subtitles = new HashMap<>();
    /** The build id being renamed, null when nothing is open. */
    private @Nullable String renamingId;

    private final SkillAltarScreen screen;
    /** A deleted row still sliding out of the list. */
    private @Nullable RemovedRow removedRow;
    /** When the field opened, the caret blink counts from here. */
    private long renameStartedMs;

    /** Scrolls the list to its end on the next frame, set when a build is added. */
    private boolean scrollToEndPending;

    SkillAltarBuildList(SkillAltarScreen screen) {
        this.screen = screen;
    }

    /** A build was just saved: it grows in, pops, shows a NEW badge for nine seconds, and the list scrolls to it. */
    void onBuildAdded(String buildId, long now) {
        addedAtMs.put(buildId, now);
        scrollToEndPending = true;
        screen.input().pulse("rowPop:" + buildId);
    }

    /** A saved build's gear or name changed under its id, the row flashes white and pops instead. */
    void onBuildChanged(String buildId) {
        screen.input().pulse("rowFlash:" + buildId);
        screen.input().pulse("rowPop:" + buildId);
    }

    /** A deleted build drops its NEW badge. */
    void onBuildDeleted(String buildId) {
        addedAtMs.remove(buildId);
    }

    void draw(Rectangle list, long now) {
        OptionsCanvas canvas = screen.canvas();
        OptionsInput input = screen.input();
        List<Entry> entries = entries(now);

        canvas.nineSlice(ScreenTextures.INSET_GREY_BACKGROUND,
                list.x, list.y, list.width, list.height);

        // Each slot counts 30px scaled by its growth, so collapsing and growing rows also shrink
        // the scroll range. For example, the current row plus 3 saved builds is 120, plus 23 is
        // 143. In a 100px list that gives a maxScroll of 43.
        float contentHeight = 0;
        boolean growing = false;
        for (Entry entry : entries) {
            float slot = slotHeight(entry, now);
            contentHeight += slot;
            growing |= slot < 30.0F;
        }
        // Room for the 18px add row and its gap.
        contentHeight += 23.0F;
        // This is zero when everything fits, so a short list never scrolls.
        float maxScroll = Math.max(0, contentHeight - list.height);
        // The jump to the end is applied here because maxScroll is only known while drawing.
        // It keeps following the end while any row is still growing or closing.
        if (scrollToEndPending) {
            scrollToEndPending = growing;
            scroll.setTarget(maxScroll);
        }
        scroll.update(maxScroll, input.deltaSeconds(), 18.0F);
        input.hit(canvas, "list", list.x, list.y, list.width, list.height).scrollsList(this::scrollRows);

        canvas.pushClip(list.x + 1, list.y + 1, list.width - 2, list.height - 2);
        float cursor = 0;
        int rowWidth = list.width - SCROLLBAR_SPACE;
        for (int index = 0; index < entries.size(); index++) {
            Entry entry = entries.get(index);
            float rowY = list.y + 1 + cursor - scroll.shown();
            // Shown fractions of a pixel are the jitter. Follow the motion, paint whole pixels.
            rowY = Math.round(rowY);
            cursor += slotHeight(entry, now);
            // A row is only drawn when part of its 28px body overlaps the list. The 2px left of
            // each 30px slot is the gap between rows.
            if (rowY + 28.0F >= list.y && rowY <= list.y + list.height) {
                drawBuildRow(entry, index, list.x + 1, rowY, rowWidth, now);
            }
            // The line lands on the first pixel below the 28px row, inside that gap.
            if (entry.key().equals(CURRENT)) {
                // A faint line under the current row.
                canvas.fill(list.x + 4, rowY + 28 + 1 - 1, list.width - 15, 1, SEPARATOR_RGB, 0.12F);
            }
        }
        float addRowY = list.y + 1 + cursor - scroll.shown();
        // The extra 3px is the gap above the 18px add row. Together with the 2px below it, this
        // makes up the 23 reserved in contentHeight.
        addRowY = Math.round(addRowY) + 3;
        drawAddRow(entries.size(), list.x + 1, addRowY, rowWidth, now);
        canvas.popClip();

        screen.widgets().slimScrollbar(
                "list:bar", list.x + list.width - 7, list.y + 1, list.height - 2, maxScroll, scroll);
    }

    /** Every wheel notch moves the list a couple of rows, smoothed by {@link OptionsScroll}. */
    private void scrollRows(int direction) {
        // Each notch moves 60px, two 30px slots. A direction of -1 scrolls up by 60.
        scroll.scrollBy(direction * 30 * 2);
    }

    /** Current first, then the saved builds, plus a just-deleted row while it animates out. */
    private List<Entry> entries(long now) {
        List<Entry> entries = new ArrayList<>();
        entries.add(new Entry(CURRENT, null, false));
        screen.builds().forEach(build -> entries.add(new Entry(build.id(), build, false)));
        if (removedRow != null) {
            boolean stillListed = screen.savedBuild(removedRow.build().id()).isPresent();
            // A deleted row is drawn for 220ms and then dropped for good, even if the server still
            // lists the build at that point. While it is still listed, the normal entry already
            // shows it, so adding the ghost row too would draw the build twice.
            if (now - removedRow.removedAtMs() >= 220L) {
                removedRow = null;
            } else if (!stillListed) {
                // The saved index is shifted by one because the current row sits at entry 0. The
                // min clamps it once the list has shrunk: deleting index 4 of 5 builds leaves 5
                // entries, and the ghost row goes at position 5, the end.
                entries.add(Math.min(removedRow.index() + 1, entries.size()),
                        new Entry(removedRow.build().id(), removedRow.build(), true));
            }
        }
        return entries;
    }

    private float slotHeight(Entry entry, long now) {
        // Scaling the whole slot, not only the drawn row, is what makes the rows below slide up as
        // a deleted row closes.
        return 30.0F * rowGrowth(entry, now);
    }

    /** 0 to 1: a removed row closes over 220ms, an added row opens over 200ms. */
    private float rowGrowth(Entry entry, long now) {
        if (entry.removing() && removedRow != null) {
            // The share is clamped to 0..1, so a late frame never overshoots. At 110ms after the
            // delete the share is 0.5.
            float share = Mth.m_14036_((now - removedRow.removedAtMs()) / 220.0F, 0, 1);
            return 1 - Easing.EASE_OUT_CUBIC.calc(share);
        }
        // An entry stays in addedAtMs after its grow-in ends. Past 200ms the clamp keeps the
        // growth at 1.
        Long added = addedAtMs.get(entry.key());
        if (added != null) {
            return Easing.EASE_OUT_CUBIC.calc(Mth.m_14036_((now - added) / 200.0F, 0, 1));
        }
        return 1;
    }

    /** A row's fade-in share as the screen opens, each row 30ms behind the one above. */
    private float rowEnter(int index, long now) {
        // Row 3 starts 90ms after the screen opens and is fully in at 300ms. Rows before the open
        // time clamp to 0.
        float share = (now - screen.openedAt() - index * 30L) / 210.0F;
        return Easing.EASE_OUT_CUBIC.calc(Mth.m_14036_(share, 0, 1));
    }

    /** Whether the hovered hit belongs to this row. */
    private boolean pointerOnRow(String key) {
        OptionsInput.Hit hovered = screen.input().hovered();
        // This is a prefix match, so the row's own ":delete" hit counts as being on the row.
        return hovered != null && hovered.id().startsWith("row:" + key);
    }

    private void drawBuildRow(Entry entry, int index, float x, float y, int width, long now) {
        OptionsCanvas canvas = screen.canvas();
        OptionsInput input = screen.input();
        String key = entry.key();
        String id = "row:" + key;
        // The current entry carries no build and falls back to the live one.
        SkillBuild build = entry.build() != null ? entry.build() : screen.currentBuild();
        boolean saved = SkillAltarScreen.isSaved(key);
        // A row fading out is never drawn as selected, even if its key is still the selected one.
        boolean selected = screen.selectedKey().equals(key) && !entry.removing();
        boolean onRow = pointerOnRow(key);
        boolean deleteArmed = screen.clickTwice().isArmed("delete:" + key);
        boolean saveArmed = screen.clickTwice().isArmed("save:" + key);
        // An armed delete goes stale once the pointer leaves the row.
        if (deleteArmed && !onRow) {
            screen.disarm();
            deleteArmed = false;
        }
        // Rows slide in from the left; a removed row slides further left as it fades.
        float enter = rowEnter(index, now) * rowGrowth(entry, now);
        // Growth is folded into the fade, so a deleted row fades as it collapses. A removed row at
        // 0.5 slides 12px left, an entering one 5px.
        float shownX = x + screen.effects().shakeOffset(id, now)
                + Math.round((1 - enter) * (entry.removing() ? -24 : -10));
        float shownY = y + (input.isPressed(id) ? 1 : 0);
        int height = 28;

        // Opacity is pushed and popped around all drawing. The early return for removing rows
        // comes after the pop, so nothing leaks into later rows.
        canvas.pushOpacity(enter);
        canvas.nineSlice(selected ? ScreenTextures.RAISE_ENCHANTING_TABLE_INSET_BUTTON
                : onRow ? ScreenTextures.RAISE_ENCHANTING_TABLE_HOVER_BUTTON
                : ScreenTextures.RAISE_ENCHANTING_TABLE_BUTTON,
                shownX, shownY, width, height);
        // The change flash pulses the whole row to white.
        float flash = input.pulseProgress("rowFlash:" + key, 420L);
        // A negative progress means no flash is running. The white fades from 0.55 alpha to
        // nothing over 420ms.
        if (flash >= 0) {
            canvas.fill(shownX + 1, shownY + 1, width - 2, height - 2, 0xFFFFFF, (1 - flash) * 0.55F);
        }

        canvas.sprite(ScreenTextures.INSET_ITEM_SLOT_BACKGROUND,
                shownX + ICON_SLOT_OFFSET, shownY + ICON_SLOT_OFFSET);
        drawRowIcon(build, key, shownX + ICON_OFFSET, shownY + ICON_OFFSET);
        Long added = addedAtMs.get(key);
        // The badge shows for 9 seconds after saving. It bobs by the rounded sine, so it moves by
        // at most 1px up or down.
        if (added != null && now - added < 9000L) {
            canvas.sprite(ScreenTextures.NEW_BADGE,
                    shownX + 1, shownY + 1 + Math.round(Math.sin(now / 160.0)));
        }

        float nameX = shownX + NAME_X;
        if (key.equals(renamingId)) {
            drawRenameField(nameX - 1, shownY + 4, width - NAME_X - 4, now);
        } else {
            String name = saved ? build.name() : "Your build";
            // Saved rows keep 10px more clear on the right for the delete cross.
            canvas.text(canvas.fitText(name, width - 32 - (saved ? 10 : 0)),
                    nameX, shownY + NAME_Y, 0xFFFFFF, true);
        }
        // An armed row's subtitle says what the next click does.
        String subtitle = deleteArmed ? "Click ❌ again" : saveArmed ? "Save again: replace" : subtitle(build);
        canvas.text(canvas.fitText(subtitle, width - 32), nameX, shownY + SUBTITLE_Y,
                deleteArmed ? DELETE_ARMED_TEXT_RGB : saveArmed ? SAVE_ARMED_TEXT_RGB : 0x3B3326, false);
        if (deleteArmed || saveArmed) {
            screen.clickTwice().drawCorners(canvas, (deleteArmed ? "delete:" : "save:") + key,
                    shownX + 1, shownY + 1, width - 2, height - 2);
        }

        // The cross only shows on saved rows that are hovered or armed, and never on a row fading
        // out.
        if (saved && (onRow || deleteArmed) && !entry.removing()) {
            boolean crossHovered = input.isHovered(id + ":delete");
            canvas.text("❌", shownX + width - DELETE_CROSS_OFFSET, shownY + 4,
                    deleteArmed ? DELETE_ARMED_RGB : crossHovered ? DELETE_HOVER_RGB : DELETE_RGB,
                    deleteArmed || crossHovered);
        }
        canvas.popOpacity();

        // A fading row gets no hit boxes, so it can't be selected, renamed or deleted again.
        if (entry.removing()) {
            return;
        }
        // The name's click band ends above the subtitle, and only a click inside it opens the
        // rename field.
        OptionsCanvas.Rect nameArea = canvas.toScreen(x + NAME_X, y, width - NAME_X, NAME_CLICK_HEIGHT);
        input.hit(canvas, id, x, y, width, height)
                .onClick(() -> clickRow(key, nameArea))
                .scrollsList(this::scrollRows)
                .tooltip(() -> rowTooltip(key, build));
        if (saved) {
            // A click outside the small square falls through to the row.
            input.hit(canvas, id + ":delete",
                    x + width - DELETE_CROSS_OFFSET - 2, y + 2, DELETE_HIT_SIZE, DELETE_HIT_SIZE)
                    .onClick(() -> clickDelete(key))
                    .scrollsList(this::scrollRows)
                    .tooltip(() -> List.of(
                            SkillAltarScreen.colored("Delete " + build.name(), DELETE_ARMED_RGB),
                            SkillAltarScreen.colored(
                                    CanvasClickTwice.hint(screen.clickTwice().isArmed("delete:" + key), "delete it"),
                                    0xAAAAAA)));
        }
    }

    private void drawRowIcon(SkillBuild build, String key, float x, float y) {
        float pop = screen.input().pulseProgress("rowPop:" + key, 300L);
        // The icon swells by up to 40% while it pops.
        float scale = pop >= 0 ? 1 + 0.4F * Easing.BUMP.calc(pop) : 1;
        PoseStack pose = screen.canvas().pose();
        pose.m_85836_();
        // Working about the icon's centre (x+8, y+8), with the art drawn from -8, makes the pop
        // swell in place rather than from the top-left corner. The scale reaches at most 1.4.
        pose.m_85837_(x + 8.0F, y + 8.0F, 0.0);
        pose.m_85841_(scale, scale, 1.0F);
        SkillBuildIconArt.of(SkillAltarClientTrees.displayIcon(build)).draw(
                screen.canvas(), -8.0F, -8.0F, 16.0F);
        pose.m_85849_();
    }

    /** Cost and greed on one line, the two numbers a player asks of a row. */
    private String subtitle(SkillBuild build) {
        // The cache is cleared wholesale once it passes 128 entries, so it holds at most 129. Keys
        // match through SkillBuild equality, so an equal build reuses its line.
        if (subtitles.size() > MAX_CACHED_SUBTITLES) {
            subtitles.clear();
        }
        return subtitles.computeIfAbsent(build, shown ->
                SkillAltarClientTrees.skillPointCost(shown) + " pts  "
                        + SkillAltarClientTrees.greedPointCost(shown) + " greed");
    }

    /** The save row, always last, with the saved count. Full, it says so. */
    private void drawAddRow(int index, float x, float y, int width, long now) {
        OptionsCanvas canvas = screen.canvas();
        OptionsInput input = screen.input();
        boolean full = screen.isFull();
        boolean hovered = input.isHovered(ADD_ROW_ID);
        float enter = rowEnter(index, now);
        float shownX = x + screen.effects().shakeOffset(ADD_ROW_ID, now) + Math.round((1 - enter) * -10);
        float shownY = y + (input.isPressed(ADD_ROW_ID) && !full ? 1 : 0);
        int height = 18;

        canvas.pushOpacity(enter);
        canvas.nineSlice(full ? ScreenTextures.RAISE_ENCHANTING_TABLE_DISABLED_BUTTON
                : hovered ? ScreenTextures.RAISE_ENCHANTING_TABLE_HOVER_BUTTON
                : ScreenTextures.RAISE_ENCHANTING_TABLE_BUTTON,
                shownX, shownY, width, height);
        // For the 18px row this is round(9) - 4 = 5px from the top.
        float textY = shownY + Math.round(height / 2F) - 4;
        String count = screen.builds().size() + "/50";
        if (full) {
            canvas.text("Full: 50 builds", shownX + 6, textY, FULL_TEXT_RGB, false);
        } else {
            canvas.text("+ ", shownX + 6, textY, 0x55FF55, true);
            canvas.text(
                    "Save your build",
                    shownX + 6 + canvas.textWidth("+ "),
                    textY,
                    0xFFFFFF,
                    true);
        }

        int labelWidth = canvas.textWidth(full ? "Full: 50 builds" : "+ Save your build");
        // The count is dropped rather than overlapping the label. For example, at a width of 150,
        // a 90px label and a 25px "12/50" need 6+90+6+25 = 127, which is no more than 144, so it
        // fits.
        boolean countFits = 6 + labelWidth + COUNT_MIN_GAP + canvas.textWidth(count) <= width - 6;
        if (countFits) {
            canvas.textRight(
                    count,
                    shownX + width - 6,
                    textY,
                    full ? 0x7C705A : 0x3B3326,
                    false);
        }
        canvas.popOpacity();
        input.hit(canvas, ADD_ROW_ID, x, y, width, height)
                .onClick(() -> screen.saveNew(ADD_ROW_ID))
                .scrollsList(this::scrollRows)
                .tooltip(() -> full
                        ? List.of(
                        SkillAltarScreen.colored("Save your build", 0xFFFFFF),
                        SkillAltarScreen.colored("50 builds is the most. Delete one first.", 0xFF5555))
                        : List.of(
                        SkillAltarScreen.colored("Save your build", 0xFFFFFF),
                        SkillAltarScreen.colored("Adds what you have now as a new build", 0xAAAAAA),
                        SkillAltarScreen.colored(screen.builds().size() + " of 50 builds saved, saving is free", 0x555555)));
    }

    private List<Component> rowTooltip(String key, SkillBuild build) {
        List<Component> lines = new ArrayList<>();
        if (!SkillAltarScreen.isSaved(key)) {
            lines.add(SkillAltarScreen.colored("Your build", 0xFFFFFF));
            lines.add(SkillAltarScreen.colored("What you have learned right now", 0xAAAAAA));
        } else {
            lines.add(SkillAltarScreen.colored(build.name(), 0xFFFFFF));
        }
        lines.add(SkillAltarScreen.colored(String.valueOf(SkillAltarClientTrees.skillPointCost(build)), 0xFFFFFF)
                .m_7220_(SkillAltarScreen.colored(" skill points", 0xAAAAAA)));
        lines.add(SkillAltarScreen.colored(String.valueOf(SkillAltarClientTrees.greedPointCost(build)), 0xFFFFFF)
                .m_7220_(SkillAltarScreen.colored(" Greed Points", 0xAAAAAA)));
        lines.add(SkillAltarScreen.colored(
                count(build.abilities().size(), "ability", "abilities") + ", "
                        + count(build.talents().size(), "talent", "talents") + ", "
                        + count(build.greedNodeIds().size(), "greed node", "greed nodes"), 0x555555));
        // The hint appears under the same condition clickRow checks before it opens rename.
        if (SkillAltarScreen.isSaved(key) && screen.selectedKey().equals(key)) {
            lines.add(SkillAltarScreen.colored("Click the name to rename it", 0x555555));
        }
        return lines;
    }

    private static String count(int amount, String one, String many) {
        // One gives the singular. Zero and every other amount take the plural, for example "0
        // abilities".
        return amount + " " + (amount == 1 ? one : many);
    }

    /** A click on the selected saved row's name starts renaming; any other click selects the row. */
    private void clickRow(String key, OptionsCanvas.Rect nameArea) {
        OptionsInput input = screen.input();
        if (screen.selectedKey().equals(key)
                && SkillAltarScreen.isSaved(key)
                && nameArea.contains(input.mouseX(), input.mouseY())) {
            startRenaming(key);
            return;
        }
        screen.select(key);
    }

    /** The first press on the cross arms the delete, the second confirms it. */
    private void clickDelete(String key) {
        // The first press only arms the delete; only the confirming press goes on.
        if (!screen.armOrConfirm("delete:" + key)) {
            return;
        }
        List<SkillBuild> builds = screen.builds();
        Optional<SkillBuild> build = screen.savedBuild(key);
        // A build already gone from the saved list does nothing.
        if (build.isEmpty()) {
            return;
        }
        // The index is captured before the server drops the build, because entries() needs it
        // afterwards to put the ghost row back where it was.
        int index = builds.indexOf(build.get());
        removedRow = new RemovedRow(build.get(), index, screen.input().now());
        // A deleted selection moves to a neighbour, or to the current row when none is left.
        if (screen.selectedKey().equals(key)) {
            // The next build is preferred, then the previous one, then the current row. Deleting
            // the only saved build selects the current row.
            String neighbour = index + 1 < builds.size() ? builds.get(index + 1).id()
                    : index > 0 ? builds.get(index - 1).id() : CURRENT;
            screen.select(neighbour);
        }
        // Local state is set before sending, so the fade-out starts this frame instead of waiting
        // for the server's reply.
        screen.send(ServerboundSkillAltarMessage.Action.DELETE, key, "", "row:" + key);
    }

    private void startRenaming(String key) {
        screen.savedBuild(key).ifPresent(build -> {
            renamingId = key;
            renameStartedMs = screen.input().now();
            renameField.setValue(build.name());
            renameField.setFocused(true);
            renameField.selectAll();
        });
    }

    /**
     * Close the rename field. Unless cancelled, a clipped name that is non-empty and differs from
     * the saved one is sent.
     */
    void stopRenaming(boolean keep) {
        if (renamingId == null) {
            return;
        }
        String key = renamingId;
        String name = SkillBuild.clipName(renameField.value());
        // renamingId is cleared before sending, so a second call, such as the click-away check,
        // returns early.
        renamingId = null;
        renameField.setFocused(false);
        // Empty names, unchanged names and builds that vanished are not sent. The comparison uses
        // the clipped name, so trailing text cut by clipName doesn't count as a change.
        if (keep && !name.isEmpty() && screen.savedBuild(key)
                .filter(build -> !build.name().equals(name)).isPresent()) {
            screen.send(ServerboundSkillAltarMessage.Action.RENAME, key, name, "row:" + key);
        }
    }

    /** Commits an open rename when the pointer is anywhere but the rename field. */
    void finishRenamingUnlessOver(@Nullable OptionsInput.Hit hovered) {
        // "rename" is the id drawRenameField registers for the field's own box.
        if (renamingId != null && (hovered == null || !hovered.id().equals("rename"))) {
            stopRenaming(true);
        }
    }

    /** @return whether the field took the event, the screen only sees the keys it does not own. */
    boolean keyPressed(int keyCode) {
        if (renamingId == null) {
            return false;
        }
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            stopRenaming(true);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            // Escape cancels, it does not piggyback the save the way clicking away does.
            stopRenaming(false);
            return true;
        }
        // Any other key goes to the field, and its answer decides whether the screen still sees
        // the key.
        return renameField.keyPressed(keyCode);
    }

    /** {@code false} when nothing is being renamed. */
    boolean charTyped(char typed) {
        if (renamingId == null) {
            return false;
        }
        return renameField.charTyped(typed);
    }

    /**
     * The rename field: a filled box with a thin frame, the name in light text, a selection bar
     * while all is selected, and a caret blinking on a 530ms half period.
     */
    private void drawRenameField(float x, float y, float width, long now) {
        OptionsCanvas canvas = screen.canvas();
        int height = RENAME_FIELD_HEIGHT;
        canvas.fill(x, y, width, height, 0);
        canvas.outline(x, y, width, height, FIELD_BORDER_RGB, 1);
        // The text is fitted to the field, leaving room for the caret.
        String shown = canvas.fitText(renameField.value(), Math.round(width) - 8);
        // The selection bar covers only the fitted text, and nothing is drawn for an empty value.
        if (renameField.isAllSelected() && !shown.isEmpty()) {
            canvas.fill(x + 2, y + 1, canvas.textWidth(shown), height - 2, 0x3B5BA5);
        }
        canvas.text(shown, x + 2, y + 2, FIELD_TEXT_RGB, true);
        // The caret blinks, counted from when the field opened.
        if ((now - renameStartedMs) / 530L % 2 == 0) {
            // The caret shows for the first 530ms, hides for the next 530ms, and so on. It always
            // sits after the shown text.
            canvas.fill(x + 3 + canvas.textWidth(shown), y + 2, 1, height - 3, CARET_RGB);
        }
        // The field's own hit keeps the rename open while the pointer is over it.
        screen.input().hit(canvas, "rename", x, y, width, height);
    }

    /** A row the list still draws while it fades out after a confirmed delete. */
    private record RemovedRow(SkillBuild build, int index, long removedAtMs) {
    }

    /** One slot down the panel, "current" shows the live build, the rest their saved build. */
    private record Entry(String key, @Nullable SkillBuild build, boolean removing) {
    }
}

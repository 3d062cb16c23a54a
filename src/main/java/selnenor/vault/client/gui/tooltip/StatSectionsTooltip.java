/*
 * Builds and renders a multi-column tooltip of stat sections. The static factories split sections
 * or plain rows into columns, and ClientComponent measures each column from the widths of its
 * titles, totals, names, values and cells. Drawing happens in two passes: one emits all text, the
 * other draws header rules and row icons. Both passes walk the columns with the same cursor steps
 * (header height, row height, section gap, then column width plus column gap). Any spacing change
 * must be made in both passes and in the width and height measures, or rules and icons drift away
 * from their text.
 */
package selnenor.vault.client.gui.tooltip;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Matrix4f;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.helper.ScreenDrawHelper;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Tooltip body made of stat sections laid out in columns. Each titled section paints its header
 * text with a rule running from the title toward the column's right edge.
 */
@OnlyIn(Dist.CLIENT)
public class StatSectionsTooltip extends TextComponent implements TooltipComponent {
    /**
     * Outer list is columns drawn left to right; each inner list is the sections stacked top to
     * bottom in that column.
     */
    private final List<List<Section>> columns;

    private StatSectionsTooltip(List<List<Section>> columns) {
        // The inherited text component is always empty; only the column data is used for
        // rendering.
        super("");
        this.columns = columns;
    }

    private static final int HEADER_HEIGHT = 11;
    private static final int ROW_HEIGHT = 10;
    private static final int SECTION_GAP = 3;
    private static final int COLUMN_GAP = 12;
    /**
     * Any column holding at least one titled section is at least this wide, even if all of its
     * text is narrower.
     */
    private static final int TITLED_MIN_WIDTH = 110;
    private static final int ICON_SIZE = 9;
    /**
     * Horizontal room reserved before every row name, whether or not the row has an icon, so names
     * line up across rows.
     */
    private static final int ICON_ROOM = ICON_SIZE + 2;
    private static final int NAME_VALUE_GAP = 8;
    private static final int CELL_GAP = 10;
    private static final int TITLE_RULE_GAP = 4;
    /**
     * Minimum room left beside a title for its rule; see columnWidth.
     */
    private static final int TITLE_RULE_ROOM = 24;
    private static final int WHITE = 0xFFFFFF;
    private static final int GRAY = 0xAAAAAA;

    public record Cell(String text, int color) {
    }

    public record Row(@Nullable TextureAtlasRegion icon, String name, int nameColor, String value,
                      int valueColor, List<Cell> cellsBeforeValue) {
        public Row(@Nullable TextureAtlasRegion icon, String name, int nameColor, String value,
                   int valueColor) {
            // Rows built without cells get an empty list, so cellsBeforeValue is never null for
            // them.
            this(icon, name, nameColor, value, valueColor, List.<Cell>of());
        }

        public static Row of(@Nullable TextureAtlasRegion icon, String name, String value) {
            return new Row(icon, name, GRAY, value, WHITE);
        }

        /** cellsBeforeValue counted from the value; 0 is the cell nearest the value */
        private Cell cellFromValueSide(int indexFromValue) {
            // Reverses the index so that 0 maps to the last list element. With three cells, index
            // 0 gives element 2 and index 3 gives -1, which returns null.
            int index = this.cellsBeforeValue.size() - 1 - indexFromValue;
            return index >= 0 ? this.cellsBeforeValue.get(index) : null;
        }
    }

    public record Section(@Nullable String title, @Nullable String total, List<Row> rows) {
        private boolean titled() {
            return this.title != null;
        }

        private int height() {
            // For example, a titled section with 3 rows is 11 + 3 * 10 = 41 high; an untitled one
            // with 3 rows is 30.
            return (this.titled() ? HEADER_HEIGHT : 0) + this.rows.size() * ROW_HEIGHT;
        }
    }

    /**
     * Greedy split; it never creates more than the requested number of columns, and it never
     * leaves a column empty. A column count of 1 or less keeps everything in one column.
     */
    public static StatSectionsTooltip of(List<Section> sections, int columns) {
        List<List<Section>> split = new ArrayList<>();
        split.add(new ArrayList<>());
        // The target per column is totalHeight / columns, using integer division.
        int totalHeight = sections.stream().mapToInt(Section::height).sum();
        int used = 0;
        for (Section section : sections) {
            List<Section> current = split.get(split.size() - 1);
            // start a new column once half of this section would pass an even share of the total height
            boolean fillsColumn = columns > 1 && split.size() < columns
                    && !current.isEmpty() && used + section.height() / 2 > totalHeight / columns;
            // For example, three sections of height 40 with 2 columns give a share of 60. The
            // second section stays in column one because 40 + 20 is not above 60. The third moves
            // to a new column because 80 + 20 > 60, so the result is columns of 2 and 1 sections.
            if (fillsColumn) {
                current = new ArrayList<>();
                split.add(current);
                used = 0;
            }
            current.add(section);
            used += section.height();
        }
        return new StatSectionsTooltip(split);
    }

    /** Unsectioned row table; rows are column-major - the first rows fill the first column */
    public static StatSectionsTooltip table(List<Row> rows, int columns) {
        // For example, 7 rows and 3 columns give ceil(7/3) = 3 rows per column, so the columns
        // hold 3, 3 and 1 rows. No rows give no columns at all.
        int perColumn = (int) Math.ceil((double) rows.size() / Math.max(1, columns));
        List<List<Section>> split = new ArrayList<>();
        // The step is kept at least 1 so the loop always advances, even when perColumn is 0.
        for (int start = 0; start < rows.size(); start += Math.max(1, perColumn)) {
            split.add(List.of(new Section(null, null,
                    rows.subList(start, Math.min(rows.size(), start + perColumn)))));
        }
        return new StatSectionsTooltip(split);
    }

    @OnlyIn(Dist.CLIENT)
    public static class ClientComponent implements ClientTooltipComponent {
        private final StatSectionsTooltip tooltip;
        /**
         * The rule drawer is shared by every titled section header this component draws.
         */
        private final TooltipSeparatorComponent rule =
                new TooltipSeparatorComponent(new TooltipSeparator());

        public ClientComponent(StatSectionsTooltip tooltip) {
            this.tooltip = tooltip;
        }

        private int columnWidth(Font font, List<Section> column) {
            // For example, title width 40 + room 24 + total width 20 = 84, which still yields 110
            // because of this floor.
            int width = column.stream().anyMatch(Section::titled) ? TITLED_MIN_WIDTH : 0;
            int[] cellWidths = cellWidthsFromValue(font, column);
            int cellsRoom = cellsRoom(font, column, cellWidths);
            for (Section section : column) {
                if (section.titled()) {
                    width = Math.max(width, font.m_92895_(section.title())
                            + TITLE_RULE_ROOM
                            + (section.total() == null ? 0 : font.m_92895_(section.total())));
                }
                for (Row row : section.rows()) {
                    // rows without cells only need room for their own value
                    int valueRoom = row.cellsBeforeValue().isEmpty()
                            ? font.m_92895_(row.value()) : cellsRoom;
                    // Every row also pays ICON_ROOM and NAME_VALUE_GAP. The value is placed at the
                    // right edge, so the name and value cannot overlap within this width.
                    width = Math.max(width, ICON_ROOM + font.m_92895_(row.name()) + NAME_VALUE_GAP + valueRoom);
                }
            }
            return width;
        }

        // Slot widths counted from the value side; a missing slot contributes nothing
        private static int[] cellWidthsFromValue(Font font, List<Section> column) {
            // The slot count is the longest cell list in the whole column, not per section, so
            // cells line up across all sections of a column.
            int cellCount = column.stream().flatMap(section -> section.rows().stream())
                    .mapToInt(row -> row.cellsBeforeValue().size()).max().orElse(0);
            int[] widths = new int[cellCount];
            for (Section section : column) {
                for (Row row : section.rows()) {
                    for (int indexFromValue = 0; indexFromValue < cellCount; indexFromValue++) {
                        Cell cell = row.cellFromValueSide(indexFromValue);
                        if (cell != null) {
                            // Each slot takes the widest text that any row places in it.
                            widths[indexFromValue] = Math.max(widths[indexFromValue], font.m_92895_(cell.text()));
                        }
                    }
                }
            }
            return widths;
        }

        // Widest value among the rows of this column that have cells
        private static int valueSlotWidth(Font font, List<Section> column) {
            return column.stream().flatMap(section -> section.rows().stream())
                    .filter(row -> !row.cellsBeforeValue().isEmpty())
                    .mapToInt(row -> font.m_92895_(row.value())).max().orElse(0);
        }

        // Room for the value slot plus every cell and its gap
        private static int cellsRoom(Font font, List<Section> column, int[] cellWidths) {
            // Only rows that have cells count here, so a long value in a cell-less row does not
            // push the cells left.
            int room = valueSlotWidth(font, column);
            for (int width : cellWidths) {
                room += CELL_GAP + width;
            }
            return room;
        }

        private static int columnHeight(List<Section> column) {
            // The sum is the section heights plus a gap between consecutive sections, minus 2. A
            // single section of height 41 measures 39 here.
            return column.stream().mapToInt(Section::height).sum()
                    + SECTION_GAP * (column.size() - 1) - 2;
        }

        @Override
        public int m_142103_() {
            // The 2 is added back after taking the tallest column; no columns give a height of 2.
            return this.tooltip.columns.stream().mapToInt(ClientComponent::columnHeight).max().orElse(0) + 2;
        }

        @Override
        public int m_142069_(Font font) {
            int width = 0;
            for (List<Section> column : this.tooltip.columns) {
                width += columnWidth(font, column);
            }
            // Gaps go only between columns; one column adds none and an empty tooltip has width 0.
            return width + COLUMN_GAP * Math.max(0, this.tooltip.columns.size() - 1);
        }

        @Override
        public void m_142440_(Font font, int x, int y, Matrix4f matrix, MultiBufferSource.BufferSource buffer) {
            int left = x;
            for (List<Section> column : this.tooltip.columns) {
                // This must match the width used by the image pass so rules and text share the
                // same right edge.
                int width = columnWidth(font, column);
                int cursor = y;
                for (Section section : column) {
                    if (section.titled()) {
                        text(font, section.title(), left, cursor, WHITE, matrix, buffer);
                        if (section.total() != null) {
                            // The total and each row value are right-aligned to the column's right
                            // edge by subtracting their measured width.
                            text(font, section.total(), left + width - font.m_92895_(section.total()),
                                    cursor, WHITE, matrix, buffer);
                        }
                        cursor += HEADER_HEIGHT;
                    }
                    for (Row row : section.rows()) {
                        text(font, row.name(), left + ICON_ROOM, cursor, row.nameColor(), matrix, buffer);
                        text(font, row.value(), left + width - font.m_92895_(row.value()),
                                cursor, row.valueColor(), matrix, buffer);
                        // Cells are placed leftward from the column's right edge, past the value
                        // slot.
                        renderCells(font, row, column, left + width, cursor, matrix, buffer);
                        cursor += ROW_HEIGHT;
                    }
                    // The gap is also added after the last section, which does not matter because
                    // the cursor is reset for each column.
                    cursor += SECTION_GAP;
                }
                left += width + COLUMN_GAP;
            }
        }

        // Cells are right-aligned in slots counted from the value side, so rows with fewer
        // cells still line up beside their value. A row without cells draws none
        private void renderCells(Font font, Row row, List<Section> column, int right, int y, Matrix4f matrix,
                                MultiBufferSource.BufferSource buffer) {
            if (row.cellsBeforeValue().isEmpty()) {
                return;
            }
            int[] cellWidths = cellWidthsFromValue(font, column);
            // For example, right 200 and value slot 20 put slot 0's right edge at 170. With cell
            // widths [15, 30], slot 1 ends at 170 - 10 - 15 = 145.
            int cellRight = right - valueSlotWidth(font, column) - CELL_GAP;
            for (int indexFromValue = 0; indexFromValue < cellWidths.length; indexFromValue++) {
                Cell cell = row.cellFromValueSide(indexFromValue);
                if (cell != null) {
                    text(font, cell.text(), cellRight - font.m_92895_(cell.text()),
                            y, cell.color(), matrix, buffer);
                }
                // The cursor moves past the slot even when this row has no cell there, so shorter
                // rows keep their cells in the slots nearest the value.
                cellRight -= CELL_GAP + cellWidths[indexFromValue];
            }
        }

        private static void text(Font font, String text, int x, int y, int color,
                                 Matrix4f matrix, MultiBufferSource.BufferSource buffer) {
            // Full alpha is ORed in so the callers' RGB constants render opaque.
            font.m_92811_(text, x, y, 0xFF000000 | color, true, matrix, buffer, false, 0, 0xF000F0);
        }

        @Override
        public void m_183452_(Font font, int x, int y, PoseStack poseStack, ItemRenderer itemRenderer, int blitOffset) {
            int left = x;
            for (List<Section> column : this.tooltip.columns) {
                int width = columnWidth(font, column);
                int cursor = y;
                for (Section section : column) {
                    // "Title --------" : a rule toward the right edge, stopping before the total
                    if (section.titled()) {
                        int ruleLeft = left + font.m_92895_(section.title()) + TITLE_RULE_GAP;
                        // The rule stops short of the total by its width plus TITLE_RULE_GAP;
                        // without a total it runs to the column edge.
                        int ruleRight = left + width
                                - (section.total() == null ? 0 : font.m_92895_(section.total()) + TITLE_RULE_GAP);
                        // Very long titles or totals can make this width zero or negative;
                        // drawRule then draws nothing.
                        drawRule(poseStack, ruleLeft, cursor + 1, ruleRight - ruleLeft, blitOffset);
                        cursor += HEADER_HEIGHT;
                    }
                    for (Row row : section.rows()) {
                        if (row.icon() != null) {
                            RenderSystem.m_69478_();
                            // The icon is drawn one pixel above the row's text baseline cursor at
                            // a fixed 9x9 size inside ICON_ROOM.
                            row.icon().blit(poseStack, left, cursor - 1, blitOffset, ICON_SIZE, ICON_SIZE);
                        }
                        cursor += ROW_HEIGHT;
                    }
                    cursor += SECTION_GAP;
                }
                left += width + COLUMN_GAP;
            }
        }

        private void drawRule(PoseStack poseStack, int x, int y, int width, int blitOffset) {
            // This guard handles the case where the title and total leave no room for a rule.
            if (width <= 0) {
                return;
            }
            RenderSystem.m_69472_();
            RenderSystem.m_69478_();
            RenderSystem.m_69453_();
            RenderSystem.m_157427_(GameRenderer::m_172811_);
            // The line is drawn 3 pixels above the given y, which the caller passes as the header
            // cursor plus 1.
            ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_, buffer ->
                    rule.drawLine(buffer, poseStack, x, y - 3, width, WHITE, blitOffset));
            RenderSystem.m_69493_();
        }
    }
}

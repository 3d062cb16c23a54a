/*
 * Draws the Faceted Focus crafts as a scrolling stat list, one group per explicit affix type with
 * a free-slot badge. Each draw sorts the host's rows, rebuilds the tag lookup that picks and
 * tooltips use, and then records the hovered row's cursor Y. A click calls the host's use for a
 * usable row or its refuse otherwise, at a press point taken from that recorded Y.
 */
package selnenor.vault.client.gui.screen.block.artisan;

import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.stats.StatList;
import selnenor.vault.client.gui.screen.stats.StatListGroup;
import selnenor.vault.client.gui.screen.stats.StatListRow;
import selnenor.vault.client.gui.screen.stats.StatListText;
import selnenor.vault.client.gui.screen.stats.StatPick;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.util.TextUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;

/**
 * The left-rail list of Faceted Focus crafts, grouped by affix type. Rows click into the
 * host's use call.
 */
final class ArtisanCraftList {

    private static final int FREE_RGB = 0x55FF55;
    private static final int FULL_RGB = 0xFF5555;
    private static final int COUNT_RGB = 0xFFFFFF;
    private static final int COUNT_ZERO_RGB = 0x555555;
    /**
     * Opacity of rows whose action is not usable.
     */
    private static final float BLOCKED_ALPHA = 0.32F;

    /** One Faceted Focus the list offers: its tag, affix type, name and action state. */
    record CraftRow(String tag, VaultGearModifier.AffixType type, Component name, ArtisanActionState state) {
    }

    /** The page facts the rows read. */
    interface Host {
        List<CraftRow> craftRows();
        int freeSlots(VaultGearModifier.AffixType type);
        boolean hasGear();
        void use(ArtisanActionState state, String hitId, float rowX, float rowMidY, boolean allGates);
        void refuse(ArtisanActionState state, String hitId, float rowX, float rowMidY);
        List<Component> craftTooltip(CraftRow row);
        float tooltipMaxBottomScreenY();
    }

    private final OptionsCanvas canvas;
    private final OptionsInput input;
    private final StatList list;
    /**
     * Rebuilt on every draw, so hovered() and picks see only the rows drawn last.
     */
    private final Map<String, CraftRow> rowsByTag = new HashMap<>();
    /** Cursor Y each row was last hovered at, relative to the canvas. */
    private final Map<String, Float> rowYByTag = new HashMap<>();

    ArtisanCraftList(OptionsCanvas canvas, OptionsInput input) {
        this.canvas = canvas;
        this.input = input;
        this.list = new StatList(canvas, input, "artisanCraft");
    }

    /** The hovered craft row, if any. */
    @Nullable CraftRow hovered() {
        String key = this.list.hoveredKey();
        return key == null ? null : this.rowsByTag.get(key);
    }

    /** A row's stable hit id. */
    static String hitId(String tag) {
        return "artisan:craft:" + tag;
    }

    void draw(Host host) {
        this.rowsByTag.clear();
        List<CraftRow> rows = new ArrayList<>(host.craftRows());
        // Usable rows come first, then rows whose focus the player holds, then rows by name. For
        // example, a usable row sorts above an unusable one even if the player holds more of the
        // unusable row's focus.
        rows.sort(Comparator
                .comparingInt((CraftRow row) -> row.state().usable() ? 0 : 1)
                .thenComparingInt(row -> row.state().count() > 0L ? 0 : 1)
                .thenComparing(row -> row.name().getString()));

        List<StatListGroup> groups = new ArrayList<>();
        // Only explicit affix types get groups, in the order explicits() lists them. Rows of any
        // other type are never drawn or looked up.
        for (VaultGearModifier.AffixType type : VaultGearModifier.AffixType.explicits()) {
            List<StatListRow> statRows = new ArrayList<>();
            for (CraftRow row : rows) {
                if (row.type() != type) {
                    continue;
                }
                this.rowsByTag.put(row.tag(), row);
                statRows.add(this.statRow(row));
            }
            if (statRows.isEmpty()) {
                continue;
            }
            StatListGroup group = StatListGroup.of(ArtisanGearRows.groupKey(type), type.getPlural(), statRows)
                    .keepingZeros();
            // Without gear there are no slots to count, so the badge is left off.
            if (host.hasGear()) {
                int free = host.freeSlots(type);
                group = group.withBadge(List.of(free > 0
                        ? new StatListText(free + " free", FREE_RGB)
                        : new StatListText("full", FULL_RGB)));
            }
            groups.add(group);
        }
        StatPick pick = new StatPick() {
            @Override
            public boolean isCurrent(String key) {
                // No craft is ever shown as the current pick.
                return false;
            }

            @Override
            public void pick(String key) {
                CraftRow row = rowsByTag.get(key);
                if (row == null) {
                    return;
                }
                float y = rowY(key);
                if (row.state().usable()) {
                    // Usable rows press at x 10 with allGates false, while refused rows press at x
                    // 88. Both press 4 units above the recorded row Y.
                    host.use(row.state(), hitId(key), 10.0F, y - 4.0F, false);
                } else {
                    host.refuse(row.state(), hitId(key), 88.0F, y - 4.0F);
                }
            }

            @Override
            public List<Component> tooltip(StatListRow statRow) {
                CraftRow row = rowsByTag.get(statRow.getKey());
                return row == null ? List.of() : host.craftTooltip(row);
            }
        };
        StatList.Content content = StatList.Content.of(groups)
                .pick(pick)
                .tooltipLeftOfCursorAbove(host.tooltipMaxBottomScreenY())
                .emptyMessage(host.hasGear() ? "No Faceted Focus fits this piece" : null);
        this.list.draw(8.0F, 17.0F, 160.0F, 128.0F, content);
        // Runs after drawing so the hover key reflects this frame's layout.
        this.rememberHoverY();
    }

    /** Logs the cursor Y while a row is hovered, for the row's press point. */
    private void rememberHoverY() {
        String key = this.list.hoveredKey();
        if (key != null) {
            // Converts the screen mouse Y to canvas space by subtracting the canvas origin's
            // screen Y.
            this.rowYByTag.put(key, (float) (this.input.mouseY() - this.canvas.toScreen(0.0F, 0.0F, 0.0F, 0.0F).y()));
        }
    }

    /** The row's press point: its last hover Y, else the list's top. */
    private float rowY(String key) {
        // 17 matches the list's top Y passed to draw, so a row that was never hovered presses at
        // the list top.
        return this.rowYByTag.getOrDefault(key, 17.0F);
    }

    private StatListRow statRow(CraftRow row) {
        // "Add " takes the name's style, so the prefix and the name render alike.
        MutableComponent label = new TextComponent("Add ").m_130948_(row.name().m_7383_()).m_7220_(row.name());
        long count = row.state().count();
        return StatListRow.stat(row.tag(), label.getString())
                .label(label)
                .icon(row.state().material())
                .value(TextUtil.fullNumber(count), count > 0L ? COUNT_RGB : COUNT_ZERO_RGB)
                .alpha(row.state().usable() ? 1.0F : BLOCKED_ALPHA);
    }
}

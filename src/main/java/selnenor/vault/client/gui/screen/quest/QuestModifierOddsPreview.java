/*
 * Builds and draws a panel listing every vault modifier in the exotic and plain random modifier
 * pools at the local player's level, each with its icon, name, description and odds in each pool.
 * Callers size the panel with height() and then draw it. Both go through the cached row list,
 * which is rebuilt only when the shown level or the pools config object changes. Each drawn row
 * also registers a hover area whose tooltip repeats the modifier's name and description.
 */
package selnenor.vault.client.gui.screen.quest;

import selnenor.vault.VaultMod;
import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.config.VaultModifierPoolsConfig;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModTextureAtlases;
import selnenor.vault.item.crystal.modifiers.CrystalModifiers;
import selnenor.vault.util.SidedHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
final class QuestModifierOddsPreview {

    static final String PREVIEW_ID = "exotic_modifiers";

    private static final ResourceLocation NO_MODIFIER_ID = VaultMod.id("dummy");

    private static final int PANEL_RGB = 0x17201C;
    private static final float PANEL_ALPHA = 0.92F;
    private static final int LABEL_RGB = 0xDDDDDD;
    private static final int MUTED_RGB = 0x9A9A9A;
    private static final int ACCENT_RGB = 0xFCBA03;

    private static final int PAD = 8;
    private static final int HEADER_HEIGHT = 18;
    private static final int ROW_HEIGHT = 22;
    private static final int ICON_SIZE = 16;
    private static final int ICON_GAP = 5;
    private static final int COLUMN_WIDTH = 44;
    // Room kept free left of the plain column for its percent text.
    private static final int PERCENT_ROOM = 40;

    // Below this percent the odds print with one decimal; at or above it, as whole numbers.
    private static final double ONE_DECIMAL_BELOW_PERCENT = 10.0;

    /**
     * One table line: hitId keys the row's hover area, and the two chances are fractions from the
     * plain and exotic pools that percent() turns into text.
     */
    public record Row(
            String hitId,
            @Nullable TextureAtlasRegion icon,
            String name,
            int nameRgb,
            String description,
            double plainChance,
            double exoticChance
    ) {

    }

    // Cached rows; rebuilt only when the shown level or the pools config changes.
    private List<Row> rows = List.of();
    /**
     * Starts at -1 with a null pools reference, so the first call normally builds the rows.
     */
    private int rowsLevel = -1;
    @Nullable
    private VaultModifierPoolsConfig rowsPools;

    int height() {
        // The header, one fixed-height row per modifier, and a 4px bottom margin; three rows give
        // 18 + 66 + 4 = 88.
        return HEADER_HEIGHT + this.currentRows().size() * ROW_HEIGHT + 4;
    }

    void draw(OptionsCanvas canvas, OptionsInput input, float x, float y, int width, int height) {
        canvas.fill(x, y, width, height, PANEL_RGB, PANEL_ALPHA);

        // The two percent columns are right-aligned 44px apart; with x = 0 and width = 200, exotic
        // ends at 192 and plain at 148.
        float exoticRight = x + width - PAD;
        float plainRight = exoticRight - COLUMN_WIDTH;
        canvas.textRight("Plain", plainRight, y + 6F, MUTED_RGB, true);
        canvas.textRight("4 Exotic", exoticRight, y + 6F, ACCENT_RGB, true);

        float textLeft = x + PAD + ICON_SIZE + ICON_GAP;
        // Name and description get what is left between the icon and the plain column; in that
        // example 148 - 40 - 29 = 79px, never below 0.
        int textWidth = Math.max(0, Math.round(plainRight - PERCENT_ROOM - textLeft));

        float rowTop = y + HEADER_HEIGHT;
        for (Row row : this.currentRows()) {
            if (row.icon() != null) {
                canvas.sprite(row.icon(), x + PAD, rowTop + 2F, ICON_SIZE, ICON_SIZE);
            }

            canvas.text(canvas.fitText(row.name(), textWidth), textLeft, rowTop + 1F, row.nameRgb(), true);
            canvas.text(canvas.fitText(row.description(), textWidth), textLeft, rowTop + 11F, MUTED_RGB, true);

            canvas.textRight(percent(row.plainChance()), plainRight, rowTop + 6F, LABEL_RGB, true);
            canvas.textRight(percent(row.exoticChance()), exoticRight, rowTop + 6F, ACCENT_RGB, true);

            // The hover area spans the full row width, and the tooltip is built lazily from the
            // row only when it is shown.
            input.hit(canvas, row.hitId(), x, rowTop, width, ROW_HEIGHT).tooltip(() -> tooltipOf(row));

            rowTop += ROW_HEIGHT;
        }
    }

    private List<Row> currentRows() {
        int level = shownLevel();
        VaultModifierPoolsConfig pools = ModConfigs.VAULT_MODIFIER_POOLS;

        // The pools config is compared by reference, so swapping in a new config object forces a
        // rebuild even when its contents are equal.
        if (level != this.rowsLevel || pools != this.rowsPools) {
            this.rows = rowsAt(level, pools);
            this.rowsLevel = level;
            this.rowsPools = pools;
        }

        return this.rows;
    }

    private static List<Row> rowsAt(int level, VaultModifierPoolsConfig pools) {
        // Exotic pool modifiers first, then the plain pool's, each listed once.
        Set<ResourceLocation> modifierIds = new LinkedHashSet<>(pools.modifierIdsOf(CrystalModifiers.EXOTIC_RANDOM_MODIFIER_POOL, level));
        modifierIds.addAll(pools.modifierIdsOf(CrystalModifiers.RANDOM_MODIFIER_POOL, level));
        // The placeholder no-modifier entry is dropped so it never gets a row of its own.
        modifierIds.remove(NO_MODIFIER_ID);

        List<Row> rows = new ArrayList<>();
        for (ResourceLocation modifierId : modifierIds) {
            // Ids with no registry entry are skipped without a row.
            VaultModifierRegistry.getOpt(modifierId).ifPresent(modifier -> rows.add(rowOf(modifier, level, pools)));
        }

        // The copy is unmodifiable, so the cached list cannot be changed through what currentRows
        // returns.
        return List.copyOf(rows);
    }

    private static Row rowOf(VaultModifier<?> modifier, int level, VaultModifierPoolsConfig pools) {
        ResourceLocation modifierId = modifier.getId();
        TextureAtlasRegion icon = modifier.getIcon()
                .map(location -> TextureAtlasRegion.of(ModTextureAtlases.MODIFIERS, location))
                .orElse(null);

        // Each modifier id appears once in rowsAt, so the prefixed hit id is unique within the
        // panel.
        return new Row(
                "exotic-odds:" + modifierId,
                icon,
                modifier.getDisplayName(),
                modifier.getDisplayTextColor().m_131265_(),
                modifier.getDisplayDescriptionFormatted(1),
                pools.chanceOf(CrystalModifiers.RANDOM_MODIFIER_POOL, level, modifierId),
                pools.chanceOf(CrystalModifiers.EXOTIC_RANDOM_MODIFIER_POOL, level, modifierId)
        );
    }

    // The local player's vault level (0 without a player), floored at the altar's exotic choice minimum level.
    private static int shownLevel() {
        int playerLevel = Minecraft.m_91087_().f_91074_ == null
                ? 0
                : SidedHelper.getVaultLevel(Minecraft.m_91087_().f_91074_);

        return Math.max(playerLevel, ModConfigs.VAULT_ALTAR.EXOTIC_CHOICE_MIN_LEVEL);
    }

    private static String percent(double chance) {
        // Zero or negative chances print as a dash instead of "0%".
        if (chance <= 0.0) {
            return "-";
        }

        double shown = chance * 100.0;
        // With chance 0.034 the shown value is 3.4, printed "3.4%". With 0.256 it is 25.6, which
        // rounds to "26%". Locale.ROOT keeps the decimal point independent of the user's locale.
        return shown < ONE_DECIMAL_BELOW_PERCENT
                ? String.format(Locale.ROOT, "%.1f%%", shown)
                : Math.round(shown) + "%";
    }

    private static List<Component> tooltipOf(Row row) {
        // The name keeps its own colour and the description uses the label colour, unlike the
        // muted grey it has in the panel.
        return List.of(
                new TextComponent(row.name()).m_6270_(Style.f_131099_.m_178520_(row.nameRgb())),
                new TextComponent(row.description()).m_6270_(Style.f_131099_.m_178520_(LABEL_RGB))
        );
    }

}

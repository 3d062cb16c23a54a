/*
 * Draws the trinket recipes as a scrolling grid of 20-pixel buttons laid on a 21-pixel stride,
 * clipped to an inset area so only rows in view are drawn. Each button's look comes from
 * ForgeStock: locked recipes show as silhouettes, and unlocked ones are enabled only while the
 * stock covers at least one craft. Clicks, refused clicks, hovers and tooltips are passed to the
 * Host, and both kinds of click mark the trinket as seen. New badges are gathered while the
 * buttons draw and painted after them inside the same clip.
 */
package selnenor.vault.client.gui.screen.block.forge;

import selnenor.vault.client.data.ClientSeenData;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.screen.canvas.CanvasNewBadge;
import selnenor.vault.client.gui.screen.options.ui.IconLook;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsScroll;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.gear.crafting.recipe.TrinketForgeRecipe;
import selnenor.vault.gear.crafting.recipe.VaultForgeRecipe;
import selnenor.vault.world.data.SeenData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;

/**
 * The trinket picker: a grid of recipe buttons, seven across, behind a scrollbar the mouse
 * wheel steers over the grid area.
 */
final class ForgeTrinketGrid {
    /**
     * Callbacks that hand the grid's events back to the screen; the x and y given are points just
     * inside or above the clicked slot.
     */
    interface Host {
        void craft(VaultForgeRecipe recipe, String id, float x, float y);

        void refuse(VaultForgeRecipe recipe, String id, float x, float y);

        OptionsInput.Hit tooltip(OptionsInput.Hit hit, VaultForgeRecipe recipe, boolean unlocked, long craftable);

        void hovered(VaultForgeRecipe recipe);
    }

    /**
     * Every button's hit id is this prefix followed by the recipe's id.
     */
    static final String HIT_PREFIX = "forge:trinket:";

    private static final String AREA_ID = "forge:trinkets";
    private static final String SCROLLBAR_ID = "forge:trinkets:scrollbar";
    // How far the new badge is raised above the top of its slot.
    private static final int NEW_BADGE_RAISE = 2;

    private final OptionsCanvas canvas;
    private final OptionsInput input;
    private final OptionsWidgets widgets;
    private final OptionsScroll scroll = new OptionsScroll();
    private final Map<VaultForgeRecipe, ItemStack> icons = new HashMap<>();
    /** The discovery key for a recipe, when it has one, cached per recipe. */
    private final Map<VaultForgeRecipe, Optional<String>> seenKeys = new HashMap<>();
    /**
     * Badge positions for the current draw, cleared at its start, so all badges are painted after
     * every button and sit on top of them.
     */
    private final List<float[]> newBadgeSpots = new ArrayList<>();

    ForgeTrinketGrid(OptionsCanvas canvas, OptionsInput input, OptionsWidgets widgets) {
        this.canvas = canvas;
        this.input = input;
        this.widgets = widgets;
    }

    void draw(Host host, ForgeStock stock, List<VaultForgeRecipe> recipes) {
        // 7 slots across, leaving room for a scrollbar.
        int perRow = 7;
        float stride = 21;
        float x0 = 10;
        float yTop = 68;
        float yMin = 66;
        float areaHeight = 78;
        float yMax = yMin + areaHeight;
        float barX = 160;
        float bodyWidth = 160;

        // Rows round up: 15 recipes give 3 rows, 67 pixels of content and no scroll, while 30
        // recipes give 5 rows, 109 pixels and a maxScroll of 109 - 78 = 31.
        int rows = (recipes.size() + perRow - 1) / perRow;
        float contentHeight = rows * stride + 4;
        float maxScroll = Math.max(0, contentHeight - areaHeight);
        scroll.update(maxScroll, input.deltaSeconds());

        canvas.nineSlice(ScreenTextures.INSET_BLACK_BACKGROUND, 8, yMin, bodyWidth, areaHeight);
        // One wheel step moves the list by exactly one row of 21 pixels.
        input.hit(canvas, AREA_ID, 8, yMin, bodyWidth, areaHeight)
                .scrollsList(direction -> scroll.scrollBy(direction * (int) stride));

        // The clip sits 1 pixel inside the inset so scrolled buttons never cover its border.
        canvas.pushClip(9, yMin + 1, bodyWidth - 2, areaHeight - 2);
        float top = yTop - Math.round(scroll.shown());
        newBadgeSpots.clear();
        for (int i = 0; i < recipes.size(); i++) {
            VaultForgeRecipe recipe = recipes.get(i);
            float x = x0 + (i % perRow) * stride;
            float y = top + (i / perRow) * stride;
            // Rows wholly above or below the area are skipped; partly visible ones still draw and
            // are cut by the clip.
            if (y + 20 < yMin || y > yMax)
                continue;
            drawButton(host, stock, recipe, x, y);
            if (isNew(stock, recipe)) {
                // Centred on the slot, shifted left by the badge's notch offset.
                newBadgeSpots.add(new float[]{x + 10.0F - 11.5F, y - NEW_BADGE_RAISE});
            }
        }
        long now = input.now();
        for (float[] spot : newBadgeSpots)
            CanvasNewBadge.draw(canvas, spot[0], spot[1], now);
        canvas.popClip();

        // The scrollbar is drawn after the clip is popped and shares the scroll state the wheel
        // moves.
        widgets.slimScrollbar(SCROLLBAR_ID, barX, yMin + 1, areaHeight - 2, maxScroll, scroll);
    }

    private void drawButton(Host host, ForgeStock stock, VaultForgeRecipe recipe, float baseX, float y) {
        String id = HIT_PREFIX + recipe.getId();
        boolean unlocked = stock.isUnlocked(recipe);
        // Craftability only matters once the trinket is unlocked; until then the button is a
        // silhouette.
        long craftable = unlocked ? stock.craftable(recipe) : 0L;
        // A locked recipe always counts 0 here, so it is both disabled and silhouetted.
        boolean available = craftable > 0;
        // The display stack is cached once per recipe.
        ItemStack icon = icons.computeIfAbsent(recipe, value -> value.getDisplayOutput(0));
        OptionsInput.Hit hit = widgets.button(id, "", baseX, y, 20, 20)
                .disabled(!available)
                .icon(icon, unlocked ? IconLook.availableIf(available) : IconLook.SILHOUETTE)
                .onClick(() -> {
                    markSeen(recipe);
                    // Craft feedback is anchored 2 pixels inside the slot's top-left corner, while
                    // a refusal is placed at the slot's centre, 4 pixels above it.
                    host.craft(recipe, id, baseX + 2, y + 2);
                })
                .onDisabledClick(() -> {
                    // A refused click still marks the recipe as seen.
                    markSeen(recipe);
                    host.refuse(recipe, id, baseX + 10, y - 4);
                })
                .draw();
        // Only the button under the mouse reports a hover.
        if (input.isHovered(id))
            host.hovered(recipe);
        host.tooltip(hit, recipe, unlocked, craftable);
    }

    /**
     * True as soon as one recipe is unlocked and its discovery key is still unseen.
     */
    boolean anyNew(ForgeStock stock, List<VaultForgeRecipe> recipes) {
        for (VaultForgeRecipe recipe : recipes) {
            if (isNew(stock, recipe))
                return true;
        }
        return false;
    }

    /** A recipe is new once it is unlocked and its discovery key has not been seen. */
    private boolean isNew(ForgeStock stock, VaultForgeRecipe recipe) {
        if (!stock.isUnlocked(recipe))
            return false;
        // Recipes without a discovery key are never new.
        return seenKeyOf(recipe).map(ClientSeenData::isNew).orElse(false);
    }

    private void markSeen(VaultForgeRecipe recipe) {
        // For a recipe without a key, marking does nothing.
        seenKeyOf(recipe).ifPresent(ClientSeenData::markSeen);
    }

    private Optional<String> seenKeyOf(VaultForgeRecipe recipe) {
        // The key is worked out once per recipe, including the empty result for recipes that are
        // not trinkets.
        return seenKeys.computeIfAbsent(recipe, ForgeTrinketGrid::seenKeyFor);
    }

    private static Optional<String> seenKeyFor(VaultForgeRecipe recipe) {
        // Only trinket recipes get a key, built from the trinket's id.
        return recipe instanceof TrinketForgeRecipe trinket
                ? Optional.of(SeenData.trinketKey(trinket.getTrinketId()))
                : Optional.empty();
    }
}

/*
 * Lets the player pick a tool mold and a material at the tool station, then craft the result. Each
 * draw reloads the tool recipes from the client forge recipe data, derives the material and mold
 * lists from them, and resolves the current material against the player's vault level. It then
 * draws the mold buttons, the result slot, the material line and the chip strip. Clicking a mold
 * or an unlocked chip updates selectedMold or chosenMaterial, and sendSelection applies the
 * matching recipe to the local station container before sending it to the server. Clicking the
 * result crafts through the screen, and every refusal shakes the element and pops a reason above
 * it.
 */
package selnenor.vault.client.gui.screen.block.toolstation;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.client.data.ClientForgeRecipesData;
import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.client.gui.screen.canvas.CanvasBigSlot;
import selnenor.vault.client.gui.screen.canvas.CanvasButtonCount;
import selnenor.vault.client.gui.screen.canvas.CanvasCapacityBar;
import selnenor.vault.client.gui.screen.canvas.CanvasMaterialsDock;
import selnenor.vault.client.gui.screen.options.ui.IconLook;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.config.recipe.ForgeRecipeType;
import selnenor.vault.gear.crafting.recipe.ToolForgeRecipe;
import selnenor.vault.gear.crafting.recipe.VaultForgeRecipe;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.tool.ToolItem;
import selnenor.vault.item.tool.ToolMaterial;
import selnenor.vault.item.tool.ToolType;
import selnenor.vault.network.message.ServerboundToolStationActionMessage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Holds no container state of its own: crafting and affordability go through screen.station(), and
 * the only selection kept here is selectedMold plus chosenMaterial.
 */
final class ToolStationMakeToolTab {
    /**
     * Side length of each square mold button; the row y is FIRST_ROW_Y + row * ROW_PITCH, so row 2
     * sits at 19 + 58 = 77.
     */
    private static final int BUTTON = 20;
    private static final int FIRST_ROW_Y = 19;
    private static final int ROW_PITCH = 29;
    /**
     * The affordable count is drawn this many pixels below the button's bottom edge, at y + 20 +
     * 1.
     */
    private static final int COUNT_GAP = 1;

    /**
     * Used only to centre refusal and craft pops over the slot: 74 + 36 / 2 = 92.
     */
    private static final int RESULT_SIZE = 36;
    private static final int RESULT_X = 74;
    private static final int RESULT_Y = 21;

    /**
     * The name and capacity line sits ten pixels above the chip bar at y 121.
     */
    private static final int MATERIAL_LINE_Y = 111;
    private static final int CHIP_BAR_X = 8;
    /**
     * The chip track spans x 8 to 176; the chips are laid out one pixel inside it.
     */
    private static final int CHIP_BAR_Y = 121;
    private static final int CHIP_BAR_WIDTH = 168;
    private static final int CHIP_BAR_HEIGHT = 14;
    private static final int CHIP_GAP = 1;
    /**
     * Veil alphas for unchosen chips; a hovered chip that is not locked gets the lighter veil so
     * it reads as clickable.
     */
    private static final float CHIP_VEIL_ALPHA = 0.45F;
    private static final float CHIP_HOVER_VEIL_ALPHA = 0.15F;
    private static final int CHIP_OUTLINE_RGB = 0xFFFFFF;

    /** Colour of the veil laid over every chip that is not the chosen one. */
    private static final int VEIL_RGB = 0x000000;

    private static final int CAPACITY_ON_PANEL_RGB = 0xB5651D;

    /**
     * Scale and rise of the "+1" pop shown after a shift-craft.
     */
    private static final float CRAFTED_POP_SCALE = 1.8F;
    private static final int CRAFTED_POP_RISE = 14;
    private static final long CRAFTED_POP_EXTRA_MS = 280L;

    /**
     * Hit ids: a mold button is MOLD_PREFIX plus the tool id and a chip is CHIP_PREFIX plus the
     * material id, which is how hoveredMold and hoveredChipMaterial map a hover id back to an enum
     * value.
     */
    private static final String RESULT_ID = "makeresult";
    private static final String MOLD_PREFIX = "mold:";
    private static final String CHIP_PREFIX = "chip:";
    /**
     * A chip texture path is this prefix plus the material id plus ".png".
     */
    private static final String DRAWN_CHIP_PREFIX = "textures/gui/screen/tool_station/chip_";

    /**
     * Base key for the two springs, suffixed ":x" and ":width", that move the chosen-chip outline.
     */
    private static final String CHIP_OUTLINE_KEY = "make:chipoutline";

    /**
     * x is the button's left edge in pixels; row is multiplied by ROW_PITCH to get y.
     */
    private record MoldSpot(int x, int row) {
    }

    /**
     * Button positions: two columns of two molds, with the hammer centred on the
     * row below them.
     */
    private static final Map<ToolType, MoldSpot> MOLD_SPOTS = new EnumMap<>(Map.of(
            ToolType.PICK, new MoldSpot(16 + 18, 0),
            ToolType.SHOVEL, new MoldSpot(16 + 18, 1),
            ToolType.AXE, new MoldSpot(112 + 18, 0),
            ToolType.SICKLE, new MoldSpot(112 + 18, 1),
            ToolType.HAMMER, new MoldSpot(64 + 18, 2)));

    /**
     * Vertical strip of five 16-pixel frames, 80 pixels tall; frame n starts at v = n * 16.
     */
    private static final ResourceLocation OUTLINE_STRIP = VaultMod.id("textures/gui/slot/tool_no_item.png");
    private static final int OUTLINE_FRAME = 16;
    private static final int OUTLINE_STRIP_HEIGHT = 5 * OUTLINE_FRAME;

    /** Frame index of each tool's silhouette within the outline strip. */
    private static final Map<ToolType, Integer> OUTLINE_FRAMES = new EnumMap<>(Map.of(
            ToolType.PICK, 0,
            ToolType.AXE, 1,
            ToolType.SHOVEL, 2,
            ToolType.SICKLE, 3,
            ToolType.HAMMER, 4));

    /**
     * Appended as the last line of a mold's recipe tooltip.
     */
    private static final Map<ToolType, String> SHAPE_HINTS = new EnumMap<>(Map.of(
            ToolType.PICK, "Stone and ores",
            ToolType.AXE, "Wood",
            ToolType.SHOVEL, "Dirt, sand, gravel",
            ToolType.HAMMER, "Mines an area",
            ToolType.SICKLE, "Leaves, crops, cobwebs"));

    private final ToolStationScreen screen;
    private final OptionsWidgets widgets;
    /** Icons cached by mold and material so they are not rebuilt on each frame. */
    private final Map<String, ItemStack> toolIcons = new HashMap<>();
    /**
     * Caches the lookup result, including an empty Optional, so a missing chip texture is looked
     * up only once per material.
     */
    private final Map<ToolMaterial, Optional<ResourceLocation>> drawnChips = new EnumMap<>(ToolMaterial.class);

    /**
     * The material the player picked. Null until a chip is first chosen, and
     * replaced when it is above the player's level.
     */
    @Nullable
    private ToolMaterial chosenMaterial;

    /** Null until the player picks a mold. */
    @Nullable
    private ToolType selectedMold;

    /** Reloaded on every draw. */
    private List<ToolForgeRecipe> recipes = List.of();

    /**
     * The widgets share the screen's canvas and input, so their hit ids and hover state are the
     * ones hoveredNeeds reads.
     */
    ToolStationMakeToolTab(ToolStationScreen screen) {
        this.screen = screen;
        this.widgets = new OptionsWidgets(screen.canvas(), screen.input());
    }

    /**
     * Concatenates the inputs of every tool recipe, keeping duplicates; it goes through recipes(),
     * so it loads the recipes when the list is still empty.
     */
    List<ItemStack> everyRecipeInput() {
        var inputs = new ArrayList<ItemStack>();
        for (ToolForgeRecipe recipe : recipes()) {
            inputs.addAll(recipe.getInputs());
        }
        return inputs;
    }

    /**
     * What the mouse is pointing at right now, which is not always the mold the
     * player last clicked: hovering a <em>different</em> mold should quote that
     * mold and not the committed one. Hovering the result, or a material chip,
     * quotes the selected mold.
     */
    CanvasMaterialsDock.Needs hoveredNeeds() {
        var hovered = screen.input().hoverId();
        // With nothing hovered the dock shows no needs.
        if (hovered == null) {
            return CanvasMaterialsDock.Needs.NONE;
        }

        ToolType mold = selectedMold;
        var material = material();
        if (hovered.startsWith(MOLD_PREFIX)) {
            mold = hoveredMold();
        } else if (hovered.startsWith(CHIP_PREFIX)) {
            var hoveredMaterial = hoveredChipMaterial();
            // A chip id that matches no offered material falls back to the current material.
            material = hoveredMaterial != null ? hoveredMaterial : material;
        } else if (!hovered.equals(RESULT_ID)) {
            // Any hover id other than a mold, a chip or the result shows no needs.
            return CanvasMaterialsDock.Needs.NONE;
        }

        // With no mold selected, hovering the result or a chip gives a null mold and so NONE; a
        // mold hover id that matches no offered mold does too.
        var recipe = mold == null ? null : recipeFor(mold, material);
        if (recipe == null) {
            return CanvasMaterialsDock.Needs.NONE;
        }
        return CanvasMaterialsDock.Needs.of(toolIcon(mold, material).m_41786_().getString(), recipe.getInputs());
    }

    /**
     * The best tool this player could make, so the tab advertises something they
     * can actually produce instead of a material they have not unlocked yet.
     */
    ItemStack tabIcon() {
        // The icon is always a pick, made in the best material the player's level allows.
        return toolIcon(ToolType.PICK, bestMaterialFor(playerLevel()));
    }

    private static int playerLevel() {
        return VaultBarOverlay.vaultLevel;
    }

    /**
     * Loads only while the list is empty, so when the client has no tool recipes every call loads
     * again.
     */
    private List<ToolForgeRecipe> recipes() {
        if (recipes.isEmpty()) {
            recipes = loadRecipes();
        }
        return recipes;
    }

    private static List<ToolForgeRecipe> loadRecipes() {
        var recipes = new ArrayList<ToolForgeRecipe>();
        for (VaultForgeRecipe recipe : ClientForgeRecipesData.getRecipes(List.of(ForgeRecipeType.TOOL))) {
            // Only ToolForgeRecipe instances are kept; any other recipe returned for the TOOL type
            // is skipped.
            if (recipe instanceof ToolForgeRecipe toolRecipe) {
                recipes.add(toolRecipe);
            }
        }
        return recipes;
    }

    /**
     * Every material the plans actually offer, lowest tier first. Deriving this
     * from the plans keeps the chip row honest to what can really be made.
     */
    private List<ToolMaterial> materials() {
        // Sorts by level and breaks ties by enum ordinal, so two materials with the same level
        // keep a stable order.
        return recipes().stream()
                .map(ToolForgeRecipe::getToolMaterial)
                .distinct()
                .sorted(Comparator.comparingInt(ToolMaterial::getLevel).thenComparingInt(Enum::ordinal))
                .toList();
    }

    /** Every mold the plans actually cover, in enum order. */
    private List<ToolType> molds() {
        return recipes().stream().map(ToolForgeRecipe::getToolType).distinct().sorted().toList();
    }

    @Nullable
    private ToolForgeRecipe recipeFor(ToolType mold, ToolMaterial material) {
        // Returns the first recipe matching both mold and material, or null when that pair has no
        // recipe.
        return recipes().stream()
                .filter(recipe -> recipe.getToolType() == mold && recipe.getToolMaterial() == material)
                .findFirst()
                .orElse(null);
    }

    /** The top tool this player has actually reached, not merely the top one that exists. */
    private ToolMaterial bestMaterialFor(int level) {
        var materials = materials();
        // With no recipes at all the fallback is CHROMATIC_IRON_INGOT; otherwise the search starts
        // from the lowest tier, which is returned even when the player is below its level.
        var best = materials.isEmpty() ? ToolMaterial.CHROMATIC_IRON_INGOT : materials.get(0);
        // The list rises by level, so the last material at or below the level wins: with levels 0,
        // 20 and 50 and a player at level 30, the level-20 material is picked.
        for (var material : materials) {
            if (material.getLevel() <= level) {
                best = material;
            }
        }
        return best;
    }

    /**
     * The material the choice strip and tool grid are showing. It tracks the
     * player's level (not a stored flag), so levelling up can never leave the tab
     * quoting a tier it did not let them reach.
     */
    private ToolMaterial material() {
        int level = playerLevel();
        // Reselects when nothing is chosen, when the choice is above the player's level, or when
        // the recipes no longer offer it, and it writes the result back into chosenMaterial.
        if (chosenMaterial == null
                || chosenMaterial.getLevel() > level
                || !materials().contains(chosenMaterial)) {
            chosenMaterial = bestMaterialFor(level);
        }
        return chosenMaterial;
    }

    private ItemStack toolIcon(ToolType mold, ToolMaterial material) {
        // Keyed as "moldId:materialId", so each pair's tool stack is built once by ToolItem.create
        // and then reused.
        return toolIcons.computeIfAbsent(mold.getId() + ":" + material.getId(), key -> ToolItem.create(material, mold));
    }

    @Nullable
    private ToolType hoveredMold() {
        var hovered = screen.input().hoverId();
        if (hovered == null || !hovered.startsWith(MOLD_PREFIX)) {
            return null;
        }
        // Only molds that have recipes can match, so a hover id for any other mold gives null.
        return molds().stream().filter(mold -> hovered.equals(MOLD_PREFIX + mold.getId())).findFirst().orElse(null);
    }

    @Nullable
    private ToolMaterial hoveredChipMaterial() {
        var hovered = screen.input().hoverId();
        if (hovered == null || !hovered.startsWith(CHIP_PREFIX)) {
            return null;
        }
        return materials().stream().filter(material -> hovered.equals(CHIP_PREFIX + material.getId())).findFirst().orElse(null);
    }

    void draw(long now) {
        // Reloads on every frame, so a change in the client recipe data shows up on the next draw.
        recipes = loadRecipes();
        var material = material();

        for (var mold : molds()) {
            var spot = MOLD_SPOTS.get(mold);
            // Molds with no entry in MOLD_SPOTS are not drawn.
            if (spot != null) {
                drawMoldButton(mold, spot, material, now);
            }
        }

        drawResult(material, now);
        drawMaterialLine(material);
        drawChips(materials(), material, now);
    }

    private void drawMoldButton(ToolType mold, MoldSpot spot, ToolMaterial material, long now) {
        var canvas = screen.canvas();
        String id = MOLD_PREFIX + mold.getId();
        // Only x is shaken; y follows the button's row.
        float x = spot.x() + screen.effects().shakeOffset(id, now);
        float y = FIRST_ROW_Y + spot.row() * ROW_PITCH;
        var recipe = recipeFor(mold, material);
        // Clamped at zero; a mold with no recipe for this material counts as zero and its button
        // is disabled.
        long affordable = recipe == null ? 0 : Math.max(0, screen.station().affordableTimes(recipe.getInputs()));
        boolean selected = mold == selectedMold;

        widgets.button(id, "", x, y, BUTTON, BUTTON)
                .disabled(recipe == null)
                .selected(selected)
                .icon(toolIcon(mold, material), IconLook.availableIf(affordable > 0))
                .onClick(() -> select(mold))
                .tooltip(() -> moldTooltip(mold, material, selected))
                .draw();

        // The count is centred under the button's unshaken x, at spot.x + 10 and y + 21, and it
        // springs on its own pulse key.
        CanvasButtonCount.draw(canvas, screen.input(), countPulseKey(mold), affordable,
                spot.x() + BUTTON / 2.0F, y + BUTTON + COUNT_GAP);
    }

    /** Each tool carries its own spring so crafting one does not kick every slot on the grid. */
    private static String countPulseKey(ToolType mold) {
        // For example "mold:" + id + ":count"; take pulses only the key of the mold that was
        // crafted.
        return MOLD_PREFIX + mold.getId() + ":count";
    }

    private List<Component> moldTooltip(ToolType mold, ToolMaterial material, boolean selected) {
        var lines = new ArrayList<>(recipeLines(mold, material));
        if (!selected) {
            lines.add(ToolStationScreen.colored("Click to pick", 0xAAAAAA));
        }
        return lines;
    }

    private void select(ToolType mold) {
        // Reselecting the current mold does nothing, so no extra packet is sent.
        if (mold == selectedMold) {
            return;
        }
        selectedMold = mold;
        sendSelection();
    }

    private void sendSelection() {
        if (selectedMold == null) {
            return;
        }
        // The recipe is null when the current material has no recipe for this mold; the local
        // container still receives it, but no packet is sent.
        var recipe = recipeFor(selectedMold, material());
        var station = screen.station();
        // Mirror into the local container first so the result reacts now, not a packet away.
        station.selectTool(station.getPlayer(), recipe);
        if (recipe != null) {
            ModNetwork.sendToServer(ServerboundToolStationActionMessage.selectTool(recipe.getId()));
        }
        // The slot pops after every selection change, even one that sends no packet.
        CanvasBigSlot.pop(screen.input(), RESULT_ID);
    }

    private void drawResult(ToolMaterial material, long now) {
        var station = screen.station();
        var mold = selectedMold;
        float shake = screen.effects().shakeOffset(RESULT_ID, now);
        var ready = station.getToolResultSlot().m_7993_();
        boolean affordable = mold != null && station.canAffordSelectedTool(station.getPlayer());
        // Shows an empty stack unless a mold is selected and the player can afford it, so the slot
        // never shows a tool that cannot be taken.
        var shown = affordable ? ready : ItemStack.f_41583_;

        var outline = mold == null ? null : outlineOf(mold);
        // The outline is passed only when a mold is selected.
        var hit = CanvasBigSlot.draw(screen.canvas(), screen.input(), RESULT_ID,
                RESULT_X, RESULT_Y, shake, shown, mold != null, outline);
        // The boolean from Screen.m_96638_() becomes take's shift flag.
        hit.onClick(() -> take(Screen.m_96638_()))
                .tooltip(() -> resultTooltip(material));
    }

    /** Draws the tool's silhouette frame from the outline strip, scaled to the slot. */
    private static CanvasBigSlot.EmptyIcon outlineOf(ToolType mold) {
        // A mold with no frame falls back to frame 0.
        int frame = OUTLINE_FRAMES.getOrDefault(mold, 0);
        return (canvas, x, y, size, now) -> {
            PoseStack pose = canvas.pose();
            // Push, translate to the slot corner, and scale by size / 16 (a 36-pixel slot gives
            // 2.25); then one 16x16 region at v = frame * 16 is drawn from the 16x80 strip, and
            // the pop restores the pose.
            pose.m_85836_();
            pose.m_85837_(x, y, 0);
            pose.m_85841_(size / (float) OUTLINE_FRAME, size / (float) OUTLINE_FRAME, 1);
            canvas.textureRegion(OUTLINE_STRIP, 0, 0, 0, frame * OUTLINE_FRAME,
                    OUTLINE_FRAME, OUTLINE_FRAME, OUTLINE_FRAME, OUTLINE_STRIP_HEIGHT);
            pose.m_85849_();
        };
    }

    private List<Component> resultTooltip(ToolMaterial material) {
        var mold = selectedMold;
        if (mold == null) {
            // Before any mold is picked the result only prompts for a choice.
            return List.of(new TextComponent("Pick a tool to make"));
        }
        var lines = new ArrayList<Component>(recipeLines(mold, material));
        var station = screen.station();
        if (station.canAffordSelectedTool(station.getPlayer())) {
            lines.add(ToolStationScreen.colored("Click to craft it, Shift-click to craft it into your inventory",
                    0xAAAAAA));
        } else {
            lines.add(ToolStationScreen.colored("Not enough materials", 0xFF5555));
        }
        return lines;
    }

    private void take(boolean shift) {
        var mold = selectedMold;
        if (mold == null) {
            return;
        }
        var station = screen.station();
        // centerX is 92, the centre of the result slot used for pops.
        var tool = station.getToolResultSlot().m_7993_();
        float centerX = RESULT_X + RESULT_SIZE / 2.0F;
        // Refuse while the cursor is already holding something.
        if (!station.m_142621_().m_41619_()) {
            screen.effects().shake(RESULT_ID, screen.input().now());
            return;
        }
        // Checked after the cursor test, so an occupied cursor only shakes and never shows this
        // message.
        if (tool.m_41619_() || !station.canAffordSelectedTool(station.getPlayer())) {
            refuse(RESULT_ID, centerX, 17, "Not enough materials");
            return;
        }
        // Inventory room matters only for a shift-click, which sends the tool to the inventory.
        if (shift && !screen.hasRoomFor(tool)) {
            refuse(RESULT_ID, centerX, 17, "Your inventory is full");
            return;
        }

        // Copied before clicking, since the click changes what the result slot holds, and the copy
        // names the "+1" pop and the flight.
        var made = tool.m_41777_();
        screen.clickToolResult(shift);
        // Only this mold's count springs, matching countPulseKey.
        screen.input().pulse(countPulseKey(mold));
        CanvasBigSlot.pop(screen.input(), RESULT_ID);

        // Only a shift-craft shows the "+1" pop and the flight to where the item lands.
        if (shift) {
            screen.effects().pop("+1 " + made.m_41786_().getString(), centerX, 19,
                    0xFFFFFF,
                    CRAFTED_POP_SCALE, 1.0F,
                    CRAFTED_POP_RISE, 900L,
                    screen.input().now());
            screen.popWhereItLands(made);
        }
    }

    private void drawMaterialLine(ToolMaterial material) {
        var canvas = screen.canvas();
        // The material name is left-aligned at the bar's left edge.
        canvas.text(materialName(material).getString(), CHIP_BAR_X, MATERIAL_LINE_Y, 0x3F3F3F, false);
        String count = String.valueOf(material.getCapacity());
        // Right-aligns the number so it ends at x 176, and "Capacity " is then right-aligned to
        // end where the number starts.
        float countX = CHIP_BAR_X + CHIP_BAR_WIDTH - canvas.textWidth(count);
        // The capacity number sits right-aligned in the accent colour, its label to its left.
        canvas.text(count, countX, MATERIAL_LINE_Y, CAPACITY_ON_PANEL_RGB, false);
        canvas.textRight("Capacity ", countX, MATERIAL_LINE_Y, 0x3F3F3F, false);
    }

    private void drawChips(List<ToolMaterial> materials, ToolMaterial chosen, long now) {
        var canvas = screen.canvas();
        var input = screen.input();
        // The track is drawn even when there are no materials to place on it.
        CanvasCapacityBar.track(canvas, CHIP_BAR_X, CHIP_BAR_Y, CHIP_BAR_WIDTH, CHIP_BAR_HEIGHT);

        if (materials.isEmpty()) {
            return;
        }

        // Chips sit one pixel inside the track; each cell leaves a one-pixel gap on its right.
        float chipX = CHIP_BAR_X + 1;
        float chipY = CHIP_BAR_Y + 1;
        float chipHeight = CHIP_BAR_HEIGHT - 2;
        // The track width less one, split evenly; for example three materials give 167 / 3 ≈ 55.67
        // pixels each.
        float pitch = (CHIP_BAR_WIDTH - 1) / (float) materials.size();
        // Defaults used when the chosen material is not among the chips: the outline goes to the
        // first cell with the unrounded span.
        float chosenChipX = chipX;
        float chosenSpan = pitch - CHIP_GAP;

        for (int index = 0; index < materials.size(); index++) {
            var material = materials.get(index);
            // Both edges of each cell come from rounding whole multiples of pitch, so the cells
            // tile without drift; with three chips the cells start at 9, 65 and 120 and are 55, 54
            // and 55 wide, ending at 175.
            float cellX = chipX + Math.round(index * pitch);
            float shownWidth = chipX + Math.round((index + 1) * pitch) - CHIP_GAP - cellX;
            String id = CHIP_PREFIX + material.getId();
            // Locked chips are drawn dimmed but stay clickable so the click can explain why they
            // are refused.
            boolean locked = material.getLevel() > playerLevel();
            boolean selected = material == chosen;
            // The shake moves only the drawing; the hit area below uses the unshaken cellX.
            float shownX = cellX + screen.effects().shakeOffset(id, now);

            drawChip(canvas, material, shownX, chipY, shownWidth, chipHeight,
                    IconLook.availableIf(!locked));
            // The chosen chip is marked by the sliding outline below, not by a veil.
            if (!selected) {
                boolean lit = !locked && input.isHovered(id);
                canvas.fill(shownX, chipY, shownWidth, chipHeight, VEIL_RGB, lit ? CHIP_HOVER_VEIL_ALPHA : CHIP_VEIL_ALPHA);
            } else {
                chosenChipX = cellX;
                chosenSpan = shownWidth;
            }

            input.hit(canvas, id, cellX, chipY, shownWidth, chipHeight)
                    .onClick(() -> chooseMaterial(material, id, cellX + shownWidth / 2.0F))
                    .tooltip(() -> chipTooltip(material, locked));
        }

        // The outline springs toward the chosen chip rather than jumping.
        float markX = input.spring(CHIP_OUTLINE_KEY + ":x", chosenChipX, ToolStationMotion.MATERIAL_SLIDE_RATE);
        float markWidth = input.spring(CHIP_OUTLINE_KEY + ":width", chosenSpan, ToolStationMotion.MATERIAL_SLIDE_RATE);
        canvas.outline(Math.round(markX), chipY, Math.round(markWidth), chipHeight, CHIP_OUTLINE_RGB, 1);
    }

    /** Uses a dedicated chip texture when one exists, otherwise tiles the material's item sprite. */
    private void drawChip(OptionsCanvas canvas, ToolMaterial material, float x, float y, float width, float height, IconLook look) {
        // The texture lookup runs once per material; the result is reused from then on.
        var drawn = drawnChips.computeIfAbsent(material, ToolStationMakeToolTab::findDrawnChip);
        if (drawn.isPresent()) {
            canvas.texture(drawn.get(), x, y, width, height, look);
        } else {
            canvas.atlasSpriteTiled(materialSprite(material), x, y, width, height, look);
        }
    }

    /** The dedicated chip texture for a material, empty when no such resource exists. */
    private static Optional<ResourceLocation> findDrawnChip(ToolMaterial material) {
        // For example DRAWN_CHIP_PREFIX + id + ".png" under the mod's namespace.
        var location = VaultMod.id(DRAWN_CHIP_PREFIX + material.getId() + ".png");
        return Minecraft.m_91087_().m_91098_().m_7165_(location)
                ? Optional.of(location) : Optional.empty();
    }

    private static TextureAtlasSprite materialSprite(ToolMaterial material) {
        var atlas = Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_);
        // The sprite name is "item/tool/material/" plus the material id in the mod's namespace.
        return atlas.apply(VaultMod.id("item/tool/material/" + material.getId()));
    }

    private List<Component> chipTooltip(ToolMaterial material, boolean locked) {
        var lines = new ArrayList<Component>();
        lines.add(materialName(material));
        lines.add(ToolStationScreen.colored("Capacity: ", 0xAAAAAA)
                .m_7220_(ToolStationScreen.colored(String.valueOf(material.getCapacity()), 0xFFB359)));
        // The level requirement is added only for chips above the player's level.
        if (locked) {
            lines.add(ToolStationScreen.colored("Requires Level " + material.getLevel(), 0xFF5555));
        }
        return lines;
    }

    private void chooseMaterial(ToolMaterial material, String chipId, float chipCenterX) {
        // A locked chip is refused with its level requirement, popped just above the material line
        // at y 117.
        if (material.getLevel() > playerLevel()) {
            refuse(chipId, chipCenterX, MATERIAL_LINE_Y + 6, "Requires Level " + material.getLevel());
            return;
        }
        // Choosing the current material does nothing: no click sound and no packet.
        if (material == chosenMaterial) {
            return;
        }
        OptionsWidgets.playClick();
        chosenMaterial = material;
        // Resending makes the already selected mold switch to its recipe in the new material.
        sendSelection();
    }

    /** Shakes the refused element and pops the reason above it. */
    private void refuse(String hitId, float x, float y, String reason) {
        long now = screen.input().now();
        // The shake and the pop start at the same instant.
        screen.effects().shake(hitId, now);
        screen.effects().pop(reason, x, y,
                0xFF5555, ToolStationMotion.REFUSE_POP_SCALE, 1.0F,
                ToolStationMotion.REFUSE_POP_RISE, ToolStationMotion.REFUSE_POP_MS, now);
    }

    /**
     * Line order is: craft name, a level warning when locked, capacity, cost lines when a recipe
     * exists, then the shape hint.
     */
    private List<Component> recipeLines(ToolType mold, ToolMaterial material) {
        var lines = new ArrayList<Component>();
        lines.add(new TextComponent("Craft: ").m_7220_(toolIcon(mold, material).m_41786_()));
        if (material.getLevel() > playerLevel()) {
            lines.add(ToolStationScreen.colored("❌ Requires Level " + material.getLevel(), 0xFF5555));
        }
        lines.add(ToolStationScreen.colored("Capacity: ", 0xAAAAAA)
                .m_7220_(ToolStationScreen.colored(String.valueOf(material.getCapacity()), 0xFFFF55)));
        var recipe = recipeFor(mold, material);
        if (recipe != null) {
            lines.addAll(screen.costLines(recipe.getInputs()));
        }
        String hint = SHAPE_HINTS.get(mold);
        if (hint != null) {
            lines.add(ToolStationScreen.colored(hint, 0xAAAAAA));
        }
        return lines;
    }

    private static Component materialName(ToolMaterial material) {
        // The material's description is used as a translation key.
        return new TranslatableComponent(material.getDescription());
    }
}

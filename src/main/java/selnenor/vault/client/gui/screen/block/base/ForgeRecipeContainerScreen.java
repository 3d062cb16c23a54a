package selnenor.vault.client.gui.screen.block.base;

import selnenor.vault.block.entity.base.ForgeRecipeTileEntity;
import selnenor.vault.client.data.ClientForgeRecipesData;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.ButtonElement;
import selnenor.vault.client.gui.framework.element.CraftingSelectorElement;
import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.element.NineSliceTextInputElement;
import selnenor.vault.client.gui.framework.element.OutputSlotElement;
import selnenor.vault.client.gui.framework.element.SlotsElement;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.render.Tooltips;
import selnenor.vault.client.gui.framework.screen.AbstractElementContainerScreen;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.config.recipe.ForgeRecipeType;
import selnenor.vault.container.spi.ForgeRecipeContainer;
import selnenor.vault.gear.crafting.recipe.TrinketForgeRecipe;
import selnenor.vault.gear.crafting.recipe.VaultForgeRecipe;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.VaultForgeRequestCraftMessage;
import selnenor.vault.util.InventoryUtil;
import selnenor.vault.util.SidedHelper;
import selnenor.vault.util.function.ObservableSupplier;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The window of a forge-recipe station: the station's input row, a scrolling selector of the
 * recipes the station makes, a craft button and the result slot, over the player's inventory.
 * A craft draws its price from the inventory and the input row; shift-clicking the button asks
 * for the result straight into the inventory. Gear recipes also take a crafting level, typed into
 * a field beside the button (at most the player's vault level).
 */
public abstract class ForgeRecipeContainerScreen<T extends ForgeRecipeTileEntity, C extends ForgeRecipeContainer<T>> extends AbstractElementContainerScreen<C> {

    private static final int GUI_WIDTH = 176;
    private static final int TEXT_COLOR = 0xFF3F3F3F;
    private static final int SELECTOR_COLUMNS = 5;
    private static final int SELECTOR_ROWS = 2;

    protected final Inventory playerInventory;
    protected final CraftingSelectorElement<?> craftingSelectorElement;
    protected final ButtonElement<?> craftButton;
    private final NineSliceTextInputElement<?> levelInput;
    private final LabelElement<?> levelLabel;
    /**
     * Read each tick; when its value changes, the recipe list is rebuilt.
     */
    private ObservableSupplier<?> recipeChanges = ObservableSupplier.empty();
    @Nullable
    protected VaultForgeRecipe selectedRecipe;

    protected ForgeRecipeContainerScreen(C container, Inventory playerInventory, Component title, int guiHeight) {
        super(container, playerInventory, title, ScreenRenderers.getImmediate(), ScreenTooltipRenderer::create);
        this.playerInventory = playerInventory;
        this.setGuiSize(Spatials.size(GUI_WIDTH, guiHeight));
        Point offset = container.getOffset();

        this.addElement(new NineSliceElement<>(Spatials.positionXYZ(0, 0, -1).size(GUI_WIDTH, guiHeight), ScreenTextures.DEFAULT_WINDOW_BACKGROUND)
                .layout(this.translateWorldSpatial()));
        this.addElement(new LabelElement<>(Spatials.positionXY(8, 7), title.m_6881_().m_130948_(Style.f_131099_.m_178520_(TEXT_COLOR)), LabelTextStyle.defaultStyle())
                .layout(this.translateWorldSpatial()));
        MutableComponent inventoryName = playerInventory.m_5446_().m_6881_().m_130948_(Style.f_131099_.m_178520_(TEXT_COLOR));
        // The inventory label sits 11 px above the first row of the player's inventory.
        this.addElement(new LabelElement<>(Spatials.positionXY(8, container.m_38853_(0).f_40221_ - 11), inventoryName, LabelTextStyle.defaultStyle())
                .layout(this.translateWorldSpatial()));

        Slot resultSlot = container.getResultSlot();
        List<Slot> slots = container.f_38839_.stream().filter(slot -> slot != resultSlot).toList();
        this.addElement(new SlotsElement(Spatials.zero(), slots, ScreenTextures.INSET_ITEM_SLOT_BACKGROUND)
                .layout(this.translateWorldSpatial()));
        if (resultSlot != null) {
            this.addElement(new OutputSlotElement(Spatials.zero(), resultSlot, ScreenTextures.INSET_CRAFTING_RESULT_SLOT_BACKGROUND)
                    .layout(this.translateWorldSpatial()));
        }

        // The selector fills the rows under the inputs, from the left edge to the craft button.
        this.craftingSelectorElement = this.addElement(this.createCraftingSelector().layout(this.translateWorldSpatial()));

        // The button sits left of the result slot, on its row.
        int resultX = resultSlot == null ? offset.x + 144 : resultSlot.f_40220_;
        int resultY = resultSlot == null ? offset.y + 36 : resultSlot.f_40221_;
        this.craftButton = this.addElement(new ButtonElement<>(Spatials.positionXY(resultX - 29, resultY - 1), ScreenTextures.BUTTON_CRAFT_TEXTURES, this::onCraftClick)
                .layout(this.translateWorldSpatial()));
        this.craftButton.tooltip(Tooltips.multi(this::craftButtonTooltip));
        this.craftButton.setDisabled(true);

        this.levelLabel = this.addElement(new LabelElement<>(Spatials.positionXY(resultX - 30, offset.y + 1), new TextComponent("Level").m_130948_(Style.f_131099_.m_178520_(TEXT_COLOR)), LabelTextStyle.defaultStyle())
                .layout(this.translateWorldSpatial()));
        this.levelInput = this.addElement(new NineSliceTextInputElement<>(Spatials.positionXY(resultX - 30, offset.y + 11).size(46, 14), ScreenTextures.INSET_BLACK_BACKGROUND, Minecraft.m_91087_().f_91062_)
                .setMaxLength(3)
                .layout(this.translateWorldSpatial()));
        this.levelInput.setText(String.valueOf(this.maxLevel()));
        this.setLevelInputVisible(false);
    }

    /**
     * The selector this station lists its recipes in, made with one of the makeCraftingSelector
     * helpers. It is called from this class's constructor, before the subclass's fields are set.
     */
    @Nonnull
    protected abstract CraftingSelectorElement<?> createCraftingSelector();

    /**
     * A selector over the given recipes. The supplier is read again on every refresh; a change in
     * the observed value also refreshes the list.
     */
    protected CraftingSelectorElement<?> makeCraftingSelector(Supplier<List<VaultForgeRecipe>> recipes, ObservableSupplier<?> changes) {
        this.recipeChanges = changes;
        Point offset = this.m_6262_().getOffset();
        return new CraftingSelectorElement<>(Spatials.positionXY(offset.x - 1, offset.y + 19).height(SELECTOR_ROWS * 18), SELECTOR_COLUMNS, recipes, this::canCraft, this::onRecipeSelected);
    }

    /**
     * A selector over every recipe the station makes, where trinkets appear only once the player
     * has discovered them. The list follows the discovered set as the server updates it.
     */
    protected CraftingSelectorElement<?> makeCraftingSelector(Supplier<Set<ResourceLocation>> discoveredTrinkets) {
        return this.makeCraftingSelector(() -> this.getStationRecipes().stream()
                .filter(recipe -> !(recipe instanceof TrinketForgeRecipe trinket) || discoveredTrinkets.get().contains(trinket.getTrinketId()))
                .toList(), ObservableSupplier.of(discoveredTrinkets, Objects::equals));
    }

    /**
     * Every recipe of the types the station supports, as last synced from the server.
     */
    protected List<VaultForgeRecipe> getStationRecipes() {
        T tile = this.m_6262_().getTile();
        return tile == null ? List.of() : ClientForgeRecipesData.getRecipes(tile.getSupportedRecipeTypes());
    }

    protected void setLevelInputVisible(boolean visible) {
        this.levelInput.setVisible(visible);
        this.levelInput.setEnabled(visible);
        this.levelLabel.setVisible(visible);
        if (!visible) {
            this.levelInput.setFocused(false);
        }
    }

    private void onRecipeSelected(@Nullable VaultForgeRecipe recipe) {
        this.selectedRecipe = recipe;
        // Only gear is made at a chosen level; every other recipe gives the same output at any.
        if (this.levelInput != null) {
            this.setLevelInputVisible(recipe != null && recipe.getType() == ForgeRecipeType.GEAR);
        }
        if (this.craftButton != null) {
            this.craftButton.setDisabled(!this.canCraftSelected());
        }
    }

    private Player player() {
        return this.playerInventory.f_35978_;
    }

    private int maxLevel() {
        return Math.min(ModConfigs.LEVELS_META.getMaxLevel(), SidedHelper.getVaultLevel(this.player()));
    }

    /**
     * The typed level, bounded by 0 and the player's level; an empty or unreadable field means
     * the player's level.
     */
    protected int getCraftLevel() {
        int max = this.maxLevel();
        // The selector asks while the screen is still being built, before the field exists.
        if (this.levelInput == null || !this.levelInput.isVisible()) {
            return max;
        }
        try {
            return Mth.m_14045_(Integer.parseInt(this.levelInput.getText().trim()), 0, max);
        } catch (NumberFormatException exception) {
            return max;
        }
    }

    private boolean canCraft(VaultForgeRecipe recipe) {
        return recipe.canCraft(this.player(), this.getCraftLevel());
    }

    private boolean hasInputs(VaultForgeRecipe recipe) {
        return this.missingInputs(recipe).isEmpty();
    }

    protected boolean canCraftSelected() {
        return this.selectedRecipe != null && this.canCraft(this.selectedRecipe) && this.hasInputs(this.selectedRecipe);
    }

    private void onCraftClick() {
        if (this.canCraftSelected()) {
            ModNetwork.sendToServer(new VaultForgeRequestCraftMessage(this.selectedRecipe.getId(), this.getCraftLevel(), Screen.m_96638_()));
        }
    }

    private List<Component> craftButtonTooltip() {
        List<Component> lines = new ArrayList<>();
        VaultForgeRecipe recipe = this.selectedRecipe;
        if (recipe == null) {
            lines.add(new TextComponent("Select a recipe").m_130940_(ChatFormatting.GRAY));
            return lines;
        }

        lines.add(recipe.getDisplayOutput(this.getCraftLevel()).m_41786_());
        if (!this.canCraft(recipe)) {
            lines.addAll(recipe.getDisabledText());
            return lines;
        }

        List<ItemStack> missing = this.missingInputs(recipe);
        for (ItemStack input : recipe.getInputs(this.getCraftLevel())) {
            boolean lacking = missing.stream().anyMatch(stack -> ItemStack.m_150942_(stack, input));
            lines.add(new TextComponent(input.m_41613_() + "x ").m_7220_(input.m_41786_())
                    .m_130940_(lacking ? ChatFormatting.RED : ChatFormatting.GRAY));
        }
        lines.add(new TextComponent("Shift-click to craft into your inventory").m_130940_(ChatFormatting.DARK_GRAY));
        return lines;
    }

    private List<ItemStack> missingInputs(VaultForgeRecipe recipe) {
        // No creative shortcut: VaultForgeRequestCraftMessage takes the materials in creative too.
        T tile = this.m_6262_().getTile();
        List<ItemStack> inputs = recipe.getInputs(this.getCraftLevel());
        return tile == null
                ? InventoryUtil.getMissingInputs(inputs, this.playerInventory)
                : InventoryUtil.getMissingInputs(inputs, this.playerInventory, tile.getInventory());
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        this.recipeChanges.ifChanged(value -> this.craftingSelectorElement.refreshElements());
        this.craftButton.setDisabled(!this.canCraftSelected());
    }

}

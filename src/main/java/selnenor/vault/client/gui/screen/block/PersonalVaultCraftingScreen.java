/*
 * Builds the crystal-crafting tab of the personal vault block screen: a background, two labels,
 * the container's slots, a craft button with a recipe tooltip and three side tabs, each laid out
 * with translateWorldSpatial. The button's disabled state and the red/green colouring of its
 * tooltip both come from getMissingRecipeInputs. That method checks the recipe from
 * PersonalVaultCraftingContainer.getRecipe against the player's inventory and the tile entity's
 * inventory, and also requires a non-personal vault crystal of level 100 or more. Clicking the
 * button only sends a craft request to the server. If the container has no tile entity, the
 * constructor adds no elements and leaves craftButton null, which m_181908_ checks before using
 * it.
 */
package selnenor.vault.client.gui.screen.block;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.block.entity.PersonalVaultTileEntity;
import selnenor.vault.client.data.ClientGreedTreeData;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.ButtonElement;
import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.element.OutputSlotElement;
import selnenor.vault.client.gui.framework.element.SlotsElement;
import selnenor.vault.client.gui.framework.element.TabElement;
import selnenor.vault.client.gui.framework.element.TextureAtlasElement;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.render.Tooltips;
import selnenor.vault.client.gui.framework.screen.AbstractElementContainerScreen;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.container.PersonalVaultCraftingContainer;
import selnenor.vault.container.slot.RecipeOutputSlot;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.VaultCrystalItem;
import selnenor.vault.item.crystal.objective.PersonalCrystalObjective;
import selnenor.vault.network.message.PersonalVaultRequestCraftMessage;
import selnenor.vault.util.InventoryUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class PersonalVaultCraftingScreen
        extends AbstractElementContainerScreen<PersonalVaultCraftingContainer> {

    /**
     * Null only when the container had no tile entity at construction; otherwise set once, when
     * the button is added.
     */
    protected final ButtonElement<?> craftButton;
    /**
     * Kept so that getMissingRecipeInputs and hasValidCrystal can scan the player's slots after
     * the constructor has finished.
     */
    protected final Inventory playerInventory;

    public PersonalVaultCraftingScreen(PersonalVaultCraftingContainer menu, Inventory inv, Component title) {
        super(menu, inv, title, ScreenRenderers.getImmediate(), ScreenTooltipRenderer::create);
        this.playerInventory = inv;

        PersonalVaultTileEntity tileEntity = m_6262_().getTileEntity();
        // Returning here skips the size assignment and every addElement call, so the screen stays
        // empty; craftButton must still be assigned because it is final.
        if (tileEntity == null) {
            this.craftButton = null;
            return;
        }

        // These two values are the background's size and also centre the craft button: 176 / 2 - 9
        // puts its x at 79.
        this.f_97726_ = 176;
        this.f_97727_ = 242;

        // Background
        this.addElement(new NineSliceElement<>(Spatials.positionXYZ(0, 0, -1).size(this.f_97726_, this.f_97727_), ScreenTextures.DEFAULT_WINDOW_BACKGROUND)
                .layout(this.translateWorldSpatial())
        );

        // Labels
        MutableComponent inventoryName = inv.m_5446_().m_6881_();
        // Opaque dark grey (0xFF3F3F3F); the title label below uses the same colour.
        inventoryName.m_130948_(Style.f_131099_.m_178520_(0xFF3F3F3F));
        // The y value is 12 above f_40221_ of the slot from m_38853_(3), so this label follows
        // wherever the container places that slot.
        this.addElement(new LabelElement<>(Spatials.positionXYZ(8, m_6262_().m_38853_(3).f_40221_ - 12, 2), inventoryName, LabelTextStyle.defaultStyle())
                .layout(this.translateWorldSpatial()));

        this.addElement(new LabelElement<>(Spatials.positionXY(8, 6), new TranslatableComponent("screen.the_vault.personal_vault_crafting").m_130948_(Style.f_131099_.m_178520_(0xFF3F3F3F)), LabelTextStyle.defaultStyle())
                .layout(this.translateWorldSpatial()));

        // Slots

        List<Slot> allSlots = m_6262_().f_38839_;

        // Add normalSlots first so we don't overlap recipe outputs with them
        List<Slot> normalSlots = allSlots.stream()
                .filter(slot -> !(slot instanceof RecipeOutputSlot))
                .toList();

        this.addElement(new SlotsElement<>(Spatials.zero(), normalSlots, ScreenTextures.INSET_ITEM_SLOT_BACKGROUND)
                .layout(this.translateWorldSpatial()));

        // Add recipe outputs last, because they need to overlap with the normal slots
        allSlots.forEach(slot -> {
            if (slot instanceof RecipeOutputSlot)
                this.addElement(new OutputSlotElement<>(Spatials.zero(), slot, ScreenTextures.INSET_CRAFTING_RESULT_SLOT_BACKGROUND)
                        .layout(this.translateWorldSpatial())
                );
        });

        int offsetX = 75;
        int offsetY = 50;

        // Buttons
        this.addElement(craftButton = new ButtonElement<>(Spatials.positionXY(f_97726_ / 2 - 9, 59), ScreenTextures.BUTTON_CRAFT_TEXTURES, this::onCraftClick)
                .setDisabled(() -> !getMissingRecipeInputs(PersonalVaultCraftingContainer.getRecipe(inv.f_35978_, ClientGreedTreeData.getGreedTier())).isEmpty())
                .tooltip(Tooltips.multi(() -> {
                    // The recipe is fetched again each time the tooltip is built, so it tracks the
                    // current greed tier.
                    List<ItemStack> recipe = PersonalVaultCraftingContainer.getRecipe(inv.f_35978_, ClientGreedTreeData.getGreedTier());
                    List<Component> tooltip = new ArrayList<>();
                    tooltip.add(new TextComponent("Craft Personal Vault Rock"));

                    // The missing list is computed once per tooltip and matched per line with
                    // m_41656_. For example, if the recipe has 4 of an item and that stack is in
                    // the missing list, the line reads "4x <name>" in red; otherwise it is green.
                    List<ItemStack> missingItems = getMissingRecipeInputs(recipe);
                    for (ItemStack stack : recipe) {
                        if (stack.m_41619_())
                            continue;
                        boolean missing = missingItems.stream().anyMatch(missingStack -> missingStack.m_41656_(stack));
                        String itemName = stack.m_41786_()
                                .getString();
                        // Crystal entries get a level hint because isValidCrystalForCrafting
                        // accepts only crystals of level 100 or more.
                        if (stack.m_41720_() == ModItems.VAULT_CRYSTAL) {
                            itemName += " (Level 100+)";
                        }
                        tooltip.add(new TextComponent(stack.m_41613_() + "x ")
                                .m_130946_(itemName)
                                .m_130948_(Style.f_131099_.m_178520_(missing ? 0xFFFF0000 : 0xFF00FF00)));
                    }
                    return tooltip;
                }))
                .layout(this.translateWorldSpatial()));

        // Tabs
        this.addElement(new TabElement<>(Spatials.positionXY(-24, 10),
                new TextureAtlasElement<>(ScreenTextures.TAB_BACKGROUND_LEFT),
                new TextureAtlasElement<>(Spatials.positionXY(5, 6),
                        ScreenTextures.TAB_ICON_INSCRIPTION),
                () -> PersonalVaultScreen.changeTab(1, m_6262_().getBlockPos())
        ).layout(this.translateWorldSpatial()));
        // Each tab calls PersonalVaultScreen.changeTab with its index (1, 2 or 3) and the block
        // position.
        this.addElement(new TabElement<>(Spatials.positionXY(-24, 40),
                new TextureAtlasElement<>(ScreenTextures.TAB_BACKGROUND_LEFT),
                new TextureAtlasElement<>(Spatials.positionXY(6, 6),
                        ScreenTextures.TAB_ICON_CATALYST),
                () -> PersonalVaultScreen.changeTab(2, m_6262_().getBlockPos())
        ).layout(this.translateWorldSpatial()));
        // This third tab uses the selected background and sits 4 further left (-28 instead of
        // -24), so it stands out as the current tab.
        this.addElement(new TabElement<>(Spatials.positionXY(-28, 70),
                new TextureAtlasElement<>(ScreenTextures.TAB_BACKGROUND_LEFT_SELECTED),
                new TextureAtlasElement<>(Spatials.positionXY(8, 6),
                        ScreenTextures.TAB_ICON_CRYSTAL), () -> PersonalVaultScreen.changeTab(3, m_6262_().getBlockPos())
        ).layout(this.translateWorldSpatial()));
    }

    @Override
    protected void m_181908_() {
        // The superclass runs first; the button state is then refreshed on every call, using
        // this.f_97732_.getPlayer() rather than the Inventory's f_35978_ used by the constructor's
        // supplier.
        super.m_181908_();

        if (this.craftButton == null)
            return;

        this.craftButton.setDisabled(!getMissingRecipeInputs(PersonalVaultCraftingContainer.getRecipe(this.f_97732_.getPlayer(), ClientGreedTreeData.getGreedTier())).isEmpty());
    }

    private void onCraftClick() {
        // The message carries only the boolean from Screen.m_96638_(); the recipe itself is not
        // sent.
        ModNetwork.CHANNEL.sendToServer(new PersonalVaultRequestCraftMessage(Screen.m_96638_()));
    }

    /**
     * Returns the input stacks that cannot be supplied; an empty result means the craft can
     * proceed. A greed tier below 1 or a missing tile entity returns the whole input list, so the
     * button stays disabled. Otherwise InventoryUtil compares the inputs against both inventories.
     * If no valid crystal exists anywhere and the missing list has no crystal yet, the recipe's
     * first crystal stack is appended. If the recipe has no crystal, the empty stack
     * ItemStack.f_41583_ is appended instead, which still makes the list non-empty.
     */
    protected List<ItemStack> getMissingRecipeInputs(List<ItemStack> inputs) {
        if (ClientGreedTreeData.getGreedTier() < 1)
            return inputs;

        PersonalVaultTileEntity tile = this.m_6262_().getTileEntity();
        if (tile == null)
            return inputs;

        List<ItemStack> missing = InventoryUtil.getMissingInputs(inputs, this.playerInventory, tile.getInventory());

        if (!hasValidCrystal()) {
            boolean hasCrystalInMissing = missing.stream().anyMatch(s -> s.m_41720_() instanceof VaultCrystalItem);
            if (!hasCrystalInMissing) {
                // The list is copied before adding, so the list returned by InventoryUtil is not
                // itself changed.
                missing = new ArrayList<>(missing);
                missing.add(
                        inputs.stream()
                                .filter(s -> s.m_41720_() instanceof VaultCrystalItem)
                                .findFirst()
                                .orElse(ItemStack.f_41583_)
                );
            }
        }

        return missing;
    }

    /**
     * The tile's slots are scanned before the player's, and the method returns at the first match.
     */
    private boolean hasValidCrystal() {
        PersonalVaultTileEntity tile = this.m_6262_().getTileEntity();
        if (tile != null) {
            for (int i = 0; i < tile.getInventory().m_6643_(); i++) {
                ItemStack stack = tile.getInventory().m_8020_(i);
                if (isValidCrystalForCrafting(stack))
                    return true;
            }
        }
        for (int i = 0; i < this.playerInventory.m_6643_(); i++) {
            ItemStack stack = this.playerInventory.m_8020_(i);
            if (isValidCrystalForCrafting(stack))
                return true;
        }

        return false;
    }

    /**
     * A crystal qualifies only if its objective is not PersonalCrystalObjective and its level is
     * at least 100. A crystal with no level counts as 0, so level 99 fails, level 100 passes and
     * an unset level fails.
     */
    private static boolean isValidCrystalForCrafting(ItemStack stack) {
        if (!(stack.m_41720_() instanceof VaultCrystalItem))
            return false;

        CrystalData data = CrystalData.read(stack);

        if (data.getObjective() instanceof PersonalCrystalObjective)
            return false;

        int level = data.getProperties().getLevel()
                .orElse(0);

        return level >= 100;
    }

    @Override
    public void m_6305_(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTime) {
        super.m_6305_(poseStack, mouseX, mouseY, partialTime);
    }
}

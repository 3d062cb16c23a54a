/*
 * Builds a fixed 176×212 window with its title, the player inventory label, the menu's slots and a
 * scrolling list of enchanting offers for the input item. The list is rebuilt only when the input
 * changes, checked each tick against a snapshot. Each row's label, disabled state and tooltip are
 * suppliers read again later. As a result, affordability follows the player's levels and items
 * without a rebuild. The item price is counted across the enchanter's emerald inventory plus the
 * player's inventory. A click checks the price again and sends the enchantment's registry name and
 * level to the server.
 */
package selnenor.vault.client.gui.screen.block;

import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.element.NineSliceButtonElement;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.element.SlotsElement;
import selnenor.vault.client.gui.framework.element.VerticalScrollClipContainer;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.render.Tooltips;
import selnenor.vault.client.gui.framework.screen.AbstractElementContainerScreen;
import selnenor.vault.client.gui.framework.spatial.Padding;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.container.VaultEnchanterContainer;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.VaultEnchanterEnchantMessage;
import selnenor.vault.util.EnchantmentCost;
import selnenor.vault.util.EnchantmentEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The vault enchanter: lists every enchantment the item in the input slot can take, one row per
 * level above the one it has, each with its price in items (paid from the emerald slot first,
 * then the inventory) and experience levels. Clicking an affordable row asks the server to
 * enchant the item.
 */
public class VaultEnchanterScreen extends AbstractElementContainerScreen<VaultEnchanterContainer> {

    /**
     * This value is opaque ARGB; the window labels are styled with it.
     */
    private static final int TEXT_COLOR = 0xFF3F3F3F;
    /**
     * Each offer row is 20 px tall, and row n is placed at y = 20·n, so the third row starts at
     * 40.
     */
    private static final int ROW_HEIGHT = 20;

    private final Inventory playerInventory;
    private final VerticalScrollClipContainer<?> enchantmentList;
    /**
     * This snapshot holds the input as of the last rebuild. The tick method compares the live
     * input against it.
     */
    private ItemStack shownInput = ItemStack.f_41583_;

    public VaultEnchanterScreen(VaultEnchanterContainer container, Inventory playerInventory, Component title) {
        super(container, playerInventory, title, ScreenRenderers.getImmediate(), ScreenTooltipRenderer::create);
        this.playerInventory = playerInventory;
        this.setGuiSize(Spatials.size(176, 212));

        this.addElement(new NineSliceElement<>(Spatials.positionXYZ(0, 0, -1).size(176, 212), ScreenTextures.DEFAULT_WINDOW_BACKGROUND)
                .layout(this.translateWorldSpatial()));
        // Without a tile entity, the header falls back to the screen title.
        Component name = container.getTileEntity() == null ? title : container.getTileEntity().m_5446_();
        this.addElement(new LabelElement<>(Spatials.positionXY(8, 6), name.m_6881_().m_130948_(Style.f_131099_.m_178520_(TEXT_COLOR)), LabelTextStyle.defaultStyle())
                .layout(this.translateWorldSpatial()));
        MutableComponent inventoryName = playerInventory.m_5446_().m_6881_().m_130948_(Style.f_131099_.m_178520_(TEXT_COLOR));
        this.addElement(new LabelElement<>(Spatials.positionXY(8, 119), inventoryName, LabelTextStyle.defaultStyle())
                .layout(this.translateWorldSpatial()));
        this.addElement(new SlotsElement(Spatials.zero(), container.f_38839_, ScreenTextures.INSET_ITEM_SLOT_BACKGROUND)
                .layout(this.translateWorldSpatial()));

        // The list area is 133×98 at (7, 17) with 2 px padding. Rows are sized to its inner width.
        this.enchantmentList = this.addElement(new VerticalScrollClipContainer<>(Spatials.positionXY(7, 17).size(133, 98), Padding.of(2, 2), ScreenTextures.INSET_GREY_BACKGROUND)
                .layout(this.translateWorldSpatial()));
        // The constructor fills the list once. After that, only the tick check triggers a rebuild.
        this.refreshEnchantments();
    }

    private Player player() {
        return this.playerInventory.f_35978_;
    }

    /**
     * One row per enchantment and level the input can still take, by name then level.
     */
    private List<EnchantmentEntry> offers(ItemStack input) {
        List<EnchantmentEntry> offers = new ArrayList<>();
        if (input.m_41619_()) {
            return offers;
        }
        // The registry values are copied into a new list so they can be sorted. Sorting by the
        // level-1 display name gives a stable alphabetical order.
        List<Enchantment> enchantments = new ArrayList<>(ForgeRegistries.ENCHANTMENTS.getValues());
        enchantments.sort(Comparator.comparing(enchantment -> enchantment.m_44700_(1).getString()));
        for (Enchantment enchantment : enchantments) {
            // Curses are never sold.
            if (enchantment.m_6589_() || !enchantment.m_6081_(input)) {
                continue;
            }
            // The current level comes from the item's enchantment map, or 0 if absent. With a
            // maximum of 5 and a current level of 2, the rows offered are 3, 4 and 5. At or above
            // the maximum, no rows are added.
            int current = EnchantmentHelper.m_44831_(input).getOrDefault(enchantment, 0);
            for (int level = current + 1; level <= enchantment.m_6586_(); level++) {
                offers.add(new EnchantmentEntry(enchantment, level));
            }
        }
        return offers;
    }

    private void refreshEnchantments() {
        // Without a tile entity the input counts as empty, which leads to the "Place gear" hint.
        ItemStack input = this.m_6262_().getTileEntity() == null ? ItemStack.f_41583_ : this.m_6262_().getInput();
        // A snapshot is taken here so that a later change to the slot's stack shows up as a
        // difference in the tick check.
        this.shownInput = input.m_41777_();
        // Old rows are removed first; otherwise each rebuild would stack new rows on top of the
        // old ones.
        this.enchantmentList.removeAllElements();

        List<EnchantmentEntry> offers = this.offers(input);
        // The hint tells an empty slot apart from gear that has nothing left to take.
        if (offers.isEmpty()) {
            Component hint = input.m_41619_()
                    ? new TextComponent("Place gear to enchant")
                    : new TextComponent("Nothing to enchant");
            this.enchantmentList.addElement(new LabelElement<>(Spatials.positionXY(2, 2).size(this.enchantmentList.innerWidth() - 4, 40),
                    hint.m_6881_().m_130940_(ChatFormatting.GRAY), LabelTextStyle.defaultStyle().wrap()));
        }

        int y = 0;
        for (EnchantmentEntry offer : offers) {
            NineSliceButtonElement<?> button = new NineSliceButtonElement<>(Spatials.positionXY(0, y).size(this.enchantmentList.innerWidth(), ROW_HEIGHT),
                    ScreenTextures.RAISE_ENCHANTING_TABLE_BUTTON_TEXTURES, () -> this.enchant(offer));
            button.label(() -> offer.getEnchantment().m_44700_(offer.getLevel()));
            // This supplier is read as the row is drawn, so the row re-enables once the player
            // gathers the price.
            button.setDisabled(() -> !this.canAfford(offer));
            button.tooltip(Tooltips.multi(() -> this.costTooltip(offer)));
            this.enchantmentList.addElement(button);
            y += ROW_HEIGHT;
        }
        // Layout is requested after the rows change, so the new rows get their positions.
        this.requestLayout();
    }

    /**
     * Sums stack sizes across every slot whose stack matches the price stack, whatever the slot.
     */
    private int count(Container container, ItemStack like) {
        int total = 0;
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (ItemStack.m_150942_(stack, like)) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    private int available(ItemStack like) {
        // The emerald inventory counts only when a tile entity exists; the player's inventory is
        // always added.
        int emeralds = this.m_6262_().getTileEntity() == null ? 0 : this.count(this.m_6262_().getTileEntity().getEmeraldInventory(), like);
        return emeralds + this.count(this.playerInventory, like);
    }

    private boolean canAfford(EnchantmentEntry offer) {
        // Returns true in creative, matching the tooltip's "Free in creative" line.
        if (this.player().m_7500_()) {
            return true;
        }
        EnchantmentCost cost = offer.getCost();
        if (this.player().f_36078_ < cost.levels()) {
            return false;
        }
        // Every price stack must be covered by the combined total. For example, 3 emeralds needed
        // with 1 in the emerald slot and 2 carried gives 3 ≥ 3, so the offer is affordable.
        return cost.items().stream().allMatch(needed -> this.available(needed) >= needed.m_41613_());
    }

    private List<Component> costTooltip(EnchantmentEntry offer) {
        List<Component> lines = new ArrayList<>();
        lines.add(offer.getEnchantment().m_44700_(offer.getLevel()));
        if (this.player().m_7500_()) {
            lines.add(new TextComponent("Free in creative").m_130940_(ChatFormatting.GRAY));
            return lines;
        }
        EnchantmentCost cost = offer.getCost();
        for (ItemStack needed : cost.items()) {
            // Each price line turns red when that item alone falls short, even if the others are
            // covered.
            boolean enough = this.available(needed) >= needed.m_41613_();
            lines.add(new TextComponent(needed.m_41613_() + "x ").m_7220_(needed.m_41786_())
                    .m_130940_(enough ? ChatFormatting.GRAY : ChatFormatting.RED));
        }
        // A price of zero levels adds no line.
        if (cost.levels() > 0) {
            boolean enough = this.player().f_36078_ >= cost.levels();
            // A price of 1 reads "1 level"; a price of 3 reads "3 levels".
            lines.add(new TextComponent(cost.levels() + (cost.levels() == 1 ? " level" : " levels"))
                    .m_130940_(enough ? ChatFormatting.GREEN : ChatFormatting.RED));
        }
        return lines;
    }

    private void enchant(EnchantmentEntry offer) {
        // Affordability is checked again at click time. Without a registry name, nothing is sent,
        // because the message identifies the enchantment by that name.
        if (this.canAfford(offer) && offer.getEnchantment().getRegistryName() != null) {
            ModNetwork.sendToServer(new VaultEnchanterEnchantMessage(offer.getEnchantment().getRegistryName(), offer.getLevel()));
        }
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // The list follows the input slot: a new item, or new enchantments on it, rebuild it.
        ItemStack input = this.m_6262_().getTileEntity() == null ? ItemStack.f_41583_ : this.m_6262_().getInput();
        // The list is rebuilt only when the stacks no longer match, not on every tick.
        if (!ItemStack.m_41728_(input, this.shownInput)) {
            this.refreshEnchantments();
        }
    }

}

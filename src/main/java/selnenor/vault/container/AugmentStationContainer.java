package selnenor.vault.container;

import selnenor.vault.block.entity.AugmentStationTileEntity;
import selnenor.vault.config.AugmentStationConfig;
import selnenor.vault.container.oversized.OverSizedInventory;
import selnenor.vault.container.oversized.OverSizedSlotContainer;
import selnenor.vault.container.oversized.OverSizedTabSlot;
import selnenor.vault.container.slot.TabSlot;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModContainers;
import selnenor.vault.item.AugmentItem;
import selnenor.vault.util.InventoryUtil;
import selnenor.vault.world.data.DiscoveredThemesData;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class AugmentStationContainer extends OverSizedSlotContainer {

    private final AugmentStationTileEntity tileEntity;
    private final BlockPos tilePos;

    // Slot layout (43 total slots)
    // Player inventory (0-26): Standard 27 slots
    // Player hotbar (27-35): Standard 9 slots
    // Input slots (36-41): 2x3 layout for recipe ingredients
    // Output slot (42)

    public static final int PLAYER_INVENTORY_START = 0;
    /**
     * Slot indices follow the order slots are added in initSlots: 27 inventory, 9 hotbar, 6
     * inputs, then the output. Reordering those additions breaks these constants and shift-click
     * routing.
     */
    public static final int PLAYER_INVENTORY_END = 36; // 27 main + 9 hotbar
    public static final int INPUT_SLOT_START = 36;
    public static final int INPUT_SLOT_END = 42; // 6 slots (36-41)
    public static final int OUTPUT_SLOT = 42;

    // Layout constants
    private static final int SLOT_GRID_X = 8; // Slot grid starting X
    private static final int SLOT_GRID_Y = 23; // Slot grid starting Y

    public AugmentStationContainer(int windowId, Level world, BlockPos pos, Inventory playerInventory) {
        super(ModContainers.AUGMENT_STATION_CONTAINER, windowId, playerInventory.f_35978_);
        this.tilePos = pos;

        // If the block entity is missing or of another type, tileEntity stays null and no slots
        // are added. tryCraft and m_6875_ both guard against that.
        BlockEntity tile = world.m_7702_(this.tilePos);
        if (tile instanceof AugmentStationTileEntity stationEntity) {
            this.tileEntity = stationEntity;
            initSlots(playerInventory);
        } else {
            this.tileEntity = null;
        }
    }

    private void initSlots(Inventory playerInventory) {
        Point inventoryOffset = getOffset();
        int invXOffset = inventoryOffset.x;

        // Add player inventory (27 slots)
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                // Inventory indices 9 to 35 hold the main grid: row 0 column 0 is 9, and row 2
                // column 8 is 35.
                this.m_38897_(new TabSlot(
                        playerInventory,
                        column + row * 9 + 9, // +9 to skip hotbar
                        invXOffset + column * 18,
                        93 + row * 18
                ));
            }
        }

        // Add hotbar (9 slots)
        for (int hotbarSlot = 0; hotbarSlot < 9; ++hotbarSlot) {
            this.m_38897_(new TabSlot(
                    playerInventory,
                    hotbarSlot,
                    invXOffset + hotbarSlot * 18,
                    150
            ));
        }

        // Add input slots (0-5) - 6 slots in a grid layout
        OverSizedInventory inv = this.tileEntity.getInventory();
        for (int i = 0; i < 6; i++) {
            // The grid fills column by column: i 0 to 2 form the left column at x 8, and i 3 to 5
            // the right column at x 26, on rows y 23, 41 and 59.
            int col = i / 3;
            int row = i % 3;
            int x = SLOT_GRID_X + col * 18;
            int y = SLOT_GRID_Y + row * 18;
            this.m_38897_(new OverSizedTabSlot(inv, i, x, y));
        }

        // Add output slot (6) - positioned after 2 columns of input slots with spacing
        int slotWidth = 2; // 2 columns
        // 8 + 36 + 58 + 26 + 20 = 148. y 41 lines the output up with the middle input row.
        int outputX = SLOT_GRID_X + (slotWidth * 18) + 58 + 26 + 20;
        int outputY = 41;

        this.m_38897_(new OverSizedTabSlot(inv, 6, outputX, outputY) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                // Items can only be taken out of the output slot.
                return false; // Can't place items into output slot
            }
        });
    }

    public Point getOffset() {
        return new Point(SLOT_GRID_X, SLOT_GRID_Y);
    }

    /**
     * Attempts to craft the theme augment with the given theme.
     * Checks three-tier system: discovered themes -> tier -> recipe
     */
    public void tryCraft(ServerPlayer player, String selectedTheme) {
        if (this.tileEntity == null) {
            return;
        }

        Level level = player.f_19853_;
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        // Every check below returns without message and before anything is consumed, so a rejected
        // craft leaves all inventories as they were.
        DiscoveredThemesData themesData = DiscoveredThemesData.get(serverLevel);

        // Discovery Tier: Check if player discovered this theme
        if (!themesData.hasDiscovered(player.m_142081_(), selectedTheme)) {
            return;
        }

        // Tier System: Get theme entry from config
        Optional<AugmentStationConfig.ThemeEntry> themeEntryOpt = ModConfigs.AUGMENT_STATION.getThemeEntry(selectedTheme);
        if (themeEntryOpt.isEmpty()) {
            return;
        }

        AugmentStationConfig.ThemeEntry themeEntry = themeEntryOpt.get();

        // Recipe Tier: Get recipe for the theme's tier
        Optional<AugmentStationConfig.TierRecipe> recipeOpt = ModConfigs.AUGMENT_STATION.getRecipeForTier(themeEntry.tier);
        if (recipeOpt.isEmpty()) {
            return;
        }

        // Check if output slot is empty
        Slot outputSlot = this.m_38853_(OUTPUT_SLOT);
        // The craft is refused while the output holds anything, so a new augment never overwrites
        // an existing item.
        if (!outputSlot.m_7993_().m_41619_()) {
            return;
        }

        // Validate augment lore exists for the theme
        if (ModConfigs.THEME_AUGMENT_LORE == null || ModConfigs.THEME_AUGMENT_LORE.augments == null) {
            return;
        }
        List<ResourceLocation> subThemes = ModConfigs.THEME_AUGMENT_LORE.augments.get(selectedTheme);
        // This check also makes sure nextInt below never gets a zero bound.
        if (subThemes == null || subThemes.isEmpty()) {
            return;
        }

        // Convert recipe ingredients to ItemStacks for validation/consumption
        List<ItemStack> inputs = new ArrayList<>();
        for (AugmentStationConfig.RecipeIngredient ingredient : recipeOpt.get().ingredients) {
            Optional<ItemStack> stackOpt = ingredient.toItemStack();
            // One ingredient that cannot be converted cancels the whole craft.
            if (stackOpt.isEmpty()) {
                return; // Invalid ingredient
            }
            inputs.add(stackOpt.get());
        }

        // Check if player has all required items (from player inventory OR input slots)
        if (!InventoryUtil.consumeInputs(inputs, player.m_150109_(), this.tileEntity.getInventory(), true)) {
            return; // Validation failed
        }

        // Consume all required items
        InventoryUtil.consumeInputs(inputs, player.m_150109_(), this.tileEntity.getInventory(), false);

        // Pick random sub-theme from the lore list
        Random random = new Random();
        // Each listed sub-theme has an equal chance.
        ResourceLocation randomSubTheme = subThemes.get(random.nextInt(subThemes.size()));

        // Create augment item with specific sub-theme
        ItemStack outputAugment = AugmentItem.create(randomSubTheme);

        // Put augment into output slot
        this.m_38853_(OUTPUT_SLOT).m_5852_(outputAugment);

        // Play sound
        player.f_19853_.m_5594_(null, player.m_142538_(),
                SoundEvents.f_11671_, SoundSource.BLOCKS,
                0.6F, player.f_19853_.f_46441_.nextFloat() * 0.3F + 1.7F);

        // Sync container changes to clients
        this.m_38946_();
    }

    /**
     * Overridden to prevent inserting items into the output slot via shift-click
     */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        ItemStack itemstack = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);

        // Check if slot is null or not occupied - early exit
        if (slot == null || !slot.m_6657_()) {
            return itemstack;
        }

        ItemStack slotStack = slot.m_7993_();
        itemstack = slotStack.m_41777_();

        // If shift-clicking from player inventory to input slots (0-35)
        if (index >= PLAYER_INVENTORY_START && index < PLAYER_INVENTORY_END) {
            // Try to move to input slots (36-41), but NOT output slot (42)
            if (!this.moveOverSizedItemStackTo(slotStack, slot, INPUT_SLOT_START, OUTPUT_SLOT, false)) {
                return ItemStack.f_41583_;
            }
        }
        // If shift-clicking from input slots to player inventory
        else if (index >= INPUT_SLOT_START) {
            if (!this.moveOverSizedItemStackTo(slotStack, slot, PLAYER_INVENTORY_START, PLAYER_INVENTORY_END, false)) {
                return ItemStack.f_41583_;
            }
        }

        if (slotStack.m_41613_() == 0) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }

        // Returning empty when nothing moved tells the caller to stop repeating the shift-click.
        if (slotStack.m_41613_() == itemstack.m_41613_()) {
            return ItemStack.f_41583_;
        }

        slot.m_142406_(player, slotStack);
        return itemstack;
    }

    public BlockPos getTilePos() {
        return this.tilePos;
    }

    public AugmentStationTileEntity getTileEntity() {
        return this.tileEntity;
    }

    @Override
    public boolean m_6875_(Player player) {
        if (this.tileEntity == null) {
            return false;
        }
        return this.tileEntity.stillValid(this.player);
    }
}

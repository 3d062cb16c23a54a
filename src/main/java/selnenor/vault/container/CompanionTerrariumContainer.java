/*
 * Builds the inventory menu for a companion terrarium block in one of two layouts, picked by the
 * tab number. Tab 0 shows the tile's four companion items. Tabs 1 to 4 open one companion and
 * expose its relic, particle-trail and ancient-relic equipment as slots. Both layouts end with the
 * player's inventory and hotbar. The constructor reads the tile before building slots: it copies
 * companions for the overview, or takes a live reference to one companion and unpacks its
 * equipment into slot inventories. Overview edits are compared against syncedCompanions and
 * written back as copies, while each equipment slot's change handler writes its item into the
 * companion's data and stores that same stack back into the tile.
 */
package selnenor.vault.container;

import com.mojang.datafixers.util.Pair;

import selnenor.vault.block.entity.CompanionTerrariumTileEntity;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModContainers;
import selnenor.vault.init.ModSlotIcons;
import selnenor.vault.item.CompanionItem;
import selnenor.vault.item.CompanionParticleTrailItem;
import selnenor.vault.item.CompanionRelicItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The quick-move index arithmetic depends on the slot order that buildSlots sets. On tab 0 the
 * companion slots are 0-3 and the player slots 4-39. On a companion tab the relics are 0-3, the
 * trails 4-6, the ancient relic 7 and the player slots 8-43.
 */
public class CompanionTerrariumContainer extends AbstractContainerMenu {

    /**
     * These counts size the slot inventories and also fix the index ranges used in quick-move, so
     * changing one shifts every later range.
     */
    private static final int COMPANION_SLOTS = 4;
    private static final int RELIC_SLOTS     = 4;
    private static final int COSMETIC_SLOTS  = 3;
    private static final int ANCIENT_RELIC_SLOTS = 1;

    private final Level level;
    private final BlockPos pos;
    private final int activeTab; // 0=overview, 1-4=companion

    /** Slots 0-3: companion overview. */
    private final SimpleContainer companionInventory = new SimpleContainer(COMPANION_SLOTS);
    /** Slots 0-3: standard relic slots. */
    private final SimpleContainer relicInventory     = new SimpleContainer(RELIC_SLOTS);
    /**
     * Holds one entry per cosmetic trail slot; an empty entry corresponds to colour -1 in the
     * companion's data.
     */
    private final SimpleContainer trailInventory     = new SimpleContainer(COSMETIC_SLOTS);
    private final SimpleContainer ancientRelicInventory = new SimpleContainer(ANCIENT_RELIC_SLOTS);

    /** Companion stacks as last loaded from or written to the tile by the overview. */
    private final ItemStack[] syncedCompanions = new ItemStack[COMPANION_SLOTS];

    /** Live reference to the companion ItemStack in the tile. */
    private ItemStack activeCompanionStack = ItemStack.f_41583_;

    /**
     * Tab 3, for example, selects tile companion index 2. Any other non-zero tab leaves
     * activeCompanionStack empty, so the equipment slots are still built but every isUnlocked
     * check fails.
     */
    public CompanionTerrariumContainer(int id, Level level, BlockPos pos, Inventory player, int activeTab) {
        super(ModContainers.COMPANION_TERRARIUM_CONTAINER, id);
        this.level = level;
        this.pos = pos;
        this.activeTab = activeTab;

        CompanionTerrariumTileEntity tile = this.getTile();
        if (tile != null) {
            // load all companion items for the overview tab
            for (int i = 0; i < COMPANION_SLOTS; i++) {
                // The overview works on copies, so moving items in these slots does not touch the
                // tile until syncCompanionsToTile writes them back. syncedCompanions gets its own
                // second copy, so edits to the slot stack cannot alter the baseline it is compared
                // against.
                this.companionInventory.m_6836_(i, tile.getCompanion(i).m_41777_());
                this.syncedCompanions[i] = this.companionInventory.m_8020_(i).m_41777_();
            }

            if (activeTab >= 1 && activeTab <= 4) {
                int idx = activeTab - 1;
                // This stack is not copied: the slot change handlers edit it in place, and
                // syncActiveCompanionToTile hands the same object back to the tile.
                this.activeCompanionStack = tile.getCompanion(idx);
                if (!this.activeCompanionStack.m_41619_()) {
                    // Migrate legacy world data onto the item.
                    CompanionItem.migrateFromWorldData(this.activeCompanionStack);
                    // Migration runs first, so the equipment read here comes from the item's data
                    // after any world data has been moved onto it.
                    this.loadCompanionSlots();
                }
            }
        }

        // Slots are built after loading, so the slot inventories already hold the companion's
        // equipment when the menu's slots are created.
        this.buildSlots(player);

        if (activeTab == 0) {
            // The callback is attached only on the overview tab, and only after the initial fill
            // above, so loading from the tile can never trigger a write back to it.
            this.companionInventory.m_19164_(c -> this.syncCompanionsToTile());
        }
    }

    // -------------------------------------
    // Data sync
    // -------------------------------------

    private void loadCompanionSlots() {
        // Returns early when the tab's stack is empty or not a companion, leaving every equipment
        // inventory empty.
        if (!(this.activeCompanionStack.m_41720_() instanceof CompanionItem)) return;

        for (int i = 0; i < RELIC_SLOTS; i++) {
            int slot = i;
            // A relic index with no stored relic is left empty, so unfilled indices between filled
            // ones stay in place.
            CompanionItem.getRelic(this.activeCompanionStack, slot).ifPresent(mods ->
                this.relicInventory.m_6836_(slot, CompanionRelicItem.create(mods)));
        }
        for (int i = 0; i < COSMETIC_SLOTS; i++) {
            int colour = CompanionItem.getCosmeticColour(this.activeCompanionStack, i);
            // A colour of -1 marks an unused trail slot, matching what TrailSlot writes when it is
            // emptied; a stored colour without a trail type is also skipped.
            if (colour != -1) {
                CompanionParticleTrailItem.TrailType type =
                    CompanionItem.getCosmeticTrailType(this.activeCompanionStack, i);
                if (type != null) {
                    this.trailInventory.m_6836_(i, CompanionParticleTrailItem.create(colour, type));
                }
            }
        }
        // Load ancient relic
        CompanionItem.getAncientRelic(this.activeCompanionStack).ifPresent(mods -> {
            ItemStack relic = CompanionRelicItem.create(mods);
            // The rebuilt relic is flagged ancient so that AncientRelicSlot's acceptance test and
            // the quick-move routing both treat it as an ancient relic.
            CompanionRelicItem.setAncient(relic, true);
            this.ancientRelicInventory.m_6836_(0, relic);
        });
    }

    // -------------------------------------
    // Slot creation
    // -------------------------------------

    private void buildSlots(Inventory player) {
        // On tab 0, companion slot i sits at y = 20 + 20i, so slot 3 is at y 80.
        if (this.activeTab == 0) {
            for (int i = 0; i < COMPANION_SLOTS; i++) {
                this.m_38897_(new CompanionSlot(this.companionInventory, i, 8, 20 + i * 20));
            }
        } else {
            for (int i = 0; i < RELIC_SLOTS; i++) {
                // Relic slot i is at x 8, y = 19 + 18i, giving 19, 37, 55 and 73.
                this.m_38897_(new RelicSlot(this.relicInventory, i, 8, 19 + i * 18));
            }
            for (int i = 0; i < COSMETIC_SLOTS; i++) {
                // Trail slot i is at x 80, y = 1 + 18(i + 1), giving 19, 37 and 55; the ancient
                // relic at y 73 continues the same column in 18-unit steps.
                this.m_38897_(new TrailSlot(this.trailInventory, i, 80, 1 + (i + 1) * 18));
            }
            // Ancient relic slot below particle trail slots
            this.m_38897_(new AncientRelicSlot(this.ancientRelicInventory, 0, 80, 73));
        }

        // Player inventory (9-35) + hotbar (0-8)
        final int invX = 8;
        final int invY = 125;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // The inventory index col + row*9 + 9 covers player indices 9-35. For row 1, col 2
                // that is index 20, drawn at x 44, y 143.
                this.m_38897_(new Slot(player, col + row * 9 + 9, invX + col * 18, invY + row * 18));
            }
        }
        for (int h = 0; h < 9; h++) {
            // Hotbar indices 0-8 sit 58 below the grid top, at y 183, below the three inventory
            // rows.
            this.m_38897_(new Slot(player, h, invX + h * 18, invY + 58));
        }
    }

    // -------------------------------------
    // Sync helpers
    // -------------------------------------

    private void syncCompanionsToTile() {
        // Looks the tile up again instead of keeping a reference, so a removed block simply ends
        // the sync.
        CompanionTerrariumTileEntity tile = getTile();
        if (tile == null) return;
        for (int i = 0; i < COMPANION_SLOTS; i++) {
            ItemStack current = this.companionInventory.m_8020_(i);
            // An entry is null only when no tile was present at construction, and such slots are
            // always written. A slot whose stack still matches its last-synced copy under
            // ItemStack.m_41728_ is skipped, so one change rewrites only the slots that differ.
            if (this.syncedCompanions[i] != null && ItemStack.m_41728_(current, this.syncedCompanions[i])) continue;
            // The tile and syncedCompanions each get a fresh copy, so neither shares a stack with
            // the slot.
            tile.setCompanion(i, current.m_41777_());
            this.syncedCompanions[i] = current.m_41777_();
        }
    }

    private void syncActiveCompanionToTile() {
        // Only companion tabs 1-4 have an active stack to store. The tile index is the tab minus
        // one, as in the constructor.
        if (this.activeTab < 1 || this.activeTab > 4) return;
        CompanionTerrariumTileEntity tile = this.getTile();
        if (tile == null) return;
        // Stores the live stack itself, the same object taken from the tile in the constructor,
        // after a slot handler has changed its data.
        tile.setCompanion(this.activeTab - 1, this.activeCompanionStack);
    }

    @Nullable
    private CompanionTerrariumTileEntity getTile() {
        // Looked up on each call, so every caller sees null once the block entity at pos is gone
        // or is of another type.
        BlockEntity be = this.level.m_7702_(this.pos);
        return be instanceof CompanionTerrariumTileEntity t ? t : null;
    }

    // -------------------------------------
    // Public accessors for the screen
    // -------------------------------------

    public BlockPos getPos() { return this.pos; }
    public int getActiveTab() { return this.activeTab; }
    public ItemStack getActiveCompanionStack() { return this.activeCompanionStack; }

    /** Returns the theme resource-location stored on the tile, or the configured default. */
    public ResourceLocation getThemeId() {
        CompanionTerrariumTileEntity tile = this.getTile();
        if (tile != null) return tile.getThemeId();
        // Without a tile, uses the configured default theme when the config is loaded, and
        // otherwise a fixed resource location.
        return ModConfigs.COMPANION_TERRARIUM != null
            ? ModConfigs.COMPANION_TERRARIUM.getDefaultThemeId()
            : new ResourceLocation("the_vault", "meadow");
    }

    /** Live companion stack from the tile, or the synced slot stack as fallback. */
    public ItemStack getCompanionInSlot(int index) {
        // An out-of-range index yields an empty stack instead of reaching the tile or the
        // inventory.
        if (index < 0 || index >= COMPANION_SLOTS) return ItemStack.f_41583_;
        CompanionTerrariumTileEntity tile = this.getTile();
        if (tile != null) {
            // Returns the tile's stack as is, so the result reflects changes made through any
            // menu, not only this menu's copies.
            return tile.getCompanion(index);
        }
        return this.companionInventory.m_8020_(index);
    }

    // -------------------------------------
    // Shift+click / quick-move
    // -------------------------------------

    @Override
    @NotNull
    public ItemStack m_7648_(Player player, int index) {
        // Returns an empty stack to end the quick-move whenever nothing moved. When something did
        // move, it returns a copy of the stack as it was before the move.
        Slot slot = this.f_38839_.get(index);
        if (slot == null || !slot.m_6657_()) return ItemStack.f_41583_;

        // Locked relic slots cannot be quick-moved out of
        if (this.activeTab >= 1) {
            // Only relic and ancient relic slots are checked for locks here; tab 0 has no such
            // slots.
            if (slot instanceof RelicSlot r && !r.isUnlocked()) return ItemStack.f_41583_;
            if (slot instanceof AncientRelicSlot a && !a.isUnlocked()) return ItemStack.f_41583_;
        }

        ItemStack slotStack  = slot.m_7993_();
        ItemStack original   = slotStack.m_41777_();
        // Tab 0 has 4 terrarium slots and a companion tab has 4 + 3 + 1 = 8, so the player slots
        // start at that index.
        int customSlotCount  = (this.activeTab == 0) ? COMPANION_SLOTS : (RELIC_SLOTS + COSMETIC_SLOTS + ANCIENT_RELIC_SLOTS);

        if (index < customSlotCount) {
            // Terrarium slot contents go to the player range, from customSlotCount to the end. The
            // last flag is true here, unlike the moves into the terrarium below.
            if (!this.m_38903_(slotStack, customSlotCount, this.f_38839_.size(), true)) {
                return ItemStack.f_41583_;
            }
        } else {
            if (this.activeTab == 0) {
                // On the overview, only companion items move in, and only into slots 0-3; any
                // other item stops the move.
                if (!(slotStack.m_41720_() instanceof CompanionItem)) return ItemStack.f_41583_;
                if (!this.m_38903_(slotStack, 0, COMPANION_SLOTS, false)) return ItemStack.f_41583_;
            } else {
                // Route to ancient relic slot or appropriate tab slot
                if (slotStack.m_41720_() instanceof CompanionRelicItem) {
                    // Ancient relics target only slot 7, the range from 7 to 8, while ordinary
                    // relics target slots 0-3.
                    if (CompanionRelicItem.isAncient(slotStack)) {
                        // RELIC_SLOTS(4) + COSMETIC_SLOTS(3) = 7
                        int ancientStart = RELIC_SLOTS + COSMETIC_SLOTS;
                        if (!this.m_38903_(slotStack, ancientStart, ancientStart + 1, false)) return ItemStack.f_41583_;
                    } else {
                        if (!this.m_38903_(slotStack, 0, RELIC_SLOTS, false)) return ItemStack.f_41583_;
                    }
                } else if (slotStack.m_41720_() instanceof CompanionParticleTrailItem) {
                    // Trails target slots 4-6, and any other item type is not moved.
                    if (!this.m_38903_(slotStack, RELIC_SLOTS, RELIC_SLOTS + COSMETIC_SLOTS, false)) return ItemStack.f_41583_;
                } else {
                    return ItemStack.f_41583_;
                }
            }
        }

        // If the whole stack moved, the slot is emptied. Otherwise its change hook runs, which for
        // equipment slots rewrites the companion's data and syncs the tile.
        if (slotStack.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
        else slot.m_6654_();
        return original;
    }

    /**
     * Empty relic slots still take normal clicks, so relics can be placed by hand, and trail slots
     * are not filtered at all. The range test keeps negative or too-large ids away from the slot
     * list lookup.
     */
    @Override
    public void m_150399_(int slotId, int button, @NotNull ClickType clickType, @NotNull Player player) {
        // A filled relic or ancient relic slot gives its relic up to a shift-click (quick-move) only.
        if (clickType != ClickType.QUICK_MOVE && slotId >= 0 && slotId < this.f_38839_.size()
            && (this.f_38839_.get(slotId) instanceof RelicSlot || this.f_38839_.get(slotId) instanceof AncientRelicSlot)
            && this.f_38839_.get(slotId).m_6657_()) return;
        super.m_150399_(slotId, button, clickType, player);
    }

    /**
     * Returns false as soon as the tile is gone. Otherwise it compares the player's distance value
     * from the block centre, with each coordinate offset by 0.5, against 64.0.
     */
    @Override
    public boolean m_6875_(@NotNull Player player) {
        CompanionTerrariumTileEntity tile = this.getTile();
        if (tile == null) return false;
        return player.m_20275_(this.pos.m_123341_() + 0.5, this.pos.m_123342_() + 0.5, this.pos.m_123343_() + 0.5) <= 64.0;
    }

    // -------------------------------------
    // Slot implementations
    // -------------------------------------

    /** A slot that only accepts CompanionItems and holds a single item. */
    public class CompanionSlot extends Slot {
        public CompanionSlot(SimpleContainer inv, int index, int x, int y) {
            super(inv, index, x, y);
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            // The empty-slot test means a companion can't be placed into an occupied slot.
            return stack.m_41720_() instanceof CompanionItem && !this.m_6657_();
        }

        @Override
        public int m_6641_() { return 1; }
    }

    /** Relic slot gated by the companion's unlocked relic slot count. */
    public class RelicSlot extends Slot {
        /**
         * Equal to the slot's inventory index, and used to address the relic entry on the
         * companion.
         */
        private final int relicIndex;

        public RelicSlot(SimpleContainer inv, int index, int x, int y) {
            super(inv, index, x, y);
            this.relicIndex = index;
        }

        public boolean isUnlocked() {
            // A slot is unlocked when its index is below the companion's relic slot count: with a
            // count of 2, indices 0 and 1 are usable and 2 and 3 are locked. An empty or
            // non-companion active stack locks all four.
            return CompanionTerrariumContainer.this.activeCompanionStack.m_41720_() instanceof CompanionItem
                && this.relicIndex < CompanionItem.getRelicSlots(CompanionTerrariumContainer.this.activeCompanionStack);
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            // Placement also needs an empty slot, a non-ancient relic and a companion with more
            // than zero hearts.
            return isUnlocked() && stack.m_41720_() instanceof CompanionRelicItem && !CompanionRelicItem.isAncient(stack) && !this.m_6657_()
                && CompanionItem.getCompanionHearts(CompanionTerrariumContainer.this.activeCompanionStack) > 0;
        }

        /**
         * A locked slot refuses removal outright, in line with the lock check in m_7648_.
         */
        @Override
        public boolean m_8010_(Player player) {
            return isUnlocked(); // shift-click to remove only, see m_150399_
        }

        @Override
        public void m_6654_() {
            // The base handler runs first; the rest mirrors the slot's content into the
            // companion's data.
            super.m_6654_();
            if (!(CompanionTerrariumContainer.this.activeCompanionStack.m_41720_() instanceof CompanionItem)) return;
            
            ItemStack relic = this.m_7993_();
            if (relic.m_41619_()) {
                // An emptied slot is recorded as model 0 with no modifiers.
                CompanionItem.setRelic(CompanionTerrariumContainer.this.activeCompanionStack, this.relicIndex, 0, Collections.emptyList());
            } else {
                List<ResourceLocation> mods = CompanionRelicItem.getModifiers(relic);
                CompanionItem.setRelic(CompanionTerrariumContainer.this.activeCompanionStack, this.relicIndex, CompanionRelicItem.getModel(relic), mods);
            }
            // Pushes the edited companion stack back into the tile after every change.
            CompanionTerrariumContainer.this.syncActiveCompanionToTile();
        }

        public List<Component> getUnlockTooltip() {
            int level;
            // Maps each index to a level: 0 to 2, 1 to 4, 2 to 7, and 3 or any higher index to 9.
            // The method only builds text; isUnlocked reads the companion's relic slot count
            // instead.
            switch (this.relicIndex) {
                case 0: level = 2; break;
                case 1: level = 4; break;
                case 2: level = 7; break;
                default: level = 9; break;
            }
            List<Component> lines = new ArrayList<>();
            lines.add(new TextComponent("Locked Relic Slot").m_130940_(ChatFormatting.RED));
            lines.add(new TextComponent("Unlocks at level " + level).m_130940_(ChatFormatting.GRAY));
            return lines;
        }

        @Override
        @Nullable
        public Pair<ResourceLocation, ResourceLocation> m_7543_() {
            // A locked slot gets null instead of the relic slot icon.
            if (!this.isUnlocked()) return null;
            return Pair.of(InventoryMenu.f_39692_, ModSlotIcons.COMPANION_RELIC_SLOTS);
        }
    }

    /** Cosmetic particle-trail slot gated by the companion's unlocked cosmetic slot count. */
    public class TrailSlot extends Slot {
        private final int trailIndex;

        public TrailSlot(SimpleContainer inv, int index, int x, int y) {
            super(inv, index, x, y);
            this.trailIndex = index;
        }

        public boolean isUnlocked() {
            // Follows the same rule as relics, against the cosmetic slot count: with a count of 1,
            // only trail index 0 is open.
            return CompanionTerrariumContainer.this.activeCompanionStack.m_41720_() instanceof CompanionItem
                && this.trailIndex < CompanionItem.getCosmeticSlots(CompanionTerrariumContainer.this.activeCompanionStack);
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            // Unlike relic slots, this class does not override removal, and m_150399_ does not
            // filter trail slots.
            return isUnlocked() && stack.m_41720_() instanceof CompanionParticleTrailItem && !this.m_6657_()
                && CompanionItem.getCompanionHearts(CompanionTerrariumContainer.this.activeCompanionStack) > 0;
        }

        @Override
        public void m_6654_() {
            super.m_6654_();
            if (!(CompanionTerrariumContainer.this.activeCompanionStack.m_41720_() instanceof CompanionItem)) return;
            
            ItemStack stack = this.m_7993_();
            if (stack.m_41619_()) {
                // Colour -1 and a null type are the empty markers that loadCompanionSlots skips on
                // the next open.
                CompanionItem.setCosmeticColour(CompanionTerrariumContainer.this.activeCompanionStack, this.trailIndex, -1);
                CompanionItem.setCosmeticTrailType(CompanionTerrariumContainer.this.activeCompanionStack, this.trailIndex, null);
            } else {
                CompanionItem.setCosmeticColour(CompanionTerrariumContainer.this.activeCompanionStack, this.trailIndex, CompanionParticleTrailItem.getColour(stack));
                CompanionItem.setCosmeticTrailType(CompanionTerrariumContainer.this.activeCompanionStack, this.trailIndex, CompanionParticleTrailItem.getType(stack));
            }
            CompanionTerrariumContainer.this.syncActiveCompanionToTile();
        }

        public List<Component> getUnlockTooltip() {
            int level;
            // Maps index 0 to level 3, index 1 to level 6, and index 2 or higher to level 10.
            switch (this.trailIndex) {
                case 0: level = 3; break;
                case 1: level = 6; break;
                default: level = 10; break;
            }
            List<Component> lines = new ArrayList<>();
            lines.add(new TextComponent("Locked Particle Slot").m_130940_(ChatFormatting.RED));
            lines.add(new TextComponent("Unlocks at level " + level).m_130940_(ChatFormatting.GRAY));
            return lines;
        }

        @Override
        @Nullable
        public Pair<ResourceLocation, ResourceLocation> m_7543_() {
            // A locked slot gets null; an unlocked one gets the trail placeholder icon.
            if (!this.isUnlocked()) return null;
            return Pair.of(InventoryMenu.f_39692_, ModSlotIcons.COMPANION_TRAIL_NO_ITEM);
        }
    }

    /** Ancient relic slot gated by the companion's ancient relic slot count. */
    public class AncientRelicSlot extends Slot {
        public AncientRelicSlot(SimpleContainer inv, int index, int x, int y) {
            super(inv, index, x, y);
        }

        public boolean isUnlocked() {
            // Unlocked whenever the companion reports at least one ancient relic slot; the only
            // such slot is index 0.
            return CompanionTerrariumContainer.this.activeCompanionStack.m_41720_() instanceof CompanionItem
                && CompanionItem.getAncientRelicSlots(CompanionTerrariumContainer.this.activeCompanionStack) > 0;
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            // Accepts only relics flagged ancient, the reverse of RelicSlot's test, so the two
            // kinds never share a slot.
            return isUnlocked() && stack.m_41720_() instanceof CompanionRelicItem
                && CompanionRelicItem.isAncient(stack) && !this.m_6657_()
                && CompanionItem.getCompanionHearts(CompanionTerrariumContainer.this.activeCompanionStack) > 0;
        }

        @Override
        public boolean m_8010_(Player player) {
            return isUnlocked(); // shift-click to remove only, see m_150399_
        }

        @Override
        public void m_6654_() {
            super.m_6654_();
            if (!(CompanionTerrariumContainer.this.activeCompanionStack.m_41720_() instanceof CompanionItem)) return;
            
            ItemStack stack = this.m_7993_();
            if (stack.m_41619_()) {
                // Removal stores model 0 with no modifiers, the same empty form that standard
                // relics use.
                CompanionItem.setAncientRelic(CompanionTerrariumContainer.this.activeCompanionStack, 0, Collections.emptyList());
            } else {
                List<ResourceLocation> mods = CompanionRelicItem.getModifiers(stack);
                CompanionItem.setAncientRelic(CompanionTerrariumContainer.this.activeCompanionStack, CompanionRelicItem.getModel(stack), mods);
            }
            // As with the other slots, the live stack is stored back into the tile.
            CompanionTerrariumContainer.this.syncActiveCompanionToTile();
        }

        public List<Component> getUnlockTooltip() {
            List<Component> lines = new ArrayList<>();
            lines.add(new TextComponent("Locked Ancient Relic Slot").m_130940_(ChatFormatting.RED));
            lines.add(new TextComponent("Unlocks at level 10").m_130940_(ChatFormatting.GRAY));
            return lines;
        }

        @Override
        @Nullable
        public Pair<ResourceLocation, ResourceLocation> m_7543_() {
            if (!this.isUnlocked()) return null;
            return Pair.of(InventoryMenu.f_39692_, ModSlotIcons.COMPANION_ANCIENT_RELIC_SLOT);
        }
    }

    // -------------------------------------
    // Provider
    // -------------------------------------

    public static class Provider implements MenuProvider {

        /**
         * Position and tab are fixed at construction and passed to every menu this provider
         * creates.
         */
        private final BlockPos pos;
        private final int tabIndex;

        public Provider(BlockPos pos) {
            // Without a tab, the overview, tab 0, is opened.
            this(pos, 0);
        }

        public Provider(BlockPos pos, int tabIndex) {
            this.pos = pos;
            this.tabIndex = tabIndex;
        }

        public Component m_5446_() {
            return new TextComponent("Companion Terrarium");
        }

        @Nullable
        public AbstractContainerMenu m_7208_(int id, Inventory inv, Player player) {
            // Builds the menu against the player's own level, so the tile is read from the world
            // the player is in.
            return new CompanionTerrariumContainer(id, player.f_19853_, this.pos, inv, this.tabIndex);
        }
    }
}

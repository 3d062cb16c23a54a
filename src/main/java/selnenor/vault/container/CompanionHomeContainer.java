/*
 * Presents the companion stored in a companion home block as editable slots: four relic slots,
 * three particle-trail slots and one ancient relic slot, followed by the player's inventory. On
 * opening, the constructor migrates the stored companion, writes it back to the block entity, and
 * unpacks its relics and trails into three SimpleContainers that exist only for this menu. When a
 * custom slot changes, it writes its contents back into the companion's data and pushes the
 * companion to the block entity, so the item stack holds the lasting state rather than the
 * containers. Slots accept items only when the companion's slot counts unlock them and its hearts
 * are above zero.
 */
package selnenor.vault.container;

import com.mojang.datafixers.util.Pair;

import selnenor.vault.block.entity.CompanionHomeTileEntity;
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
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CompanionHomeContainer extends AbstractContainerMenu {
    /**
     * These counts match the SimpleContainer sizes below and fix the menu indices: relics 0 to 3,
     * trails 4 to 6, ancient relic 7, then player slots from 8 onward.
     */
    private static final int RELIC_SLOTS = 4;
    private static final int COSMETIC_SLOTS = 3;
    private static final int ANCIENT_RELIC_SLOTS = 1;
    private final Level level;
    private final BlockPos pos;
    private final SimpleContainer relicInventory = new SimpleContainer(4);
    private final SimpleContainer trailInventory = new SimpleContainer(3);
    private final SimpleContainer ancientRelicInventory = new SimpleContainer(1);
    /**
     * Read from the block entity when the menu opens; the slot classes edit this stack, and
     * m_6875_ fails once the block's companion no longer matches it.
     */
    private final ItemStack companionStack;

    public CompanionHomeContainer(int id, Level level, BlockPos pos, Inventory inv) {
        super(ModContainers.COMPANION_HOME_CONTAINER, id);
        this.level = level;
        this.pos = pos;
        ItemStack initialStack = getStack(level, pos);
        // An empty stack means no companion is stored, so the migration and the write-back are
        // skipped.
        if (!initialStack.m_41619_()) {
            CompanionItem.migrateFromWorldData(initialStack);

            BlockEntity be = level.m_7702_(pos);
            if (be instanceof CompanionHomeTileEntity home) {
                // The migrated stack is copied before it is handed to the block entity, and
                // companionStack is then re-read through getStack, so the menu edits what the
                // block now holds.
                ItemStack migratedCopy = initialStack.m_41777_();
                home.setCompanion(migratedCopy);
            }
        }

        this.companionStack = getStack(level, pos);

        // Without a CompanionItem the three containers stay empty and every custom slot reports
        // itself locked.
        if (this.companionStack.m_41720_() instanceof CompanionItem) {
            for (int i = 0; i < this.relicInventory.m_6643_(); i++) {
                // Copied into an effectively final local so the lambda below can capture it.
                int slot = i;
                CompanionItem.getRelic(this.companionStack, slot)
                        .ifPresent(mods -> this.relicInventory.m_6836_(slot, CompanionRelicItem.create(mods)));
            }

            for (int i = 0; i < this.trailInventory.m_6643_(); i++) {
                int colour = CompanionItem.getCosmeticColour(this.companionStack, i);
                // A colour of -1 marks an empty trail slot, the same value TrailSlot writes when
                // it is cleared; a null trail type also leaves the slot empty.
                if (colour != -1) {
                    CompanionParticleTrailItem.TrailType type = CompanionItem.getCosmeticTrailType(this.companionStack, i);
                    if (type != null) {
                        this.trailInventory.m_6836_(i, CompanionParticleTrailItem.create(colour, type));
                    }
                }
            }

            CompanionItem.getAncientRelic(this.companionStack)
                    .ifPresent(mods -> {
                        ItemStack relicStack = CompanionRelicItem.create(mods);
                        // Relic items rebuilt here are flagged ancient so that AncientRelicSlot's
                        // acceptance rule and the quick-move routing both treat them as belonging
                        // in slot 7.
                        CompanionRelicItem.setAncient(relicStack, true);
                        this.ancientRelicInventory.m_6836_(0, relicStack);
                    });
        }

        buildSlots(inv.f_35978_);
    }

    public CompanionHomeContainer(int id, Inventory inv, FriendlyByteBuf buf) {
        // Rebuilds the menu from the block position in the buffer, using the level of the
        // inventory's player, which is the same Player that buildSlots receives.
        this(id, inv.f_35978_.f_19853_, buf.m_130135_(), inv);
    }

    public ItemStack m_7648_(Player player, int index) {
        Slot slot = this.f_38839_.get(index);

        // Items in relic and ancient relic slots are never quick-moved: both branches return empty
        // and leave the slot untouched.
        if (slot instanceof RelicSlot || slot instanceof AncientRelicSlot) {
            if (!slot.m_6657_()) return ItemStack.f_41583_;

            return ItemStack.f_41583_;
        }

        ItemStack itemstack = ItemStack.f_41583_;
        if (slot != null && slot.m_6657_()) {
            ItemStack itemstack1 = slot.m_7993_();
            itemstack = itemstack1.m_41777_();

            // Indices below 8 are the menu's own slots, and of those only trail slots 4 to 6 reach
            // this point.
            int containerSlots = 8;

            if (index < containerSlots) {
                // Trail items go back into the player slots, from index 8 to the end of the slot
                // list.
                if (!this.m_38903_(itemstack1, containerSlots, this.f_38839_.size(), true)) {
                    return ItemStack.f_41583_;
                }
            } else {
                // Items from the player's inventory are routed by type: ancient relics to slot 7,
                // other relics to slots 0 to 3, trails to slots 4 to 6, and anything else stays
                // where it is.
                if (itemstack1.m_41720_() instanceof CompanionRelicItem) {
                    if (CompanionRelicItem.isAncient(itemstack1)) {
                        int ancientStart = 7;
                        if (!this.m_38903_(itemstack1, ancientStart, ancientStart + ANCIENT_RELIC_SLOTS, false)) {
                            return ItemStack.f_41583_;
                        }
                    } else {
                        if (!this.m_38903_(itemstack1, 0, RELIC_SLOTS, false)) {
                            return ItemStack.f_41583_;
                        }
                    }
                } else if (itemstack1.m_41720_() instanceof CompanionParticleTrailItem) {
                    if (!this.m_38903_(itemstack1, RELIC_SLOTS, RELIC_SLOTS + COSMETIC_SLOTS, false)) {
                        return ItemStack.f_41583_;
                    }
                } else {
                    return ItemStack.f_41583_;
                }
            }

            // When a trail slot is the source, this runs TrailSlot's change handler, which clears
            // or updates the companion's trail data and syncs it to the block.
            if (itemstack1.m_41619_()) {
                slot.m_5852_(ItemStack.f_41583_);
            } else {
                slot.m_6654_();
            }
        }
        return itemstack;
    }

    /**
     * Adds slots in the order that fixes the indices m_7648_ relies on, so reordering them would
     * misroute quick moves. The three main inventory rows come before the hotbar, which sits at y
     * 171 (113 + 58).
     */
    private void buildSlots(Player player) {
        for (int row = 0; row < RELIC_SLOTS; row++) {
            this.m_38897_(new RelicSlot(this.relicInventory, row, 8, 19 + row * 18));
        }

        for (int i = 0; i < COSMETIC_SLOTS; i++) {
            this.m_38897_(new TrailSlot(this.trailInventory, i, 80, 1 + (i + 1) * 18));
        }

        // Sits in the trail column one row below the last trail slot, at y = 1 + 4 × 18 = 73.
        this.m_38897_(new AncientRelicSlot(this.ancientRelicInventory, 0, 80, 1 + (COSMETIC_SLOTS + 1) * 18));

        int invX = 8;
        int invY = 113;

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.m_38897_(new Slot(player.m_150109_(), col + row * 9 + 9, invX + col * 18, invY + row * 18));
            }
        }

        for (int h = 0; h < 9; h++) {
            this.m_38897_(new Slot(player.m_150109_(), h, invX + h * 18, invY + 58));
        }
    }

    public class RelicSlot extends Slot {
        private final int relicIndex;

        public RelicSlot(SimpleContainer inv, int index, int x, int y) {
            super(inv, index, x, y);
            this.relicIndex = index;
        }

        /**
         * Slot index 2 is unlocked only when CompanionItem.getRelicSlots reports at least 3, so a
         * count of 2 opens slots 0 and 1 only.
         */
        public boolean isUnlocked() {
            return CompanionHomeContainer.this.companionStack.m_41720_() instanceof CompanionItem
                    && this.relicIndex < CompanionItem.getRelicSlots(CompanionHomeContainer.this.companionStack);
        }

        /**
         * Accepts a non-ancient relic into an unlocked slot while the companion has hearts above
         * zero; the occupancy test stops anything being added to a slot that already holds an
         * item.
         */
        public boolean m_5857_(ItemStack stack) {
            return this.isUnlocked()
                    && stack.m_41720_() instanceof CompanionRelicItem
                    && !CompanionRelicItem.isAncient(stack)
                    && !this.m_6657_()
                    && CompanionItem.getCompanionHearts(CompanionHomeContainer.this.companionStack) > 0;
        }

        public boolean m_8010_(Player player) {
            // Removal needs the slot to be unlocked and player.m_6144_() to return true.
            return this.isUnlocked() && player.m_6144_();
        }

        public void m_6654_() {
            super.m_6654_();

            // When the stored stack is not a companion there is nothing to write back to.
            if (!(CompanionHomeContainer.this.companionStack.m_41720_() instanceof CompanionItem)) return;

            ItemStack stack = this.m_7993_();

            // An emptied slot is saved as model 0 with no modifiers.
            if (stack.m_41619_()) {
                CompanionItem.setRelic(CompanionHomeContainer.this.companionStack, this.relicIndex, 0, Collections.emptyList());
            } else {
                List<ResourceLocation> mods = CompanionRelicItem.getModifiers(stack);
                CompanionItem.setRelic(CompanionHomeContainer.this.companionStack, this.relicIndex, CompanionRelicItem.getModel(stack), mods);
            }

            // Every slot change is pushed to the block entity immediately, so the block holds the
            // edited companion without waiting for the menu to close.
            CompanionHomeContainer.this.syncCompanionToTile();
        }

        public List<Component> getUnlockTooltip() {
            // The level shown here is text only, and the real unlock comes from getRelicSlots:
            // index 0 shows 2, index 1 shows 4, index 2 shows 7, and 3 or higher shows 9.
            int level = switch (this.relicIndex) {
                case 0 -> 2;
                case 1 -> 4;
                case 2 -> 7;
                default -> 9;
            };

            List<Component> tooltip = new ArrayList<>();
            tooltip.add(new TextComponent("Locked Relic Slot").m_130940_(ChatFormatting.RED));
            tooltip.add(new TextComponent("Unlocks at level " + level).m_130940_(ChatFormatting.GRAY));
            return tooltip;
        }

        @Nullable
        @Override
        public Pair<ResourceLocation, ResourceLocation> m_7543_() {
            // Returns no background icon for a locked slot, so only unlocked slots show the relic
            // placeholder.
            if (!this.isUnlocked()) return null;
            return Pair.of(InventoryMenu.f_39692_, ModSlotIcons.COMPANION_RELIC_SLOTS);
        }
    }

    public class TrailSlot extends Slot {
        private final int trailIndex;

        public TrailSlot(SimpleContainer inv, int index, int x, int y) {
            super(inv, index, x, y);
            this.trailIndex = index;
        }

        public boolean isUnlocked() {
            return CompanionHomeContainer.this.companionStack.m_41720_() instanceof CompanionItem
                    && this.trailIndex < CompanionItem.getCosmeticSlots(CompanionHomeContainer.this.companionStack);
        }

        public boolean m_5857_(ItemStack stack) {
            // Uses the same rules as RelicSlot, minus the ancient test, checked against the
            // cosmetic slot count; unlike the two relic slots, TrailSlot does not override
            // m_8010_.
            return this.isUnlocked()
                    && stack.m_41720_() instanceof CompanionParticleTrailItem
                    && !this.m_6657_()
                    && CompanionItem.getCompanionHearts(CompanionHomeContainer.this.companionStack) > 0;
        }

        public void m_6654_() {
            super.m_6654_();

            if (!(CompanionHomeContainer.this.companionStack.m_41720_() instanceof CompanionItem)) return;

            ItemStack stack = this.m_7993_();

            if (stack.m_41619_()) {
                // Clearing writes colour -1 and a null type, which the constructor reads back as
                // an empty slot.
                CompanionItem.setCosmeticColour(CompanionHomeContainer.this.companionStack, this.trailIndex, -1);
                CompanionItem.setCosmeticTrailType(CompanionHomeContainer.this.companionStack, this.trailIndex, null);
            } else {
                CompanionItem.setCosmeticColour(CompanionHomeContainer.this.companionStack, this.trailIndex, CompanionParticleTrailItem.getColour(stack));
                CompanionItem.setCosmeticTrailType(CompanionHomeContainer.this.companionStack, this.trailIndex, CompanionParticleTrailItem.getType(stack));
            }

            CompanionHomeContainer.this.syncCompanionToTile();
        }

        public List<Component> getUnlockTooltip() {
            // Index 0 shows level 3, index 1 shows 6, and any other index shows 10; the real
            // unlock uses getCosmeticSlots.
            int level = switch (this.trailIndex) {
                case 0 -> 3;
                case 1 -> 6;
                default -> 10;
            };

            List<Component> tooltip = new ArrayList<>();
            tooltip.add(new TextComponent("Locked Particle Slot").m_130940_(ChatFormatting.RED));
            tooltip.add(new TextComponent("Unlocks at level " + level).m_130940_(ChatFormatting.GRAY));
            return tooltip;
        }

        @Nullable
        @Override
        public Pair<ResourceLocation, ResourceLocation> m_7543_() {
            if (!this.isUnlocked()) return null;
            return Pair.of(InventoryMenu.f_39692_, ModSlotIcons.COMPANION_TRAIL_NO_ITEM);
        }
    }

    public class AncientRelicSlot extends Slot {
        public AncientRelicSlot(SimpleContainer inv, int index, int x, int y) {
            super(inv, index, x, y);
        }

        public boolean isUnlocked() {
            // Unlocked whenever the companion reports any ancient relic slots, however many.
            return CompanionHomeContainer.this.companionStack.m_41720_() instanceof CompanionItem
                    && CompanionItem.getAncientRelicSlots(CompanionHomeContainer.this.companionStack) > 0;
        }

        public boolean m_5857_(ItemStack stack) {
            // Accepts only relics flagged ancient, the reverse of RelicSlot's rule.
            return this.isUnlocked()
                    && stack.m_41720_() instanceof CompanionRelicItem
                    && CompanionRelicItem.isAncient(stack)
                    && !this.m_6657_()
                    && CompanionItem.getCompanionHearts(CompanionHomeContainer.this.companionStack) > 0;
        }

        public boolean m_8010_(Player player) {
            return this.isUnlocked() && player.m_6144_();
        }

        public void m_6654_() {
            super.m_6654_();

            if (!(CompanionHomeContainer.this.companionStack.m_41720_() instanceof CompanionItem)) return;

            ItemStack stack = this.m_7993_();

            if (stack.m_41619_()) {
                // An emptied ancient slot is stored as model 0 with no modifiers, as RelicSlot
                // does.
                CompanionItem.setAncientRelic(CompanionHomeContainer.this.companionStack, 0, Collections.emptyList());
            } else {
                List<ResourceLocation> mods = CompanionRelicItem.getModifiers(stack);
                CompanionItem.setAncientRelic(CompanionHomeContainer.this.companionStack, CompanionRelicItem.getModel(stack), mods);
            }

            CompanionHomeContainer.this.syncCompanionToTile();
        }

        public List<Component> getUnlockTooltip() {
            List<Component> tooltip = new ArrayList<>();
            tooltip.add(new TextComponent("Locked Ancient Relic Slot").m_130940_(ChatFormatting.RED));
            tooltip.add(new TextComponent("Unlocks at level 10").m_130940_(ChatFormatting.GRAY));
            return tooltip;
        }

        @Nullable
        @Override
        public Pair<ResourceLocation, ResourceLocation> m_7543_() {
            if (!this.isUnlocked()) return null;
            return Pair.of(InventoryMenu.f_39692_, ModSlotIcons.COMPANION_ANCIENT_RELIC_SLOT);
        }
    }

    /**
     * Does nothing when the block at pos is no longer a companion home.
     */
    private void syncCompanionToTile() {
        BlockEntity be = this.level.m_7702_(this.pos);
        if (be instanceof CompanionHomeTileEntity home) {
            home.setCompanion(this.companionStack);
        }
    }

    /**
     * Returns an empty stack when there is no companion home at the position, which the
     * constructor treats as no companion.
     */
    private static ItemStack getStack(Level level, BlockPos pos) {
        BlockEntity be = level.m_7702_(pos);
        if (be instanceof CompanionHomeTileEntity home) {
            return home.getCompanion();
        }
        return ItemStack.f_41583_;
    }

    public ItemStack getCompanionStack() {
        return this.companionStack;
    }

    public BlockPos getPos() {
        return this.pos;
    }

    public boolean m_6875_(@NotNull Player player) {
        BlockEntity be = this.level.m_7702_(this.pos);
        if (be instanceof CompanionHomeTileEntity home) {
            // Any difference between the block's companion and this menu's stack ends validity.
            // Otherwise the player must be within the m_20275_ limit of 64.0, measured from the
            // block centre (+0.5 on each axis).
            if (!ItemStack.m_41728_(home.getCompanion(), this.getCompanionStack())) return false;
            return player.m_20275_(this.pos.m_123341_() + 0.5, this.pos.m_123342_() + 0.5, this.pos.m_123343_() + 0.5) <= 64.0;
        }
        // A missing or replaced block entity always invalidates the menu.
        return false;
    }

    public static class Provider implements MenuProvider {
        private final BlockPos pos;

        public Provider(BlockPos pos) {
            this.pos = pos;
        }

        @Override
        public Component m_5446_() {
            return new TextComponent("Companion Home");
        }

        @Override
        public AbstractContainerMenu m_7208_(int id, Inventory inv, Player player) {
            // Builds the menu against the opening player's level and the stored position.
            return new CompanionHomeContainer(id, player.f_19853_, this.pos, inv);
        }
    }
}

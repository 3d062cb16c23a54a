// Stand-in for Minecraft 1.18.2: net.minecraft.world.inventory.InventoryMenu (only what the mod uses).
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public static final ResourceLocation f_39692_ = new ResourceLocation("textures/atlas/blocks.png");
    public static final ResourceLocation f_39693_ = new ResourceLocation("item/empty_armor_slot_helmet");
    public static final ResourceLocation f_39694_ = new ResourceLocation("item/empty_armor_slot_chestplate");
    public static final ResourceLocation f_39695_ = new ResourceLocation("item/empty_armor_slot_leggings");
    public static final ResourceLocation f_39696_ = new ResourceLocation("item/empty_armor_slot_boots");
    public static final ResourceLocation f_39697_ = new ResourceLocation("item/empty_armor_slot_shield");
    private static final EquipmentSlot[] SLOT_IDS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private final CraftingContainer craftSlots = new CraftingContainer(this, 2, 2);
    private final ResultContainer resultSlots = new ResultContainer();
    public final boolean f_39698_;
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.f_39698_ = active;
        this.owner = owner;
        this.m_38897_(new ResultSlot(inventory.f_35978_, this.craftSlots, this.resultSlots, 0, 154, 28));
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 2; ++j) {
                this.m_38897_(new Slot(this.craftSlots, j + i * 2, 98 + j * 18, 18 + i * 18));
            }
        }
        for (int k = 0; k < 4; ++k) {
            EquipmentSlot slotType = SLOT_IDS[k];
            // These armor slots lack vanilla's pickup check, so an item with Curse of Binding can
            // be taken off even outside creative mode, which vanilla refuses.
            this.m_38897_(new Slot(inventory, 39 - k, 8, 8 + k * 18) {
                @Override
                public int m_6641_() {
                    return 1;
                }

                @Override
                public boolean m_5857_(ItemStack stack) {
                    return Mob.m_147233_(stack) == slotType;
                }
            });
        }
        for (int l = 0; l < 3; ++l) {
            for (int j1 = 0; j1 < 9; ++j1) {
                this.m_38897_(new Slot(inventory, j1 + (l + 1) * 9, 8 + j1 * 18, 84 + l * 18));
            }
        }
        for (int i1 = 0; i1 < 9; ++i1) {
            this.m_38897_(new Slot(inventory, i1, 8 + i1 * 18, 142));
        }
        this.m_38897_(new Slot(inventory, 40, 77, 62));
    }

    public static boolean m_150591_(int slot) {
        return slot >= 36 && slot < 45 || slot == 45;
    }

    @Override
    public void m_6199_(net.minecraft.world.Container container) {
        CraftingMenu.slotChangedCraftingGrid(this, this.owner.f_19853_, this.owner, this.craftSlots, this.resultSlots);
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        this.resultSlots.m_6211_();
        if (!player.f_19853_.f_46443_) {
            this.m_150411_(player, this.craftSlots);
        }
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        ItemStack moved = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);
        if (slot.m_6657_()) {
            ItemStack stack = slot.m_7993_();
            moved = stack.m_41777_();
            EquipmentSlot equipmentSlot = Mob.m_147233_(moved);
            if (index == 0) {
                if (!this.m_38903_(stack, 9, 45, true)) {
                    return ItemStack.f_41583_;
                }
                slot.m_40234_(stack, moved);
            } else if (index >= 1 && index < 5) {
                if (!this.m_38903_(stack, 9, 45, false)) {
                    return ItemStack.f_41583_;
                }
            } else if (index >= 5 && index < 9) {
                if (!this.m_38903_(stack, 9, 45, false)) {
                    return ItemStack.f_41583_;
                }
            } else if (equipmentSlot.m_20743_() == EquipmentSlot.Type.ARMOR && !this.f_38839_.get(8 - equipmentSlot.m_20749_()).m_6657_()) {
                int target = 8 - equipmentSlot.m_20749_();
                if (!this.m_38903_(stack, target, target + 1, false)) {
                    return ItemStack.f_41583_;
                }
            } else if (equipmentSlot == EquipmentSlot.OFFHAND && !this.f_38839_.get(45).m_6657_()) {
                if (!this.m_38903_(stack, 45, 46, false)) {
                    return ItemStack.f_41583_;
                }
            } else if (index >= 9 && index < 36) {
                if (!this.m_38903_(stack, 36, 45, false)) {
                    return ItemStack.f_41583_;
                }
            } else if (index >= 36 && index < 45) {
                if (!this.m_38903_(stack, 9, 36, false)) {
                    return ItemStack.f_41583_;
                }
            } else if (!this.m_38903_(stack, 9, 45, false)) {
                return ItemStack.f_41583_;
            }
            if (stack.m_41619_()) {
                slot.m_5852_(ItemStack.f_41583_);
            } else {
                slot.m_6654_();
            }
            if (stack.m_41613_() == moved.m_41613_()) {
                return ItemStack.f_41583_;
            }
            slot.m_142406_(player, stack);
            if (index == 0) {
                player.m_36176_(stack, false);
            }
        }
        return moved;
    }

    @Override
    public boolean m_5882_(ItemStack stack, Slot slot) {
        return slot.f_40218_ != this.resultSlots && super.m_5882_(stack, slot);
    }

    public CraftingContainer m_39730_() {
        return this.craftSlots;
    }
}

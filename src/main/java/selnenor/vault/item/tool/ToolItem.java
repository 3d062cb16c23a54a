package selnenor.vault.item.tool;

import selnenor.vault.gear.VaultGearClassification;
import selnenor.vault.gear.VaultGearHelper;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.VaultGearType;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.gear.tooltip.GearTooltip;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;
import selnenor.vault.world.data.DiscoveredModelsData;

import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A vault tool, forged at the tool station from a material in a mold. Its material gives it a
 * jewel capacity; each jewel set into it takes its size from that capacity and adds its affixes
 * to the tool. The jewels set are kept (as lean copies) so the same jewel is not set twice.
 */
public class ToolItem extends Item implements VaultGearItem {
    private static final String JEWELS = "jewels";

    public ToolItem(ResourceLocation id, Item.Properties properties) {
        super(properties);
        this.setRegistryName(id);
    }

    /** A new identified tool of the material in the mold, with the material's capacity. */
    public static ItemStack create(ToolMaterial material, ToolType mold) {
        ItemStack stack = new ItemStack(ModItems.TOOL);
        stack.m_41784_().m_128359_(ToolType.TAG_KEY, mold.getId());
        VaultGearData data = VaultGearData.read(stack);
        data.setState(VaultGearState.IDENTIFIED);
        data.setRarity(VaultGearRarity.COMMON);
        data.setItemLevel(material.getLevel());
        data.createOrReplaceAttributeValue(ModGearAttributes.TOOL_MATERIAL, material);
        data.createOrReplaceAttributeValue(ModGearAttributes.TOOL_CAPACITY, material.getCapacity());
        data.setRepairSlots(material.getRepairs());
        data.addModifier(VaultGearModifier.AffixType.IMPLICIT, new VaultGearModifier<>(ModGearAttributes.MINING_SPEED, material.getMiningSpeed()));
        data.addModifier(VaultGearModifier.AffixType.IMPLICIT, new VaultGearModifier<>(ModGearAttributes.DURABILITY, material.getDurability()));
        data.write(stack);
        return stack;
    }

    @Nullable
    public static ToolMaterial getMaterial(ItemStack stack) {
        return VaultGearData.read(stack).getFirstValue(ModGearAttributes.TOOL_MATERIAL).orElse(null);
    }

    public static int getCapacityTotal(ItemStack stack) {
        return VaultGearData.read(stack).getFirstValue(ModGearAttributes.TOOL_CAPACITY).orElse(0);
    }

    /** The capacity the tool has beyond what its material gives. */
    public static int getCapacityAdded(ItemStack stack) {
        ToolMaterial material = getMaterial(stack);
        return Math.max(0, getCapacityTotal(stack) - (material == null ? 0 : material.getCapacity()));
    }

    public static int getCapacityLeft(ItemStack stack) {
        int used = 0;
        for (ItemStack jewel : getJewels(stack)) {
            used += jewelSize(jewel);
        }
        return getCapacityTotal(stack) - used;
    }

    private static List<ItemStack> getJewels(ItemStack tool) {
        CompoundTag tag = tool.m_41783_();
        if (tag == null) {
            return List.of();
        }
        return tag.m_128437_(JEWELS, 10).stream().map(entry -> ItemStack.m_41712_((CompoundTag) entry)).toList();
    }

    /** The size the jewel takes as its recorded lean copy counts it. */
    private static int jewelSize(ItemStack jewel) {
        return LeanJewels.canonicalSize(VaultGearData.read(jewel));
    }

    /** Whether a recorded copy is of this jewel: lean copies keep the jewel's own id. */
    private static boolean carries(ItemStack tool, ItemStack jewel) {
        UUID id = VaultGearData.read(jewel).getIdentifier();
        for (ItemStack applied : getJewels(tool)) {
            if (VaultGearData.read(applied).getIdentifier().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /** Why the jewel cannot be set into the tool, null when it can. */
    @Nullable
    public static JewelApplication.Refusal refusalOf(ItemStack tool, ItemStack jewel) {
        if (!(tool.m_41720_() instanceof ToolItem)) {
            return JewelApplication.Refusal.NO_TOOL;
        }
        VaultGearData data = VaultGearData.read(tool);
        if (data.getFirstValue(ModGearAttributes.IS_SEALED).orElse(false)) {
            return JewelApplication.Refusal.SEALED;
        }
        if (carries(tool, jewel)) {
            return JewelApplication.Refusal.ALREADY_ON_TOOL;
        }
        if (jewelSize(jewel) > getCapacityLeft(tool)) {
            return JewelApplication.Refusal.NO_CAPACITY;
        }
        return null;
    }

    /**
     * Sets one of the jewel into the tool: its affixes join the tool's and its size is taken from
     * the capacity. With checked, a jewel refusalOf refuses is not set; otherwise only a non-tool
     * refuses. Returns whether the jewel was set.
     */
    public static boolean applyJewel(ItemStack tool, ItemStack jewel, boolean checked) {
        JewelApplication.Refusal refusal = refusalOf(tool, jewel);
        if (refusal == JewelApplication.Refusal.NO_TOOL || (checked && refusal != null)) {
            return false;
        }
        VaultGearData toolData = VaultGearData.read(tool);
        VaultGearData jewelData = VaultGearData.read(jewel);
        for (VaultGearModifier.AffixType type : VaultGearModifier.AffixType.explicits()) {
            for (VaultGearModifier<?> modifier : jewelData.getModifiers(type)) {
                toolData.addModifier(type, modifier, true);
            }
        }
        toolData.write(tool);

        ListTag jewels = tool.m_41784_().m_128437_(JEWELS, 10);
        jewels.add(LeanJewels.leanCopy(jewel).m_41739_(new CompoundTag()));
        tool.m_41784_().m_128365_(JEWELS, jewels);
        return true;
    }

    /** Its material's mining speed, with what its jewels add, on any block. */
    @Override
    public float m_8102_(ItemStack stack, BlockState state) {
        return Math.max(super.m_8102_(stack, state), VaultGearData.read(stack).get(ModGearAttributes.MINING_SPEED, VaultGearAttributeTypeMerger.floatSum()));
    }

    /** As the game's tool of its mold: a pick or hammer for stone and ores, an axe for wood, a shovel for dirt, a sickle for leaves. */
    @Override
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        return state.m_204336_(switch (ToolType.of(stack)) {
            case PICK, HAMMER -> BlockTags.f_144282_;
            case AXE -> BlockTags.f_144280_;
            case SHOVEL -> BlockTags.f_144283_;
            case SICKLE -> BlockTags.f_144281_;
        });
    }

    /** Each block that takes time to break wears the tool by one, as the game's tools wear. */
    @Override
    public boolean m_6813_(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity entity) {
        if (!level.f_46443_ && state.m_60800_(level, pos) != 0.0F) {
            stack.m_41622_(1, entity, broken -> broken.m_21166_(EquipmentSlot.MAINHAND));
        }
        return true;
    }

    @Override
    public int getMaxDamage(ItemStack stack) {
        return VaultGearData.hasData(stack) ? VaultGearData.read(stack).get(ModGearAttributes.DURABILITY, VaultGearAttributeTypeMerger.intSum()) : 0;
    }

    @Override
    public boolean isDamageable(ItemStack stack) {
        return this.getMaxDamage(stack) > 0;
    }

    @Override
    public VaultGearType getGearType(ItemStack stack) {
        return VaultGearType.TOOL;
    }

    @Override
    public VaultGearClassification getClassification(ItemStack stack) {
        return VaultGearClassification.TOOL;
    }

    @Nullable
    @Override
    public ResourceLocation getRandomModel(ItemStack stack, Random random, @Nullable Player player, @Nullable DiscoveredModelsData discoveredModelsData) {
        return null;
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        if (entity instanceof ServerPlayer player) {
            this.vaultGearTick(stack, player);
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return VaultGearHelper.rightClick(level, player, hand, super.m_7203_(level, player, hand));
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return VaultGearHelper.getDisplayName(stack, super.m_7626_(stack));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.addAll(this.createTooltip(stack, GearTooltip.itemTooltip()));
    }
}

package selnenor.vault.item;

import selnenor.vault.gear.VaultGearClassification;
import selnenor.vault.gear.VaultGearHelper;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.VaultGearType;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.item.CuriosGearItem;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.gear.tooltip.GearTooltip;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.network.message.ClientboundMagnetModeMessage;
import selnenor.vault.world.data.MagnetKeepListData;
import selnenor.vault.world.data.DiscoveredModelsData;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * The vault magnet: gear worn in the magnet curio slot that draws dropped items and orbs to its
 * wearer (see MagnetGhostPull). Its pickup state says what it does with what it draws; the
 * player switches it, and the state is kept both with the player's keep list and on the worn
 * magnet.
 */
public class MagnetItem extends Item implements VaultGearItem, CuriosGearItem, ICurioItem {
    public static final String SLOT = "vault_magnet";
    private static final String STATE = "pickupState";

    /** What the magnet does with the items it draws. */
    public enum PickupState {
        /** Keeps the items of the keep list and voids the rubbish. */
        VOID,
        /** Picks up everything. */
        ALL,
        /** Draws nothing. */
        OFF;

        public String translateString() {
            return "the_vault.magnet.mode." + this.name().toLowerCase(Locale.ROOT);
        }

        public String hintString() {
            return this.translateString() + ".hint";
        }
    }

    public MagnetItem(ResourceLocation id) {
        super(new Item.Properties().m_41491_(ModItems.GEAR_GROUP).m_41487_(1));
        this.setRegistryName(id);
    }

    public static PickupState getPickupState(ItemStack stack) {
        String name = stack.m_41783_() == null ? "" : stack.m_41783_().m_128461_(STATE);
        return Arrays.stream(PickupState.values()).filter(state -> state.name().equals(name)).findFirst().orElse(PickupState.ALL);
    }

    private static void setState(ItemStack stack, PickupState state) {
        stack.m_41784_().m_128359_(STATE, state.name());
    }

    /** Switches the player's magnet to the state, keeps it with the player and tells the client. */
    public static void setState(ServerPlayer player, PickupState state) {
        MagnetKeepListData.get(player.f_8924_, player.m_142081_()).setMode(state);
        ItemStack worn = wornMagnet(player);
        if (!worn.m_41619_()) {
            setState(worn, state);
        }
        ModNetwork.sendTo(new ClientboundMagnetModeMessage(state), player);
    }

    /** The state of the worn magnet, ALL when none is worn. */
    public static PickupState wornMagnetMode(Player player) {
        ItemStack worn = wornMagnet(player);
        return worn.m_41619_() ? PickupState.ALL : getPickupState(worn);
    }

    private static ItemStack wornMagnet(Player player) {
        ItemStack worn = IntegrationCurios.getCurioItemStack(player, SLOT, 0);
        return worn.m_41720_() instanceof MagnetItem ? worn : ItemStack.f_41583_;
    }

    /** The worn magnet, whatever its state. */
    public static Optional<ItemStack> getMagnet(Player player) {
        ItemStack worn = wornMagnet(player);
        return worn.m_41619_() ? Optional.empty() : Optional.of(worn);
    }

    /** The worn magnet when it is in one of the given states. */
    public static Optional<ItemStack> getMagnet(Player player, PickupState... states) {
        return getMagnet(player).filter(stack -> Arrays.asList(states).contains(getPickupState(stack)));
    }

    /** The worn magnet when it draws items: identified, not broken and not switched off. */
    public static Optional<ItemStack> getWorkingMagnet(Player player) {
        return getMagnet(player).filter(stack -> {
            MagnetItem magnet = (MagnetItem) stack.m_41720_();
            return magnet.isStackIdentified(stack) && !magnet.isBroken(stack) && getPickupState(stack) != PickupState.OFF;
        });
    }

    @Override
    public VaultGearType getGearType(ItemStack stack) {
        return VaultGearType.MAGNET;
    }

    @Override
    public VaultGearClassification getClassification(ItemStack stack) {
        return VaultGearClassification.TRINKET;
    }

    @Nullable
    @Override
    public ResourceLocation getRandomModel(ItemStack stack, Random random, @Nullable Player player, @Nullable DiscoveredModelsData discoveredModelsData) {
        return null;
    }

    @Override
    public boolean isIntendedSlot(ItemStack stack, String slot) {
        return SLOT.equals(slot);
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        return SLOT.equals(slotContext.identifier()) && VaultGearData.read(stack).getState() == VaultGearState.IDENTIFIED;
    }

    /** A magnet put on takes the state its wearer last chose. */
    @Override
    public void onEquip(SlotContext slotContext, ItemStack prevStack, ItemStack stack) {
        if (slotContext.entity() instanceof ServerPlayer player) {
            MagnetKeepListData.get(player.f_8924_, player.m_142081_()).mode().ifPresent(state -> setState(stack, state));
        }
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

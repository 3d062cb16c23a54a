/*
 * Holds one gear item and one etching item in two single-slot inputs, and keeps a third slot
 * showing the gear as it would look after etching. A change to either input reruns updateResult.
 * That method asks getCompatibility which case applies. It builds a result only for three cases: a
 * first etching, a better roll of the same etching, or a swap to a different etching. The three
 * slots are saved with the block and sent to clients as block entity data.
 */
package selnenor.vault.block.entity;

import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.base.FilteredInputInventoryTileEntity;
import selnenor.vault.container.EtchingApplicationTableContainer;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.drip.DripLevel;
import selnenor.vault.gear.etching.EtchingMigration;
import selnenor.vault.gear.etching.EtchingRoll;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.gear.marks.GearAction;
import selnenor.vault.gear.marks.GearMarks;
import selnenor.vault.gear.marks.GearRules;
import selnenor.vault.greed.trader.GreedTraderShop;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.item.gear.EtchingItem;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.CapabilityItemHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EtchingApplicationTableTileEntity extends BlockEntity implements MenuProvider, FilteredInputInventoryTileEntity {

    /**
     * Gear slot. It accepts only VaultGearItem stacks and m_6893_ is fixed at 1. After the base
     * change handling it recomputes the output and pushes the new state, so the preview follows
     * every edit of this slot.
     */
    private final SimpleContainer gearInput = new SimpleContainer(1) {
        @Override
        public void m_6596_() {
            super.m_6596_();
            EtchingApplicationTableTileEntity.this.updateResult();
            EtchingApplicationTableTileEntity.this.sendUpdates();
        }

        @Override
        public int m_6893_() {
            return 1;
        }

        @Override
        public boolean m_7013_(int slot, ItemStack stack) {
            return (stack.m_41720_() instanceof VaultGearItem);
        }
    };
    /**
     * Etching slot, built like the gear slot but filtered to EtchingItem stacks. A change here
     * also recomputes the output.
     */
    private final SimpleContainer etchingInput = new SimpleContainer(1) {
        @Override
        public void m_6596_() {
            super.m_6596_();
            EtchingApplicationTableTileEntity.this.updateResult();
            EtchingApplicationTableTileEntity.this.sendUpdates();
        }

        @Override
        public int m_6893_() {
            return 1;
        }

        @Override
        public boolean m_7013_(int slot, ItemStack stack) {
            return (stack.m_41720_() instanceof EtchingItem);
        }
    };
    /**
     * Result slot. m_7013_ refuses every stack. Its change handler only pushes updates and does
     * not call updateResult, which itself writes into this slot.
     */
    private final SimpleContainer output = new SimpleContainer(1) {
        @Override
        public void m_6596_() {
            super.m_6596_();
            EtchingApplicationTableTileEntity.this.sendUpdates();
        }

        @Override
        public boolean m_7013_(int slot, ItemStack stack) {
           return false;
        }
    };

    public EtchingApplicationTableTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.ETCHING_APPLICATION_TABLE_ENTITY, pos, state);
    }

    public SimpleContainer getGearInput() {
        return this.gearInput;
    }

    public SimpleContainer getEtchingInput() {
        return this.etchingInput;
    }

    public SimpleContainer getOutput() {
        return this.output;
    }

    public ItemStack getGearStack() {
        return this.gearInput.m_8020_(0);
    }

    public ItemStack getEtchingStack() {
        return this.etchingInput.m_8020_(0);
    }

    public ItemStack getOutputStack() {
        return this.output.m_8020_(0);
    }

    /**
     * Rebuilds the preview from scratch each time. Every state other than COMPATIBLE, UPGRADE and
     * REPLACE leaves the output empty, including refusals such as NOT_A_BETTER_ROLL or
     * WRONG_GEAR_TYPE.
     */
    public void updateResult() {
        ItemStack result;

        switch(this.getCompatibility()) {
            case COMPATIBLE:
                result = this.createEtchedGear();
                break;
            case UPGRADE:
                result = this.createUpgradedGear();
                break;
            case REPLACE:
                result = this.createReplacedGear();
                break;
            default:
                result = ItemStack.f_41583_;
                break;
        }

        this.output.m_6836_(0, result);
    }

    /**
     * Reached only for COMPATIBLE, after getCompatibility has confirmed that the etching carries
     * an ETCHING value with a config entry, so orElseThrow does not fire on this path. The gear
     * becomes UNIQUE, takes the etching id and its roll, and is stamped with the current etching
     * layout.
     */
    private ItemStack createEtchedGear() {
        var gearStack = this.gearInput.m_8020_(0);
        var etchingData = VaultGearData.read(this.etchingInput.m_8020_(0));
        var etching = etchingData.getFirstValue(ModGearAttributes.ETCHING).orElseThrow();

        var result = gearStack.m_41777_();
        var outData = VaultGearData.read(result);
        outData.setRarity(VaultGearRarity.UNIQUE);
        outData.createOrReplaceAttributeValue(ModGearAttributes.ETCHING, etching, true);
        writeEtchingRoll(outData, etchingData);
        outData.write(result);
        EtchingMigration.markCurrentLayout(result);

        // Gear that has a UNIQUE_ITEM_KEY keeps its own name. Other gear is renamed after the
        // etching.
        if (!outData.hasAttribute(ModGearAttributes.UNIQUE_ITEM_KEY)) {
            result.m_41714_(etchedName(etching, gearStack));
        }
        return result;
    }

    /**
     * Joins the etching's configured name, a space, and the name read from a copy of the gear set
     * to drip level 0 rather than from the gear itself. An etching configured as "Frost" on gear
     * named "Helmet" gives "Frost Helmet".
     */
    private static Component etchedName(ResourceLocation etching, ItemStack gearStack) {
        var plainGear = gearStack.m_41777_();
        DripLevel.set(plainGear, 0);
        return new TextComponent(ModConfigs.ETCHINGS.getEtchingConfig(etching).getName() + " " + plainGear.m_41786_().getString());
    }

    /**
     * UPGRADE path: the gear already has this same etching, so the ETCHING value and the name stay
     * as they are and only the rolled modifiers are swapped. If any old roll cannot be removed, no
     * result is offered and the output stays empty.
     */
    private ItemStack createUpgradedGear() {
        var etchingData = VaultGearData.read(this.etchingInput.m_8020_(0));

        var result = this.gearInput.m_8020_(0).m_41777_();
        var outData = VaultGearData.read(result);
        if (!removeEtchingRolls(outData, result)) {
            return ItemStack.f_41583_;
        }

        writeEtchingRoll(outData, etchingData);
        outData.write(result);
        EtchingMigration.markCurrentLayout(result);
        return result;
    }

    /**
     * REPLACE path: removes the old etching's rolls, then overwrites the ETCHING value with the
     * new id before adding the new roll. Unlike createEtchedGear, it does not touch rarity.
     */
    private ItemStack createReplacedGear() {
        var etchingData = VaultGearData.read(this.etchingInput.m_8020_(0));
        var etching = etchingData.getFirstValue(ModGearAttributes.ETCHING).orElseThrow();

        var result = this.gearInput.m_8020_(0).m_41777_();
        var outData = VaultGearData.read(result);
        // Stops before anything new is written, so a half-swapped gear is never offered.
        if (!removeEtchingRolls(outData, result)) {
            return ItemStack.f_41583_;
        }

        outData.createOrReplaceAttributeValue(ModGearAttributes.ETCHING, etching, true);
        writeEtchingRoll(outData, etchingData);
        outData.write(result);
        EtchingMigration.markCurrentLayout(result);
        if (!outData.hasAttribute(ModGearAttributes.UNIQUE_ITEM_KEY)) {
            // Drop the old etched name before naming after the new etching.
            result.m_41787_();
            // etchingName is given result, not the input stack, because the input still carries
            // the old etched name, which would otherwise end up inside the new one.
            result.m_41714_(etchedName(etching, result));
        }
        return result;
    }

    /**
     * Removes the gear's existing etching modifiers.
     * False when one of them could not be removed.
     */
    private static boolean removeEtchingRolls(VaultGearData outData, ItemStack result) {
        // Matching modifiers are collected into a list first, so the removals run only after the
        // filter has finished reading the modifiers. Only implicit modifiers whose attribute
        // EtchingMigration counts as etching-related are taken.
        List<VaultGearModifier<?>> replacedEtchingRolls = outData.getModifiers(VaultGearModifier.AffixType.IMPLICIT)
                .stream()
                .filter(existing -> EtchingMigration.isEtchingAttribute(existing.getAttribute()))
                .toList();
        for (VaultGearModifier<?> replacedModifier : replacedEtchingRolls) {
            // Returns on the first failure. Earlier removals have already changed outData, but
            // both callers then drop that copy and return an empty stack.
            if (!outData.removeModifier(replacedModifier, true)) {
                VaultMod.LOGGER.error(
                        "Etching table could not remove {} from {}, no result offered",
                        replacedModifier.getAttribute().getRegistryName(), result);
                return false;
            }
        }
        return true;
    }

    /** Copies the etching's greed tier and implicit modifiers onto the gear. */
    private static void writeEtchingRoll(VaultGearData outData, VaultGearData etchingData) {
        // An etching without a GREED_TIER value writes 0. Every implicit modifier of the etching
        // is added, so callers that replace an etching remove the old rolls before this runs.
        outData.createOrReplaceAttributeValue(ModGearAttributes.GREED_TIER,
                etchingData.getFirstValue(ModGearAttributes.GREED_TIER).orElse(0), true);
        etchingData.getModifiers(VaultGearModifier.AffixType.IMPLICIT)
                .forEach(modifier -> outData.addModifier(VaultGearModifier.AffixType.IMPLICIT, modifier, true));
    }

    /**
     * Checks run in a fixed order and the first match wins. An empty slot gives NONE; wrong item
     * classes, or an etching id with no config, give INVALID_ITEMS; a mark that forbids ETCH gives
     * REFUSED_BY_MARK. Example: gear etched with id A plus an etching of id B whose type groups
     * allow the gear gives REPLACE when the current roll can be replaced or cannot be read, and
     * UNMODIFIABLE otherwise.
     */
    public EtchingCompatibility getCompatibility() {
        var gearStack = this.gearInput.m_8020_(0);
        var etchingStack = this.etchingInput.m_8020_(0);

        if (gearStack.m_41619_() || etchingStack.m_41619_()) {
            return EtchingCompatibility.NONE;
        }

        if (!(gearStack.m_41720_() instanceof VaultGearItem gear) || !(etchingStack.m_41720_() instanceof EtchingItem)) {
            return EtchingCompatibility.INVALID_ITEMS;
        }

        var etchingData = VaultGearData.read(etchingStack);
        var etching = etchingData.getFirstValue(ModGearAttributes.ETCHING).orElse(null);
        if (etching == null || ModConfigs.ETCHINGS.getEtchingConfig(etching) == null) {
            return EtchingCompatibility.INVALID_ITEMS;
        }

        var gearData = VaultGearData.read(gearStack);
        if (!GearRules.allows(GearAction.ETCH, GearMarks.of(gearData))) {
            return EtchingCompatibility.REFUSED_BY_MARK;
        }

        var currentEtching = gearData.getFirstValue(ModGearAttributes.ETCHING);
        // When both carry the same etching, the answer comes from comparing the rolls, and the
        // gear-type check below is skipped.
        if (currentEtching.isPresent() && currentEtching.get().equals(etching)) {
            return compareWithCurrentRoll(gearStack, etchingStack);
        }

        var allowedTypes = ModConfigs.ETCHINGS.getEtchingConfig(etching).getAllowedTypeGroups();
        var gearType = gear.getGearType(gearStack);
        // The gear type must be in at least one of the type groups that the etching's config
        // allows. An empty group list allows nothing.
        boolean isAllowed = allowedTypes.stream().anyMatch(
                group -> ModConfigs.ETCHINGS.getGroup(group).contains(gearType));
        if (!isAllowed) {
            return EtchingCompatibility.WRONG_GEAR_TYPE;
        }

        if (currentEtching.isPresent()) {
            // A gear with no readable EtchingRoll counts as replaceable.
            return EtchingRoll.of(gearStack).map(EtchingRoll::canBeReplaced).orElse(true)
                    ? EtchingCompatibility.REPLACE
                    : EtchingCompatibility.UNMODIFIABLE;
        }

        // An allowed gear type that has no etching yet.
        return EtchingCompatibility.COMPATIBLE;
    }

    /**
     * The reason etching the current gear input is refused, if it is.
     */
    public Optional<GearRules.Refusal> getMarkRefusal() {
        var gearStack = this.gearInput.m_8020_(0);
        // No gear, or gear without gear data, means there is no refusal to report. Otherwise
        // GearRules decides.
        if (gearStack.m_41619_() || !VaultGearData.hasData(gearStack)) {
            return Optional.empty();
        }
        return GearRules.check(GearAction.ETCH, gearStack);
    }

    /** The etching the current gear carries, only while the result would replace it. */
    public Optional<ResourceLocation> getReplacedEtching() {
        // Compatibility is recomputed on every call, so the answer tracks what is in the slots
        // now.
        if (this.getCompatibility() != EtchingCompatibility.REPLACE) {
            return Optional.empty();
        }
        return VaultGearData.read(this.gearInput.m_8020_(0)).getFirstValue(ModGearAttributes.ETCHING);
    }

    /**
     * Example: the same etching on both sides, a rolled upgrade, a replaceable current roll and
     * the same variant give UPGRADE when isUpgradeOver holds, and NOT_A_BETTER_ROLL otherwise. A
     * different variant of the same etching is treated as REPLACE.
     */
    private static EtchingCompatibility compareWithCurrentRoll(ItemStack gearStack, ItemStack etchingStack) {
        Optional<EtchingRoll> currentRoll = EtchingRoll.of(gearStack);
        Optional<EtchingRoll> upgradeRoll = EtchingRoll.of(etchingStack);
        // A missing roll on either side, or an etching whose numbers were never rolled, gives
        // ALREADY_ETCHED.
        if (currentRoll.isEmpty() || upgradeRoll.isEmpty() || !upgradeRoll.get().hasRolledNumbers()) {
            return EtchingCompatibility.ALREADY_ETCHED;
        }
        if (!currentRoll.get().canBeReplaced()) {
            return EtchingCompatibility.UNMODIFIABLE;
        }
        if (!upgradeRoll.get().hasSameVariant(currentRoll.get())) {
            return EtchingCompatibility.REPLACE;
        }
        return upgradeRoll.get().isUpgradeOver(currentRoll.get())
                ? EtchingCompatibility.UPGRADE
                : EtchingCompatibility.NOT_A_BETTER_ROLL;
    }

    /**
     * Empties both inputs. The output slot is not written here, so taking the result out of it is
     * left to the caller.
     */
    public void consumeResources() {
        this.gearInput.m_6836_(0, ItemStack.f_41583_);
        this.etchingInput.m_6836_(0, ItemStack.f_41583_);
    }

    public void sendUpdates() {
        // Does nothing while no level is attached.
        if (this.f_58857_ == null) {
            return;
        }
        this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        this.f_58857_.m_46672_(this.f_58858_, this.m_58900_().m_60734_());
        this.m_6596_();
    }

    @Override
    public boolean isInventorySideAccessible(@Nullable Direction side) {
        // Every side, including a null side, may reach the input slots.
        return true;
    }

    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
        if (cap == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY) {
            // Item handler access covers only the gear and etching inputs. The output slot is not
            // passed in.
            return this.getFilteredInputCapability(side, this.gearInput, this.etchingInput);
        } else {
            return super.getCapability(cap, side);
        }
    }

    public boolean stillValid(Player player) {
        // Valid only while a level is attached and the block entity at this position is still this
        // same instance.
        return this.f_58857_ != null && this.f_58857_.m_7702_(this.f_58858_) == this;
    }

    public Component m_5446_() {
        return this.m_58900_().m_60734_().m_49954_();
    }

    @Nullable
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        // No menu is built without a level.
        if (this.m_58904_() == null) {
            return null;
        }
        // Only a ServerPlayer has its greed tier looked up; any other player gets tier 0. The
        // etching price is derived from that tier.
        int greedTier = player instanceof ServerPlayer serverPlayer
                ? GreedTraderShop.greedTierOf(serverPlayer)
                : 0;
        int etchingPrice = GreedTraderShop.etchingPriceFor(player, greedTier);
        return new EtchingApplicationTableContainer(id, this.m_58904_(), this.m_58899_(), inventory, greedTier, etchingPrice);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);

        // Two saved shapes are read. One is a single Items list of three stacks in the order gear,
        // etching, output. The other is the per-slot compounds gearInput, etchingInput and output
        // that m_183515_ writes. A missing per-slot key leaves that slot as it was.
        if (tag.m_128441_("Items")) {
            NonNullList<ItemStack> list = NonNullList.m_122780_(3, ItemStack.f_41583_);
            ContainerHelper.m_18980_(tag, list);
            this.gearInput.m_6836_(0, list.get(0));
            this.etchingInput.m_6836_(0, list.get(1));
            this.output.m_6836_(0, list.get(2));
        } else {
            if (tag.m_128441_("gearInput")) {
                NonNullList<ItemStack> list = NonNullList.m_122780_(1, ItemStack.f_41583_);
                ContainerHelper.m_18980_(tag.m_128469_("gearInput"), list);
                this.gearInput.m_6836_(0, list.get(0));
            }

            if (tag.m_128441_("etchingInput")) {
                NonNullList<ItemStack> list = NonNullList.m_122780_(1, ItemStack.f_41583_);
                ContainerHelper.m_18980_(tag.m_128469_("etchingInput"), list);
                this.etchingInput.m_6836_(0, list.get(0));
            }

            if (tag.m_128441_("output")) {
                NonNullList<ItemStack> list = NonNullList.m_122780_(1, ItemStack.f_41583_);
                ContainerHelper.m_18980_(tag.m_128469_("output"), list);
                this.output.m_6836_(0, list.get(0));
            }
        }

        // The loaded output is then overwritten by a result recomputed from the loaded inputs.
        this.updateResult();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);

        // Each slot is written as its own one-element list under its own key, the shape the else
        // branch of m_142466_ reads back.
        CompoundTag gearTag = new CompoundTag();
        NonNullList<ItemStack> gearList = NonNullList.m_122780_(1, ItemStack.f_41583_);
        gearList.set(0, this.gearInput.m_8020_(0));
        ContainerHelper.m_18973_(gearTag, gearList);
        tag.m_128365_("gearInput", gearTag);

        CompoundTag etchingTag = new CompoundTag();
        NonNullList<ItemStack> etchingList = NonNullList.m_122780_(1, ItemStack.f_41583_);
        etchingList.set(0, this.etchingInput.m_8020_(0));
        ContainerHelper.m_18973_(etchingTag, etchingList);
        tag.m_128365_("etchingInput", etchingTag);

        CompoundTag outputTag = new CompoundTag();
        NonNullList<ItemStack> outputList = NonNullList.m_122780_(1, ItemStack.f_41583_);
        outputList.set(0, this.output.m_8020_(0));
        ContainerHelper.m_18973_(outputTag, outputList);
        tag.m_128365_("output", outputTag);
    }

    @Override
    public CompoundTag m_5995_() {
        return this.m_187482_();
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_183216_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    /**
     * Result of getCompatibility. Only COMPATIBLE, UPGRADE and REPLACE lead to a result. The other
     * values tell why none is offered.
     */
    public enum EtchingCompatibility {
        NONE,
        COMPATIBLE,
        UPGRADE,
        NOT_A_BETTER_ROLL,
        INVALID_ITEMS,
        ALREADY_ETCHED,
        UNMODIFIABLE,
        WRONG_GEAR_TYPE,
        REPLACE,
        REFUSED_BY_MARK
    }
}

/*
 * The vault altar's block entity. It holds the owner, the input item placed on it, the owner's
 * recipe for that input and the AltarState. IDLE takes an input and fetches or makes the owner's
 * recipe for it (AltarRecipeKind), ACCEPTING takes items for the recipe's pillar lines, COMPLETE
 * waits for a redstone pulse, and INFUSING counts down INFUSION_TIME seconds before the output
 * drops above the altar and the altar returns to IDLE. The recipe itself lives in
 * PlayerVaultAltarData, so progress survives withdrawing the input. The whole state travels in
 * the update tag; the client keeps a VaultAltarDisplayState it feeds from that state each tick.
 */
package selnenor.vault.block.entity;

import selnenor.vault.altar.AltarDemand;
import selnenor.vault.altar.AltarExoticPreference;
import selnenor.vault.altar.AltarInfusionRecipe;
import selnenor.vault.altar.AltarIntake;
import selnenor.vault.altar.AltarRecipeKind;
import selnenor.vault.altar.RequiredItems;
import selnenor.vault.block.render.VaultAltarClient;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.VaultCrystalGrade;
import selnenor.vault.item.crystal.VaultCrystalItem;
import selnenor.vault.item.crystal.properties.CapacityCrystalProperties;
import selnenor.vault.world.data.PlayerVaultAltarData;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class VaultAltarTileEntity extends BlockEntity {

    /** How many ticks a rising line count eases on the client. */
    private static final int COUNT_ROLL_TICKS = 10;

    public enum AltarState {
        IDLE,
        ACCEPTING,
        COMPLETE,
        INFUSING
    }

    /** What a reroll with an Echoed Ender came to; only REROLLED spends the offering. */
    public enum RerollResult {
        REROLLED,
        LINE_DONE,
        NOTHING_ELSE_ROLLS,
        NO_LINE
    }

    @Nullable
    private UUID owner;
    private AltarState altarState = AltarState.IDLE;
    private ItemStack input = ItemStack.f_41583_;
    @Nullable
    private AltarInfusionRecipe recipe;
    private int infusionTimer;
    private int displayIndex;
    @Nullable
    private VaultAltarDisplayState displayState;

    public VaultAltarTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.VAULT_ALTAR_TILE_ENTITY, pos, state);
    }

    @Nullable
    public UUID getOwner() {
        return this.owner;
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
    }

    public AltarState getAltarState() {
        return this.altarState;
    }

    public void setAltarState(AltarState altarState) {
        this.altarState = altarState;
    }

    public ItemStack getInput() {
        return this.input;
    }

    @Nullable
    public AltarInfusionRecipe getRecipe() {
        return this.recipe;
    }

    public int getDisplayIndex() {
        return this.displayIndex;
    }

    public void setDisplayIndex(int displayIndex) {
        this.displayIndex = displayIndex;
    }

    /** The client-side animation state, made on first use. */
    public VaultAltarDisplayState getDisplayState() {
        if (this.displayState == null) {
            this.displayState = new VaultAltarDisplayState();
        }
        return this.displayState;
    }

    public static void tickClient(Level level, BlockPos pos, BlockState state, VaultAltarTileEntity altar) {
        altar.getDisplayState().observe(altar.recipe, altar.altarState, altar.infusionTimer, COUNT_ROLL_TICKS, level.m_46467_());
        VaultAltarClient.tick(level, pos, altar);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, VaultAltarTileEntity altar) {
        if (level.f_46443_) {
            return;
        }
        if (altar.altarState == AltarState.ACCEPTING) {
            altar.pullItems((ServerLevel) level, pos);
            return;
        }
        if (altar.altarState != AltarState.INFUSING) {
            return;
        }

        if (altar.infusionTimer > 0) {
            altar.infusionTimer--;
            return;
        }
        altar.finishInfusion((ServerLevel) level);
    }

    /**
     * While the owner is within PLAYER_RANGE_CHECK, items the recipe wants that lie within
     * ITEM_RANGE_CHECK drift towards the altar at PULL_SPEED, and those that reach it are fed in.
     */
    private void pullItems(ServerLevel level, BlockPos pos) {
        if (this.owner == null || this.recipe == null
                || !(level.m_46003_(this.owner) instanceof ServerPlayer player)) {
            return;
        }
        Vec3 target = Vec3.m_82512_(pos).m_82520_(0.0D, 1.0D, 0.0D);
        if (player.m_20182_().m_82554_(target) > ModConfigs.VAULT_ALTAR.PLAYER_RANGE_CHECK) {
            return;
        }

        int fed = 0;
        List<ItemEntity> items = level.m_45976_(ItemEntity.class, new AABB(pos).m_82400_(ModConfigs.VAULT_ALTAR.ITEM_RANGE_CHECK));
        for (ItemEntity item : items) {
            ItemStack stack = item.m_32055_();
            if (!this.isWanted(stack)) {
                continue;
            }
            Vec3 offset = target.m_82546_(item.m_20182_());
            if (offset.m_82553_() <= 1.0D) {
                fed += this.feed(player, stack);
                if (stack.m_41619_()) {
                    item.m_146870_();
                }
            } else {
                item.m_20256_(offset.m_82541_().m_82490_(0.1D * ModConfigs.VAULT_ALTAR.PULL_SPEED));
            }
        }
        if (fed > 0) {
            this.afterFeeding();
        }
    }

    /** Whether any unfinished line, or an open exotic choice, takes this item. */
    private boolean isWanted(ItemStack stack) {
        if (stack.m_41619_() || this.recipe == null) {
            return false;
        }
        List<RequiredItems> lines = this.recipe.getRequiredItems();
        for (int pillar = 0; pillar < lines.size(); pillar++) {
            RequiredItems line = lines.get(pillar);
            if (line.isComplete()) {
                continue;
            }
            if (AltarDemand.of(pillar, line).acceptedItemFor(stack.m_41720_()).isPresent()) {
                return true;
            }
            Optional<RequiredItems> exotic = line.getExoticOption();
            if (exotic.isPresent() && AltarDemand.of(pillar, exotic.get()).acceptedItemFor(stack.m_41720_()).isPresent()) {
                return true;
            }
        }
        return false;
    }

    /** The infusion is done: the output drops above the altar and the recipe is used up. */
    private void finishInfusion(ServerLevel level) {
        ItemStack output = ModConfigs.VAULT_ALTAR.getOutput(this.input, this.owner).map(ItemStack::m_41777_).orElse(ItemStack.f_41583_);
        // The pillars fed their exotic option give the crystal its exotic pillar count (time gain, grade)
        // and their capacity bonus.
        long exoticPillars = this.recipe == null ? 0 : this.recipe.getRequiredItems().stream().filter(RequiredItems::isExotic).count();
        if (exoticPillars > 0 && output.m_41720_() instanceof VaultCrystalItem) {
            CrystalData crystal = CrystalData.read(output);
            crystal.getProperties().setExoticPillars((int) exoticPillars);
            if (crystal.getProperties() instanceof CapacityCrystalProperties capacity) {
                capacity.getVolume().ifPresent(volume -> capacity.setVolume(volume + VaultCrystalGrade.exoticCapacityBonus((int) exoticPillars)));
            }
            crystal.write(output);
        }
        if (!output.m_41619_()) {
            BlockPos pos = this.m_58899_();
            level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 1.5, pos.m_123343_() + 0.5, output));
        }

        PlayerVaultAltarData data = PlayerVaultAltarData.get(level);
        AltarRecipeKind kind = AltarRecipeKind.of(this.input);
        if (this.owner != null && this.recipe != null) {
            kind.rememberCrafted(data, this.owner, this.recipe);
            kind.removeStoredRecipe(data, this.owner, this.input);
        }
        data.m_77762_();

        this.input = ItemStack.f_41583_;
        this.recipe = null;
        this.infusionTimer = 0;
        this.altarState = AltarState.IDLE;
        this.sendUpdates();
    }

    /**
     * Places one of the held input items on an idle altar and fetches (or makes) the owner's
     * recipe for it. Only the owner may start the altar.
     */
    public InteractionResult onAddInput(ServerPlayer player, ItemStack heldInput) {
        if (this.altarState != AltarState.IDLE || heldInput.m_41619_()) {
            return InteractionResult.FAIL;
        }
        if (this.owner != null && !this.owner.equals(player.m_142081_())) {
            player.m_5661_(new TranslatableComponent("message.the_vault.vault_altar.not_yours")
                    .m_130940_(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }
        if (this.owner == null) {
            this.owner = player.m_142081_();
        }

        PlayerVaultAltarData data = PlayerVaultAltarData.get(player.m_183503_());
        ItemStack placed = heldInput.m_41620_(1);
        this.recipe = AltarRecipeKind.of(placed).getOrCreateRecipe(data, player, this.m_58899_(), placed);
        this.input = placed;
        this.altarState = this.recipe.isComplete() ? AltarState.COMPLETE : AltarState.ACCEPTING;
        data.m_77762_();
        this.sendUpdates();
        return InteractionResult.SUCCESS;
    }

    /**
     * Drops the input above the altar and returns it to IDLE. The recipe and its progress stay in
     * the owner's altar data for the next time the same input is placed. Only the owner may do so.
     */
    public InteractionResult onRemoveInput(UUID playerId) {
        if (this.owner != null && !this.owner.equals(playerId)) {
            return InteractionResult.FAIL;
        }
        if (this.f_58857_ != null && !this.input.m_41619_()) {
            BlockPos pos = this.m_58899_();
            this.f_58857_.m_7967_(new ItemEntity(this.f_58857_, pos.m_123341_() + 0.5, pos.m_123342_() + 1.2, pos.m_123343_() + 0.5, this.input));
        }
        this.input = ItemStack.f_41583_;
        this.recipe = null;
        this.infusionTimer = 0;
        this.altarState = AltarState.IDLE;
        this.sendUpdates();
        return InteractionResult.SUCCESS;
    }

    /** A rising redstone edge starts the infusion of a complete altar. */
    public void onAltarPowered() {
        if (this.altarState != AltarState.COMPLETE) {
            return;
        }
        this.altarState = AltarState.INFUSING;
        this.infusionTimer = Math.max(1, ModConfigs.VAULT_ALTAR.INFUSION_TIME * 20);
        this.sendUpdates();
    }

    /** Replaces one pillar's line with a freshly rolled one from the same pool. */
    public RerollResult rerollLine(ServerPlayer player, int pillar) {
        if (this.recipe == null || pillar < 0 || pillar >= this.recipe.getRequiredItems().size()) {
            return RerollResult.NO_LINE;
        }
        RequiredItems line = this.recipe.getRequiredItems().get(pillar);
        if (line.isComplete()) {
            return RerollResult.LINE_DONE;
        }

        PlayerVaultAltarData data = PlayerVaultAltarData.get(player.m_183503_());
        Optional<RequiredItems> rolled = AltarRecipeKind.of(this.input).rerollLine(data, player, line);
        if (rolled.isEmpty()) {
            return RerollResult.NOTHING_ELSE_ROLLS;
        }
        this.recipe.setRequiredItems(pillar, rolled.get());
        data.m_77762_();
        this.sendUpdates();
        return RerollResult.REROLLED;
    }

    /** Fills every line at once; false when there is nothing left to fill. */
    public boolean completeEveryLine() {
        if (this.recipe == null || this.altarState != AltarState.ACCEPTING || this.recipe.isComplete()) {
            return false;
        }
        for (RequiredItems line : this.recipe.getRequiredItems()) {
            line.choosePlain();
            line.setCurrentAmount(Math.max(line.getCurrentAmount(), line.getAmountRequired()));
        }
        this.afterFeeding();
        return true;
    }

    /** Feeds the stack in the player's main hand. */
    public void feedFromMainHand(ServerPlayer player) {
        if (this.feed(player, player.m_21205_()) > 0) {
            this.afterFeeding();
        }
    }

    /** Feeds from every slot of the player's inventory; returns how many items were taken. */
    public int feedFromBag(ServerPlayer player) {
        Inventory inventory = player.m_150109_();
        int fed = 0;
        for (int slot = 0; slot < inventory.f_35974_.size(); slot++) {
            ItemStack stack = inventory.f_35974_.get(slot);
            if (!stack.m_41619_()) {
                fed += this.feed(player, stack);
            }
        }
        if (fed > 0) {
            this.afterFeeding();
        }
        return fed;
    }

    /**
     * Offers one stack to every unfinished line in pillar order, shrinking it by what is used and
     * handing any change in base items back to the player. An open exotic choice is settled by the
     * owner's exotic preference when the stack goes into it.
     */
    private int feed(ServerPlayer player, ItemStack stack) {
        if (this.recipe == null || this.altarState != AltarState.ACCEPTING) {
            return 0;
        }
        int used = 0;
        List<RequiredItems> lines = this.recipe.getRequiredItems();
        for (int pillar = 0; pillar < lines.size() && !stack.m_41619_(); pillar++) {
            RequiredItems line = lines.get(pillar);
            if (line.isComplete()) {
                continue;
            }

            AltarDemand demand = AltarDemand.of(pillar, line);
            boolean exotic = false;
            if (line.isOpenChoice()) {
                AltarDemand exoticSide = AltarDemand.of(pillar, line.getExoticOption().get());
                AltarExoticPreference preference = PlayerVaultAltarData.get(player.m_183503_()).getExoticPreference(player.m_142081_());
                Optional<AltarDemand> chosen = preference.choose(demand, exoticSide, side -> baseItemsIn(side, stack), false);
                if (chosen.isEmpty()) {
                    continue;
                }
                exotic = chosen.get() == exoticSide;
                demand = chosen.get();
            }

            Optional<AltarDemand.AcceptedItem> accepted = demand.acceptedItemFor(stack.m_41720_());
            if (accepted.isEmpty()) {
                continue;
            }
            AltarIntake intake = demand.intakeOf(accepted.get(), stack.m_41613_());
            if (!intake.tookAnything()) {
                continue;
            }

            if (exotic) {
                line.chooseExotic();
            } else {
                line.choosePlain();
            }
            line.addAmount(intake.baseItemsCredited());
            stack.m_41774_(intake.itemsUsed());
            used += intake.itemsUsed();
            for (ItemStack change : intake.changeStacks()) {
                if (!player.m_150109_().m_36054_(change)) {
                    player.m_36176_(change, false);
                }
            }
        }
        return used;
    }

    private static long baseItemsIn(AltarDemand side, ItemStack stack) {
        return side.acceptedItemFor(stack.m_41720_())
                .map(accepted -> (long) accepted.baseItemsPerItem() * stack.m_41613_())
                .orElse(0L);
    }

    private void afterFeeding() {
        if (this.recipe != null && this.recipe.isComplete()) {
            this.altarState = AltarState.COMPLETE;
        }
        if (this.f_58857_ instanceof ServerLevel serverLevel) {
            PlayerVaultAltarData.get(serverLevel).m_77762_();
        }
        this.sendUpdates();
    }

    public void sendUpdates() {
        if (this.f_58857_ == null) {
            return;
        }
        this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        this.f_58857_.m_46672_(this.f_58858_, this.m_58900_().m_60734_());
        this.m_6596_();
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        this.altarState = tag.m_128441_("AltarState") ? AltarState.valueOf(tag.m_128461_("AltarState")) : AltarState.IDLE;
        this.input = tag.m_128441_("Input") ? ItemStack.m_41712_(tag.m_128469_("Input")) : ItemStack.f_41583_;
        this.recipe = tag.m_128441_("Recipe") ? AltarInfusionRecipe.deserialize(tag.m_128469_("Recipe")) : null;
        this.infusionTimer = tag.m_128451_("InfusionTimer");
    }

    /** On the server the altar feeds the owner's stored recipe, not the copy its tag was read into. */
    @Override
    public void onLoad() {
        super.onLoad();
        if (this.f_58857_ instanceof ServerLevel level && this.owner != null && this.recipe != null) {
            AltarInfusionRecipe stored = AltarRecipeKind.of(this.input).getStoredRecipe(PlayerVaultAltarData.get(level), this.owner, this.input);
            this.recipe = stored != null ? stored : this.recipe;
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (this.owner != null) {
            tag.m_128362_("Owner", this.owner);
        }
        tag.m_128359_("AltarState", this.altarState.name());
        tag.m_128365_("Input", this.input.m_41739_(new CompoundTag()));
        if (this.recipe != null) {
            tag.m_128365_("Recipe", this.recipe.serializeNBT());
        }
        tag.m_128405_("InfusionTimer", this.infusionTimer);
    }

    @Nonnull
    @Override
    public CompoundTag m_5995_() {
        return this.m_187482_();
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Nullable
    @Override
    public Packet m_183216_() {
        return this.getUpdatePacket();
    }
}

/*
 * Holds one slot for a companion egg and, on the server, counts a hatching timer down by one every
 * 20 game ticks, then swaps the egg for a newly initialized companion item. startHatching records
 * the owner and starting time. The static tick drives the countdown and the hatch. After each
 * change the remaining time is mapped onto the block state's CRACK property (0–3). Owner, time and
 * slot are saved to and loaded from NBT, and GeckoLib controllers pick an idle loop plus a
 * one-shot shake that replays each time the slot stops holding an egg.
 */
package selnenor.vault.block.entity;

import com.mojang.authlib.GameProfile;

import selnenor.vault.container.CompanionIncubatorContainer;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.CompanionEggItem;
import selnenor.vault.item.CompanionItem;
import selnenor.vault.util.nbt.NBTHelper;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.PlayState;
import software.bernie.geckolib3.core.builder.AnimationBuilder;
import software.bernie.geckolib3.core.builder.ILoopType;
import software.bernie.geckolib3.core.controller.AnimationController;
import software.bernie.geckolib3.core.event.predicate.AnimationEvent;
import software.bernie.geckolib3.core.manager.AnimationData;
import software.bernie.geckolib3.core.manager.AnimationFactory;
import software.bernie.geckolib3.util.GeckoLibUtil;

public class CompanionIncubatorTileEntity extends BlockEntity implements MenuProvider, IAnimatable {
    private static final String OWNER_TAG = "owner";
    /**
     * Block-state property shared with the block; values 0 to 3, where 3 is reached once the timer
     * is used up.
     */
    public static final IntegerProperty CRACK = IntegerProperty.m_61631_("crack", 0, 3);
    private static final String INVENTORY_TAG = "inventory";
    private static final String TIME_TAG = "time";
    /**
     * The override passes the container's change callback on to the block entity's own m_6596_, so
     * any edit to the slot also runs the block entity's change handling.
     */
    private final SimpleContainer inventory = new SimpleContainer(1) {
        @Override
        public void m_6596_() {
            super.m_6596_();
            CompanionIncubatorTileEntity.this.m_6596_();
        }
    };
    /**
     * Stays null until startHatching or a load supplies it; a companion hatched with no owner gets
     * no owner fields.
     */
    private GameProfile owner;
    /**
     * Counts down in steps of 20 game ticks, not single ticks; written directly by tick.
     */
    public int timeLeft;


    public CompanionIncubatorTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.COMPANION_INCUBATOR_TILE_ENTITY, pos, state);
    }

    public SimpleContainer getInventory() {
        return inventory;
    }

    /**
     * timeLeft must be set before updateCrackStage, since the crack stage is computed from it.
     */
    public void startHatching(GameProfile owner, int time) {
        this.owner = owner;
        this.timeLeft = time;
        updateCrackStage();
        m_6596_();
    }

    /**
     * Does nothing when m_5776_ is true, when the slot is empty, or when slot 0 is not an egg.
     * Once the egg is replaced by a companion, later calls stop at the egg check.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, CompanionIncubatorTileEntity tile) {
        if (level.m_5776_()) return;
        if (tile.inventory.m_7983_()) return;

        ItemStack egg = tile.inventory.m_8020_(0);
        if (!(egg.m_41720_() instanceof CompanionEggItem)) return;

        // An egg placed without startHatching has timeLeft 0 and hatches on its first server tick.
        if (tile.timeLeft <= 0) {
            ItemStack comp = new ItemStack(ModItems.COMPANION);
            CompanionItem.generateCompanionDataForSeries(comp, JavaRandom.ofNanoTime(), CompanionEggItem.getSeries(egg));
            if (tile.owner != null) {
                CompanionItem.setOwner(comp, tile.owner.getId());
                CompanionItem.setOwnerName(comp, tile.owner.getName());
            }
            CompanionItem.setCompanionLevel(comp, 1);
            CompanionItem.setCompanionXP(comp, 0);
            CompanionItem.setCompanionHearts(comp, 1);
            CompanionItem.setCompanionMaxHearts(comp, 1);
            // The cooldown is drawn from config and stored as a raw integer tag on the companion's
            // NBT.
            int baseCooldown = ModConfigs.COMPANIONS.getRandomCooldown(JavaRandom.ofNanoTime());
            comp.m_41784_().m_128405_("baseCooldown", baseCooldown);


            CompanionItem.setTemporalModifier(comp, CompanionItem.getRandomTemporalModifier().getId());
            CompanionItem.setVaultRuns(comp, 0);
            // Stored as an ISO year-month-day string for the current UTC day.
            CompanionItem.setHatchedDate(comp, ZonedDateTime.now().withZoneSameInstant(ZoneId.of("UTC")).toLocalDate().toString());
            // Slot initialization
            comp.m_41784_().m_128405_("relicSlots", 0);
            comp.m_41784_().m_128405_("cosmeticSlots", 0);
            CompanionItem.setActive(comp, false);
            // Replacing the egg here ends the countdown; timeLeft is pinned to 0 so the crack
            // stage is computed as 3.
            tile.inventory.m_6836_(0, comp);
            tile.timeLeft = 0;

            // Sets CRACK to 3 straight away. updateCrackStage then finds the same value from
            // timeLeft 0 (3 − 0 = 3) and only sends a block update.
            level.m_7731_(pos, state.m_61124_(CRACK, 3), 3);
            level.m_7260_(pos, state, state, 3);
            tile.updateCrackStage();
            tile.m_6596_();
        } else if (level.m_46467_() % 20 == 0) {
            tile.timeLeft--;
            CompanionEggItem.setRemainingTime(egg, tile.timeLeft);
            tile.updateCrackStage();
            tile.m_6596_();
        }
    }

    @Override
    public Component m_5446_() {
        return new TextComponent("Companion Incubator");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int windowId, Inventory playerInventory, Player player) {
        return new CompanionIncubatorContainer(windowId, this.f_58857_, this.f_58858_, playerInventory);
    }

    /**
     * Scales progress against the configured hatching time, e.g. total 600 and timeLeft 300 gives
     * 3 − 1.5 = 1.5, truncated to 1. A timeLeft above total goes negative and is clamped to 0.
     */
    private int getCrackStage() {
        int total = ModConfigs.COMPANIONS.getHatchingTime();
        int crack = (int) (3.0F - 3.0F * this.timeLeft / total);
        return Math.max(0, Math.min(3, crack));
    }

    /**
     * Skipped while the block entity has no level yet. A changed stage writes a new block state;
     * an unchanged one still sends a block update with the same state.
     */
    private void updateCrackStage() {
        if (this.f_58857_ == null) return;
        BlockState state = this.m_58900_();
        int crack = this.getCrackStage();
        if (state.m_61143_(CRACK) != crack) {
            this.f_58857_.m_7731_(this.f_58858_, state.m_61124_(CRACK, crack), 3);
        } else {
            this.f_58857_.m_7260_(this.f_58858_, state, state, 3);
        }
    }

    @Override
    public void m_142466_(CompoundTag nbt) {
        super.m_142466_(nbt);
        // The owner is read only when stored as a compound tag (type 10); a missing time tag reads
        // as 0.
        if (nbt.m_128425_("owner", 10))
            this.owner = NbtUtils.m_129228_(nbt.m_128469_("owner"));
        this.timeLeft = nbt.m_128451_("time");
        NBTHelper.deserializeSimpleContainer(this.inventory, nbt.m_128437_("inventory", 10));
    }

    @Override
    protected void m_183515_(CompoundTag nbt) {
        super.m_183515_(nbt);
        if (this.owner != null)
            nbt.m_128365_("owner", NbtUtils.m_129230_(new CompoundTag(), this.owner));
        nbt.m_128405_("time", this.timeLeft);
        nbt.m_128365_("inventory", NBTHelper.serializeSimpleContainer(this.inventory));
    }

    public final AnimationFactory factory = GeckoLibUtil.createFactory(this);

    /**
     * Set while an egg is present, so the next switch to the shake animation reloads it and it
     * plays from the start.
     */
    private boolean shakeReloadNeeded = false;

    protected static final AnimationBuilder IDLE = new AnimationBuilder().addAnimation("idle.incubator", ILoopType.EDefaultLoopTypes.LOOP);
    protected static final AnimationBuilder SHAKE = new AnimationBuilder().addAnimation("shake.incubator", ILoopType.EDefaultLoopTypes.PLAY_ONCE);

    @Override
    public void registerControllers(AnimationData data) {
        AnimationController<CompanionIncubatorTileEntity> idleController =
                new AnimationController(this, "Idle", 0, this::idleAnimation);
        data.addAnimationController(idleController);

        AnimationController<CompanionIncubatorTileEntity> actionController =
                new AnimationController(this, "Action", 0, this::actionAnimation);
        data.addAnimationController(actionController);
    }

    protected <E extends CompanionIncubatorTileEntity> PlayState idleAnimation(AnimationEvent<E> event) {
        event.getController().setAnimation(new AnimationBuilder().addAnimation("idle.incubator", ILoopType.EDefaultLoopTypes.LOOP));
        return PlayState.CONTINUE;
    }

    /**
     * Whenever the slot holds no egg (hatched companion or empty), SHAKE is requested. The reload
     * fires only once per egg-to-no-egg change, because the flag is cleared right after.
     */
    protected <E extends CompanionIncubatorTileEntity> PlayState actionAnimation(AnimationEvent<E> event) {
        if (!hasEgg()) {
            event.getController().setAnimation(SHAKE);
            if (this.shakeReloadNeeded) {
                event.getController().markNeedsReload();
                this.shakeReloadNeeded = false;
            }
        } else {
            this.shakeReloadNeeded = true;
        }
        return PlayState.CONTINUE;
    }

    @Override
    public AnimationFactory getFactory() {
        return this.factory;
    }

    /**
     * Both checks read slot 0 only and exclude an empty stack; at most one of hasEgg and
     * hasCompanion can be true at a time.
     */
    public boolean hasEgg() {
        return !this.inventory.m_8020_(0).m_41619_()
                && this.inventory.m_8020_(0).m_41720_() instanceof CompanionEggItem;
    }

    public boolean hasCompanion() {
        return !this.inventory.m_8020_(0).m_41619_()
                && this.inventory.m_8020_(0).m_41720_() instanceof CompanionItem;
    }
}

/*
 * Runs a mob spawner that spawns mobs from one stored spawn egg in waves around its block. On the
 * server, tick calls tickServer, which works out a Status through statusWithoutCap, counts the
 * timer down while SPAWNING and calls spawnWave whenever the timer reaches 0. onRedstone instead
 * spawns a wave at once on a rising edge when the trigger is PULSE. spawnWave checks the monster
 * cap and then calls spawnOne once per attempt, drawing offsets from the weighted GRID until a mob
 * fits. Status reaches clients in the update tag, where tickClient builds a display entity from
 * the egg and drives the hover text and flame particles; every change to egg, trigger or status
 * goes through syncToClients.
 */
package selnenor.vault.block.entity;

import selnenor.vault.block.render.BlockHoverText;
import selnenor.vault.block.render.HoverTextProfiles;
import selnenor.vault.client.particles.PixelBeacon;
import selnenor.vault.config.spawner.SurvivalSpawnerConfig;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.wave.EggStyleSpawn;
import selnenor.vault.core.vault.wave.LegacySpawnerData;
import selnenor.vault.core.vault.wave.SpawnPlacement;
import selnenor.vault.core.vault.wave.SpawnerSetup;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.wrapper.InvWrapper;
import net.minecraftforge.items.wrapper.SidedInvWrapper;

/**
 * State holder for the survival spawner {@link BlockEntity}: a single egg slot (item handler), a redstone trigger,
 * a wave countdown and the powered latch.
 *
 * <p>Spawn timing (per-wave attempts, pause between waves, monster cap, radii) is not stored per tile - it lives in
 * {@link SurvivalSpawnerConfig} and is read on every {@link #tick} / {@link #onRedstone}.
 *
 * <p>On the server, while the spawner is spawning, a wave is spawned whenever the timer reaches 0, after which the
 * timer restarts at the configured pause.
 */
public class SurvivalSpawnerTileEntity extends BlockEntity implements WorldlyContainer {
    /**
     * NBT keys for the egg, the powered latch and the status; the trigger and the timer use inline
     * literal keys in the load and save methods.
     */
    private static final String EGG = "egg";
    private static final String POWERED = "powered";
    private static final String STATUS = "status";

    /** Height, in blocks, of the model top the hover text is placed against. */
    private static final double MODEL_TOP_BLOCKS = 1.0;

    /**
     * Shared by every side in m_7071_; 0 is the only slot, and every slot-taking method ignores
     * the index it is given.
     */
    private static final int[] EGG_SLOT = {0};

    /** The spawn grid, nearest-weighted: each offset is weighted by its margin from the outer ring. */
    private static final int GRID_RADIUS = 4;
    /**
     * Vertical extent of the grid relative to the block: offsets run from y = -2 to y = +1, four
     * layers, and the layer never changes the weight.
     */
    private static final int GRID_BELOW = 2;
    private static final int GRID_ABOVE = 1;
    /**
     * Built once when the class loads and shared by all spawners; it holds 9 * 9 * 4 = 324
     * offsets.
     */
    private static final WeightedList<BlockPos> GRID = grid();

    /**
     * Why the spawner is or isn't spawning right now. Computed on the server and synced to clients, which use it for
     * the hover readout.
     */
    public enum Status {
        /** Actively running waves. */
        SPAWNING,
        /** No egg loaded - the spawner idles until you put one in. */
        NO_EGG,
        /** No player within the wake radius, so no timer runs and nothing spawns. */
        NO_PLAYER_NEAR,
        /** Egg loaded and a player nearby, but the {@code redstone} trigger sees no signal at the block. */
        NEEDS_REDSTONE,
        /** Egg loaded and a player nearby, but the {@code pulse} trigger only spawns on a rising edge. */
        WAITING_FOR_PULSE,
        /** Egg loaded, player nearby - but the monster cap within the check radius is full, so new waves hold. */
        TOO_MANY_MONSTERS;

        public String id() {
            // This is the form used for sync and NBT, for example TOO_MANY_MONSTERS becomes
            // "too_many_monsters"; byId reverses it.
            return name().toLowerCase(Locale.ROOT);
        }

        public static Status byId(String id) {
            for (Status status : values()) {
                if (status.id().equals(id)) {
                    return status;
                }
            }
            // Any id that matches no constant falls back to NO_EGG rather than failing.
            return NO_EGG;
        }
    }

    /** Drives the weighted-random pick of a spawn offset from {@link #GRID}. */
    private final RandomSource spotRandom = JavaRandom.ofNanoTime();

    /**
     * One handler per Direction, indexed by ordinal in getCapability. Both handler fields are
     * replaced in reviveCaps after invalidateCaps has voided them.
     */
    private LazyOptional<? extends IItemHandler>[] sidedHandlers = SidedInvWrapper.create(this, Direction.values());
    private LazyOptional<IItemHandler> unsidedHandler = LazyOptional.of(() -> new InvWrapper(this));

    /**
     * Holds at most one item, because m_6836_ calls m_41764_(1) on every non-empty stack it
     * stores.
     */
    private ItemStack egg = ItemStack.f_41583_;
    private SpawnerSetup.Trigger trigger = SpawnerSetup.Trigger.REDSTONE;

    /** Counts down to the next wave; 0 means a wave is due this tick. Reset to the pause on every attempted wave. */
    private int timer;
    /** Last-observed redstone state - lets {@link #onRedstone} fire only on a rising edge. */
    private boolean powered;
    /** Set when the last wave was held back by the monster cap, so the status shows {@link Status#TOO_MANY_MONSTERS}. */
    private boolean lastWaveCapped;

    /** Server-computed readout, synced so the client can render it without querying the server world. */
    private Status status = Status.NO_EGG;
    private final HoverTextFocus hoverText = new HoverTextFocus();

    /** Client-only: the entity built from the egg, rebuilt only when the egg changes. Null server-side. */
    @Nullable
    private Entity displayEntity;
    /** Client-only: the egg the {@link #displayEntity} was built from, so a change rebuilds it. */
    private ItemStack displayedEgg = ItemStack.f_41583_;

    public SurvivalSpawnerTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.SURVIVAL_SPAWNER_TILE_ENTITY, pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        // Served only while f_58859_ is false. A null side gets the unsided wrapper; any other
        // side indexes sidedHandlers by ordinal, which lines up because the array was created from
        // Direction.values() in that same order.
        if (!this.f_58859_ && cap == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY) {
            if (side == null) {
                return this.unsidedHandler.cast();
            }
            return this.sidedHandlers[side.ordinal()].cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // A Forge LazyOptional stays invalid once invalidated, which is why reviveCaps builds new
        // ones instead of reusing these.
        Arrays.stream(this.sidedHandlers).forEach(LazyOptional::invalidate);
        this.unsidedHandler.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        this.sidedHandlers = SidedInvWrapper.create(this, Direction.values());
        this.unsidedHandler = LazyOptional.of(() -> new InvWrapper(this));
    }

    public ItemStack getEgg() {
        return this.egg;
    }

    public SpawnerSetup.Trigger getTrigger() {
        return this.trigger;
    }

    public Status getStatus() {
        return this.status;
    }

    public HoverTextFocus getHoverText() {
        return this.hoverText;
    }

    /** The entity shown for the loaded egg - client-only, {@code null} on the server. */
    @Nullable
    public Entity getDisplayEntity() {
        return this.displayEntity;
    }

    /** Switches to the next trigger and re-syncs. */
    public SpawnerSetup.Trigger cycleTrigger() {
        SpawnerSetup.Trigger[] all = SpawnerSetup.Trigger.values();
        // Steps to the next declared Trigger constant and wraps from the last one back to the
        // first.
        this.trigger = all[(this.trigger.ordinal() + 1) % all.length];
        this.lastWaveCapped = false; // a trigger change is a fresh request - re-check the cap on the next wave
        this.syncToClients();
        return this.trigger;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, SurvivalSpawnerTileEntity spawner) {
        if (level instanceof ServerLevel serverLevel) {
            // Server levels run the wave logic. Other levels run only the visual tick, and only
            // when m_5776_ is true; this is the only caller of the client-only method.
            spawner.tickServer(serverLevel);
        } else if (level.m_5776_()) {
            spawner.tickClient();
        }
    }

    private void tickServer(ServerLevel level) {
        SurvivalSpawnerConfig config = ModConfigs.SURVIVAL_SPAWNER;

        // The status is recomputed from scratch every tick, and the cap is layered on below only
        // while this base status is SPAWNING.
        Status now = this.statusWithoutCap(level, config);
        if (now == Status.SPAWNING) {
            // a due wave resets the timer to the pause, even when capped; otherwise the timer counts down
            boolean waveDue = this.timer == 0;
            // Worked example with pause 20: at timer 0 a wave is due and the timer becomes 20,
            // then it runs 19, 18 … 0 over the next 20 ticks, so waves come every 21 ticks. The
            // min clamps a stored timer above a newly lowered pause, so timer 100 with pause 20
            // drops to 19. Outside SPAWNING the timer is left as it is.
            this.timer = waveDue ? config.pause() : Math.min(this.timer, config.pause()) - 1;
            this.m_6596_();

            if (waveDue) {
                // The capped flag lasts until the next due wave or an egg or trigger change, so
                // the status stays TOO_MANY_MONSTERS through the whole pause after a capped wave.
                this.lastWaveCapped = !this.spawnWave(level, config);
            }
            if (this.lastWaveCapped) {
                now = Status.TOO_MANY_MONSTERS;
            }
        }

        // Only a real change sends a block update, so an unchanged status costs no sync on each
        // tick.
        if (now != this.status) {
            this.status = now;
            this.syncToClients();
        }
    }

    /** Every idle state except the monster cap, which is only known once a wave is attempted. */
    private Status statusWithoutCap(ServerLevel level, SurvivalSpawnerConfig config) {
        // Checks run in priority order, so the readout names the first missing requirement: a
        // missing egg is reported ahead of a missing player, and both ahead of the trigger checks.
        if (this.egg.m_41619_()) {
            return Status.NO_EGG;
        }
        if (!this.isPlayerNear(level, config)) {
            return Status.NO_PLAYER_NEAR;
        }
        // PULSE never reaches SPAWNING here, so pulse waves come only from onRedstone and never
        // move the timer.
        if (this.trigger == SpawnerSetup.Trigger.PULSE) {
            return Status.WAITING_FOR_PULSE;
        }
        // REDSTONE spawns while level.m_46753_ holds for this position; any trigger other than
        // PULSE and REDSTONE spawns with just an egg and a nearby player.
        if (this.trigger == SpawnerSetup.Trigger.REDSTONE && !level.m_46753_(this.f_58858_)) {
            return Status.NEEDS_REDSTONE;
        }
        return Status.SPAWNING;
    }

    @OnlyIn(Dist.CLIENT)
    private void tickClient() {
        // Rebuilds only when the egg no longer matches the one recorded at the last rebuild, so
        // the entity isn't recreated on every client tick.
        if (!ItemStack.m_150942_(this.displayedEgg, this.egg)) {
            this.displayedEgg = this.egg.m_41777_();
            // Non-egg items or a missing level leave no display entity. The egg's tag is passed to
            // the item the same way spawnOne does, so both resolve the entity type the same way.
            this.displayEntity = this.egg.m_41720_() instanceof SpawnEggItem spawnEgg && this.f_58857_ != null
                    ? spawnEgg.m_43228_(this.egg.m_41783_()).m_20615_(this.f_58857_)
                    : null;
        }
        BlockHoverText.tick(this.hoverText, HoverTextProfiles.SURVIVAL_SPAWNER, this.f_58858_, MODEL_TOP_BLOCKS, true);

        // Flame particles follow the synced status, so they stop as soon as the server reports any
        // idle status.
        if (this.status == Status.SPAWNING && this.f_58857_ instanceof ClientLevel clientLevel) {
            PixelBeacon.tickCageFlame(clientLevel, this.f_58858_);
        }
    }

    private void syncToClients() {
        this.m_6596_();
        // Marks dirty on both sides, but only the side where m_5776_ is false sends the block
        // update that brings m_5995_ to clients.
        if (this.f_58857_ != null && !this.f_58857_.m_5776_()) {
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 2);
        }
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = this.m_187482_();
        // Status goes only into the update tag. m_183515_ never writes it, so a load from disk
        // keeps the current status unless the tag carries STATUS.
        tag.m_128359_(STATUS, this.status.id());
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_183216_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    /** Widened so the hover card around the block stays rendered. */
    @Override
    public AABB getRenderBoundingBox() {
        return HoverTextFocus.renderBoxWithCard(this.f_58858_);
    }

    /**
     * Reacts to a redstone signal change. Only the {@code PULSE} trigger spawns, on the rising edge; {@code REDSTONE}
     * is checked inside {@link #tickServer} from {@code level.m_46753_}, so otherwise this just records the latch.
     */
    public void onRedstone(ServerLevel level, boolean poweredNow) {
        // A rising edge means unpowered before and powered now. The latch is stored even when
        // nothing spawns, so the next edge is measured against the real last state.
        boolean risingEdge = poweredNow && !this.powered;
        this.powered = poweredNow;
        this.m_6596_();

        // A pulse wave leaves timer and lastWaveCapped untouched; the monster cap still applies
        // inside spawnWave.
        if (risingEdge && this.trigger == SpawnerSetup.Trigger.PULSE && !this.egg.m_41619_() && this.isPlayerNear(level, ModConfigs.SURVIVAL_SPAWNER)) {
            this.spawnWave(level, ModConfigs.SURVIVAL_SPAWNER);
        }
    }

    /**
     * Whether any player is within the wake radius of the block. While nobody is near, the wave timer doesn't run
     * and nothing spawns. A radius {@code <= 0} disables the check.
     */
    private boolean isPlayerNear(ServerLevel level, SurvivalSpawnerConfig config) {
        if (config.wakeRadius() <= 0) {
            return true;
        }
        // Any non-null result from the query around the block position counts as a player being
        // near.
        return level.m_5788_(this.f_58858_.m_123341_(), this.f_58858_.m_123342_(), this.f_58858_.m_123343_(), config.wakeRadius(), EntitySelector.f_20408_) != null;
    }

    /**
     * Spawns mobs from the stored egg at random grid spots around the block. Returns {@code false} only when the
     * monster cap is reached and nothing was attempted.
     */
    private boolean spawnWave(ServerLevel level, SurvivalSpawnerConfig config) {
        // A full cap skips the whole wave before any roll, and the false return tells tickServer
        // to show TOO_MANY_MONSTERS.
        if (this.isMonsterCapReached(level, config)) {
            return false;
        }

        Random random = level.m_5822_();
        // each whole attempt always spawns; a fractional rest is the chance of one more, and the first miss ends the wave
        for (double attemptsLeft = config.attempts(); attemptsLeft > 0.0 && random.nextFloat() < attemptsLeft; attemptsLeft -= 1.0) {
            this.spawnOne(level, config);
        }
        return true;
    }

    private boolean isMonsterCapReached(ServerLevel level, SurvivalSpawnerConfig config) {
        if (config.monsterCap() <= 0) {
            return false;
        }
        // The area is this block's box grown by checkRadius on every side; with cap 6, six
        // monsters already inside count as reached.
        AABB area = new AABB(this.f_58858_).m_82400_(config.checkRadius());
        int monstersNearby = level.m_6249_(null,
                area,
                entity -> entity.m_6095_().m_20674_() == MobCategory.MONSTER).size();
        return monstersNearby >= config.monsterCap();
    }

    private void spawnOne(ServerLevel level, SurvivalSpawnerConfig config) {
        // Items other than spawn eggs stay in the slot but spawn nothing.
        if (!(this.egg.m_41720_() instanceof SpawnEggItem spawnEgg)) {
            return;
        }

        // try random grid spots until the mob fits or the tries run out
        for (int tryIndex = 0; tryIndex < config.triesPerMob(); ++tryIndex) {
            // Each try draws independently from the weighted grid, so a spot can repeat; an empty
            // draw ends this attempt.
            Optional<BlockPos> offset = GRID.getRandom(this.spotRandom);
            if (offset.isEmpty()) {
                return;
            }

            // A fresh entity is built for every try, because a rejected one is discarded below.
            Entity entity = spawnEgg.m_43228_(this.egg.m_41783_()).m_20615_(level);
            if (entity == null) {
                return;
            }

            CompoundTag spawnData = this.egg.m_41783_() == null ? null : this.egg.m_41783_().m_6426_();
            // The candidate block is this block's position plus the offset, and
            // SpawnPlacement.eggPosition turns it into the exact spawn position.
            Vec3 at = SpawnPlacement.eggPosition(level, entity, this.f_58858_.m_141952_(offset.get()), Direction.UP);

            // set the mob up with the egg's data at the chosen spot
            EggStyleSpawn.prepare(level, entity, spawnData, at);

            // The fit is checked at the entity's own position as EggStyleSpawn.prepare left it,
            // not at the candidate block.
            if (!SpawnPlacement.fits(level, entity, entity.m_20182_())) {
                entity.m_146870_();
                continue;
            }
            // Success ends the tries. If every try fails, the attempt spawns nothing and the wave
            // goes on with its next attempt.
            level.m_47205_(entity);
            level.m_46796_(2004, this.f_58858_, 0);
            if (entity instanceof Mob mob) {
                mob.m_21373_();
            }
            return;
        }
    }

    /** Nearest-weighted spawn offsets: weight {@code GRID_RADIUS + 1 - chebyshev(x, z)} (5 at the base, 1 at the rim). */
    private static WeightedList<BlockPos> grid() {
        WeightedList<BlockPos> grid = new WeightedList<>();
        for (int x = -GRID_RADIUS; x <= GRID_RADIUS; ++x) {
            for (int z = -GRID_RADIUS; z <= GRID_RADIUS; ++z) {
                for (int y = -GRID_BELOW; y <= GRID_ABOVE; ++y) {
                    // Weight depends only on the horizontal ring: offset (4, y, 0) or (4, y, 4)
                    // lies on the rim with weight 1, while (0, y, 0) has weight 5, so spots in the
                    // central column are five times as likely as rim spots.
                    int edgeDistance = Math.max(Math.abs(x), Math.abs(z));
                    grid.add(new BlockPos(x, y, z), GRID_RADIUS + 1 - edgeDistance);
                }
            }
        }
        return grid;
    }

    @Override
    public void m_142466_(CompoundTag nbt) {
        super.m_142466_(nbt);
        // Legacy data carries only egg and trigger, so timer and powered restart at their defaults
        // and status keeps its current value.
        if (LegacySpawnerData.isLegacySurvival(nbt)) {
            this.egg = LegacySpawnerData.survivalEggOf(nbt);
            this.trigger = LegacySpawnerData.survivalTriggerOf(nbt);
            this.timer = 0;
            this.powered = false;
            return;
        }
        // A missing or wrongly typed egg entry loads as no egg.
        this.egg = nbt.m_128425_(EGG, 10) ? ItemStack.m_41712_(nbt.m_128469_(EGG)) : ItemStack.f_41583_;
        this.trigger = SpawnerSetup.Trigger.byId(nbt.m_128461_("trigger"));
        // Restores the countdown written by m_183515_, so tickServer resumes where it left off,
        // clamped to the current pause by its min.
        this.timer = nbt.m_128451_("timer");
        this.powered = nbt.m_128471_(POWERED);
        if (nbt.m_128425_(STATUS, 8)) {
            this.status = Status.byId(nbt.m_128461_(STATUS));
        }
    }

    @Override
    protected void m_183515_(CompoundTag nbt) {
        super.m_183515_(nbt);
        // An empty egg and an unpowered latch are not written; load turns an absent egg entry into
        // the empty stack.
        if (!this.egg.m_41619_()) {
            nbt.m_128365_(EGG, this.egg.m_41739_(new CompoundTag()));
        }
        nbt.m_128359_("trigger", this.trigger.id());
        // timer goes to disk so reloads don't reset the countdown
        nbt.m_128405_("timer", this.timer);
        if (this.powered) {
            nbt.m_128379_(POWERED, true);
        }
    }

    // WorldlyContainer (single egg slot)

    @Override
    public int[] m_7071_(Direction side) {
        return EGG_SLOT;
    }

    @Override
    public boolean m_7155_(int slot, ItemStack stack, @Nullable Direction side) {
        // Insertion from any side needs an empty slot and a whitelisted stack, so it never
        // replaces an egg that is already loaded.
        return this.egg.m_41619_() && ModConfigs.SURVIVAL_SPAWNER.isWhitelisted(stack);
    }

    @Override
    public boolean m_7157_(int slot, ItemStack stack, Direction side) {
        // Extraction is allowed from every side at any time.
        return true;
    }

    @Override
    public boolean m_7013_(int slot, ItemStack stack) {
        // Unlike m_7155_, this check doesn't require the slot to be empty.
        return ModConfigs.SURVIVAL_SPAWNER.isWhitelisted(stack);
    }

    @Override
    public int m_6893_() {
        return 1;
    }

    @Override
    public int m_6643_() {
        return 1;
    }

    @Override
    public boolean m_7983_() {
        return this.egg.m_41619_();
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return this.egg;
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        // The amount is ignored and the whole egg comes out, which matches the single item the
        // slot can hold.
        return this.m_8016_(slot);
    }

    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack removed = this.egg;
        this.egg = ItemStack.f_41583_;
        // Removing the egg clears the capped flag and syncs, so the readout drops straight to the
        // new base status.
        this.lastWaveCapped = false;
        this.syncToClients();
        return removed;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        // Stores a copy trimmed to one item; an empty stack clears the slot.
        this.egg = stack.m_41619_() ? ItemStack.f_41583_ : stack.m_41777_();
        if (!this.egg.m_41619_()) {
            this.egg.m_41764_(1);
        }
        this.lastWaveCapped = false; // a fresh egg clears the capped state
        this.syncToClients();
    }

    @Override
    public boolean m_6542_(Player player) {
        // Valid only while this exact block entity is still at its position in the level and the
        // player passes the 64.0 check against the block centre.
        return this.f_58857_ != null && this.f_58857_.m_7702_(this.f_58858_) == this
            && player.m_20238_(Vec3.m_82512_(this.f_58858_)) <= 64.0;
    }

    @Override
    public void m_6211_() {
        // Unlike m_8016_, this leaves lastWaveCapped as it is.
        this.egg = ItemStack.f_41583_;
        this.syncToClients();
    }

    /** The egg a broken spawner drops, if any. */
    public List<ItemStack> contentsToDrop() {
        // No egg gives an empty list; otherwise the list holds one stack made from the egg with
        // m_41777_.
        return this.egg.m_41619_() ? List.of() : List.of(this.egg.m_41777_());
    }
}

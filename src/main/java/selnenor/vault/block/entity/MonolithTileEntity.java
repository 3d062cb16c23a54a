/*
 * Keeps the state of a brazier block that is brought to a lit state by holding it. startHold opens
 * a hold. Repeated advanceHold calls feed it the current rate and who is inside, and each call
 * adds a twentieth of the per-second rate. markWaveSpawned counts horde waves and stopHold ends
 * the hold. Every field is written to NBT by the save method, and syncToClients pushes changes
 * out; the load method snaps a separately kept shown progress to the loaded value. On the client,
 * tickClient advances that shown progress itself each tick, and the render getters interpolate it
 * across partial ticks so the bar moves between syncs.
 */
package selnenor.vault.block.entity;

import selnenor.vault.block.MonolithBlock;
import selnenor.vault.block.render.BlockHoverText;
import selnenor.vault.block.render.HoverTextProfiles;
import selnenor.vault.client.render.brazier.BrazierClientEffects;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.objective.brazier.BrazierBlessing;
import selnenor.vault.core.vault.objective.brazier.BrazierHeatTier;
import selnenor.vault.core.vault.wave.HordeWave;
import selnenor.vault.init.ModBlocks;

import java.util.Optional;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

public class MonolithTileEntity extends BlockEntity {

    /**
     * NBT key names shared by the save and load methods; renaming one leaves values already stored
     * under the old name unread.
     */
    private static final String BLESSING_KEY = "Blessing";
    private static final String HOLD_STATE_KEY = "HoldState";
    private static final String PROGRESS_KEY = "HoldProgress";
    private static final String HOLD_SECONDS_KEY = "HoldSeconds";
    private static final String WAVES_KEY = "WavesSpawned";
    private static final String EVER_INSIDE_KEY = "EverInside";
    private static final String HOLDING_TICKS_KEY = "HoldingTicks";
    private static final String INSIDE_KEY = "Inside";
    private static final String CONTESTED_KEY = "Contested";
    private static final String PROGRESS_PER_SECOND_KEY = "ProgressPerSecond";
    private static final String EVENT_BRAZIER_KEY = "EventBrazier";
    private static final String WAVE_KEY = "Wave";

    /**
     * Null for a plain brazier; getLookTier and offersHoverCard both branch on it.
     */
    @Nullable
    private BrazierBlessing blessing;

    /**
     * Saved and loaded by ordinal, so reordering these constants would change the meaning of tags
     * already stored.
     */
    public enum HoldState {
        IDLE,
        HOLDING
    }

    private HoldState holdState = HoldState.IDLE;
    /** Client-side state of the brazier's hover card. */
    private final HoverTextFocus hoverText = new HoverTextFocus();
    /**
     * Accumulated progress in seconds; advanceHold keeps it at zero or above but does not cap it
     * at holdSeconds, only the client's shown copy is capped.
     */
    private double progressSeconds;
    private double holdSeconds;
    private int wavesSpawned;
    private boolean everInside;
    /**
     * Counts advanceHold calls since the last startHold or stopHold.
     */
    private int holdingTicks;
    private boolean inside;
    private boolean contested;
    private double progressPerSecond;
    // An event brazier shows the warm tier even without a blessing.
    private boolean eventBrazier;
    private HordeWave wave = new HordeWave();

    public MonolithTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.MONOLITH_TILE_ENTITY, pos, state);
    }

    public Optional<BrazierBlessing> getBlessing() {
        return Optional.ofNullable(this.blessing);
    }

    /**
     * Passing null clears the blessing; either way clients get the change at once.
     */
    public void setBlessing(BrazierBlessing blessing) {
        this.blessing = blessing;
        this.syncToClients();
    }

    public boolean isHolding() {
        return this.holdState == HoldState.HOLDING;
    }

    /**
     * One-way here: only loading a tag can set eventBrazier back to false.
     */
    public void markEventBrazier() {
        this.eventBrazier = true;
        this.syncToClients();
    }

    // The blessing's tier, or the warm tier for an event brazier; empty for a plain brazier.
    public Optional<BrazierHeatTier> getLookTier() {
        if (this.blessing != null) {
            return Optional.of(this.blessing.tier());
        }
        return this.eventBrazier ? Optional.of(BrazierHeatTier.WARM) : Optional.empty();
    }

    public HordeWave getWave() {
        return this.wave;
    }

    /**
     * Read from the block state, not from a field, so it is never part of this entity's saved tag.
     */
    public boolean isLit() {
        return this.m_58900_().m_61143_(MonolithBlock.STATE) == MonolithBlock.State.LIT;
    }

    public double getProgressSeconds() {
        return this.progressSeconds;
    }

    public double getHoldSeconds() {
        return this.holdSeconds;
    }

    public int getWavesSpawned() {
        return this.wavesSpawned;
    }

    public boolean wasEverInside() {
        return this.everInside;
    }

    public int getHoldingTicks() {
        return this.holdingTicks;
    }

    public boolean isInside() {
        return this.inside;
    }

    public boolean isContested() {
        return this.contested;
    }

    /**
     * Resets every per-hold counter. inside starts true and the rate at 1.0 until the first
     * advanceHold replaces them, while everInside stays false until a call reports a player
     * inside.
     */
    public void startHold(double holdSeconds) {
        this.holdState = HoldState.HOLDING;
        this.progressSeconds = 0.0;
        this.holdSeconds = holdSeconds;
        this.wavesSpawned = 0;
        this.everInside = false;
        this.holdingTicks = 0;
        this.inside = true;
        this.contested = false;
        this.progressPerSecond = 1.0;
        this.syncToClients();
    }

    /**
     * Clears progress and counters but leaves holdSeconds as it was; getShownProgressShare reports
     * 0 anyway once the state is IDLE.
     */
    public void stopHold() {
        this.holdState = HoldState.IDLE;
        this.progressSeconds = 0.0;
        this.wavesSpawned = 0;
        this.everInside = false;
        this.holdingTicks = 0;
        this.inside = false;
        this.contested = false;
        this.progressPerSecond = 0.0;
        this.syncToClients();
    }

    /**
     * Only marks the block entity dirty without syncing, so clients see the new count with the
     * next sync made elsewhere.
     */
    public void markWaveSpawned() {
        ++this.wavesSpawned;
        this.m_6596_();
    }

    // Syncs to clients at once when an input changed or a sync is requested;
    // otherwise only marks the block entity dirty.
    public void advanceHold(double progressPerSecond, boolean playerInside, boolean mobInside, boolean syncNow) {
        // Computed before the fields are overwritten because it compares the stored values with
        // the new inputs; moved below the assignments it would always be false.
        boolean changed = this.inside != playerInside || this.contested != mobInside
            || this.progressPerSecond != progressPerSecond;
        ++this.holdingTicks;
        this.inside = playerInside;
        this.contested = mobInside;
        // Sticky: once any call reports a player inside it stays true until the next startHold or
        // stopHold.
        this.everInside |= playerInside;
        this.progressPerSecond = progressPerSecond;
        // Example: at rate 1.0, twenty calls add 1.0 s; at rate -0.5 from 0.01 s one call gives
        // -0.015, which is clamped to 0.0.
        this.progressSeconds = Math.max(0.0, this.progressSeconds + progressPerSecond / 20.0);
        if (changed || syncNow) {
            this.syncToClients();
        } else {
            this.m_6596_();
        }
    }

    /**
     * Returns early while no level is attached; otherwise it calls into the level with the same
     * old and new state and marks the block entity dirty so the change is also saved.
     */
    public void syncToClients() {
        if (this.f_58857_ == null) {
            return;
        }
        this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 2);
        this.m_6596_();
    }

    /**
     * Starts from the full saved tag, so every other field, blessing and hold progress included,
     * still travels; loading this tag gives an empty HordeWave.
     */
    @Override
    public CompoundTag m_5995_() {
        // The update tag leaves out the wave.
        CompoundTag tag = m_187482_();
        tag.m_128473_(WAVE_KEY);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_183216_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void m_142466_(CompoundTag nbt) {
        super.m_142466_(nbt);
        // Captured before holdState is overwritten, so only an IDLE-to-HOLDING change restarts
        // ticksSinceHoldStarted; a reload during an ongoing hold keeps counting.
        boolean wasHolding = this.isHolding();
        // An empty result from BrazierBlessing.read leaves the blessing null.
        this.blessing = BrazierBlessing.read(nbt.m_128469_(BLESSING_KEY)).orElse(null);
        // Only the stored HOLDING ordinal maps to HOLDING; any other integer falls back to IDLE.
        this.holdState = nbt.m_128451_(HOLD_STATE_KEY) == HoldState.HOLDING.ordinal() ? HoldState.HOLDING : HoldState.IDLE;
        this.progressSeconds = nbt.m_128459_(PROGRESS_KEY);
        this.holdSeconds = nbt.m_128459_(HOLD_SECONDS_KEY);
        this.wavesSpawned = nbt.m_128451_(WAVES_KEY);
        this.everInside = nbt.m_128471_(EVER_INSIDE_KEY);
        this.holdingTicks = nbt.m_128451_(HOLDING_TICKS_KEY);
        this.inside = nbt.m_128471_(INSIDE_KEY);
        this.contested = nbt.m_128471_(CONTESTED_KEY);
        this.progressPerSecond = nbt.m_128459_(PROGRESS_PER_SECOND_KEY);
        this.eventBrazier = nbt.m_128471_(EVENT_BRAZIER_KEY);
        // Without a compound Wave tag, start with an empty wave.
        this.wave = nbt.m_128425_(WAVE_KEY, 10) ? HordeWave.read(nbt.m_128469_(WAVE_KEY)) : new HordeWave();
        if (this.isHolding() && !wasHolding) {
            this.ticksSinceHoldStarted = 0;
        }
        // Snap the shown progress to the loaded value.
        this.shownProgressSeconds = this.progressSeconds;
        this.previousShownProgressSeconds = this.progressSeconds;
    }

    @Override
    protected void m_183515_(CompoundTag nbt) {
        super.m_183515_(nbt);
        // Optional entries: Blessing only when set, EventBrazier only when true, and Wave only
        // while the wave is not cleared.
        if (this.blessing != null) {
            nbt.m_128365_(BLESSING_KEY, this.blessing.write());
        }
        nbt.m_128405_(HOLD_STATE_KEY, this.holdState.ordinal());
        nbt.m_128347_(PROGRESS_KEY, this.progressSeconds);
        nbt.m_128347_(HOLD_SECONDS_KEY, this.holdSeconds);
        nbt.m_128405_(WAVES_KEY, this.wavesSpawned);
        nbt.m_128379_(EVER_INSIDE_KEY, this.everInside);
        nbt.m_128405_(HOLDING_TICKS_KEY, this.holdingTicks);
        nbt.m_128379_(INSIDE_KEY, this.inside);
        nbt.m_128379_(CONTESTED_KEY, this.contested);
        nbt.m_128347_(PROGRESS_PER_SECOND_KEY, this.progressPerSecond);
        if (this.eventBrazier) {
            nbt.m_128379_(EVENT_BRAZIER_KEY, true);
        }
        if (!this.wave.isCleared()) {
            nbt.m_128365_(WAVE_KEY, this.wave.write());
        }
    }

    /**
     * The MONOLITH_UPDATE listeners run on both sides first; the shown-progress and effects update
     * follows only on the client.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, MonolithTileEntity tile) {
        CommonEvents.MONOLITH_UPDATE.invoke(level, state, pos, tile);
        if (level.m_5776_()) {
            tile.tickClient();
        }
    }

    @OnlyIn(Dist.CLIENT)
    private void tickClient() {
        // Saved before advancing so getShownProgressSeconds can blend between the last two ticks.
        this.previousShownProgressSeconds = this.shownProgressSeconds;
        // Example: with holdSeconds 10, shown 9.98 and rate 1.0, 9.98 + 0.05 = 10.03 is clamped to
        // 10; when not holding the shown value drops straight to 0.
        if (this.isHolding()) {
            ++this.ticksSinceHoldStarted;
            // Advance the shown progress by one tick, clamped to the hold duration.
            this.shownProgressSeconds =
                Math.max(0.0, Math.min(this.holdSeconds, this.shownProgressSeconds + this.progressPerSecond / 20.0));
        } else {
            this.shownProgressSeconds = 0.0;
        }
        // Re-evaluated every tick, so the card is withdrawn as soon as the block is lit.
        BlockHoverText.tick(
            this.hoverText, HoverTextProfiles.BRAZIER, this.f_58858_, 0.75, this.offersHoverCard()
        );
        BrazierClientEffects.tick(this);
    }

    public boolean offersHoverCard() {
        // Only blessed or event braziers that are not lit offer the card.
        return (this.blessing != null || this.eventBrazier) && !this.isLit();
    }

    public HoverTextFocus getHoverText() {
        return this.hoverText;
    }

    @Override
    public AABB getRenderBoundingBox() {
        return HoverTextFocus.renderBoxWithCard(this.f_58858_);
    }

    // Client-side progress, interpolated across the partial tick for rendering.
    private double shownProgressSeconds;
    private double previousShownProgressSeconds;

    // Client ticks elapsed since the current hold started.
    private int ticksSinceHoldStarted;

    @OnlyIn(Dist.CLIENT)
    public double getShownProgressSeconds(float partialTick) {
        // Example: previous 2.0, shown 2.05 and partialTick 0.5 give 2.025.
        return this.previousShownProgressSeconds
            + (this.shownProgressSeconds - this.previousShownProgressSeconds) * partialTick;
    }

    @OnlyIn(Dist.CLIENT)
    public float getShownProgressShare(float partialTick) {
        // A lit brazier always shows a full bar.
        if (this.isLit()) {
            return 1.0F;
        }
        // A zero or negative duration returns 0 instead of being divided by.
        if (!this.isHolding() || this.holdSeconds <= 0.0) {
            return 0.0F;
        }
        // Example: 2.025 s shown of a 10 s hold gives 0.2025; anything past the duration is capped
        // at 1.0.
        return (float) Math.min(1.0, this.getShownProgressSeconds(partialTick) / this.holdSeconds);
    }

    @OnlyIn(Dist.CLIENT)
    public float getTicksSinceHoldStarted(float partialTick) {
        return this.ticksSinceHoldStarted + partialTick;
    }

    @OnlyIn(Dist.CLIENT)
    public boolean isDraining() {
        // True only while a hold runs with a negative rate, when progress is falling.
        return this.isHolding() && this.progressPerSecond < 0.0;
    }

    @OnlyIn(Dist.CLIENT)
    public static void spawnIgniteParticles(BlockPos pos) {
        Level level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }

        // The first three bursts start 0.45 to 0.60 above the block's base and move outward at
        // half their offset, rising at 0.1 to 0.2.
        for (int i = 0; i < 50; ++i) {
            Random random = level.m_5822_();
            Vec3 direction = new Vec3(
                random.nextDouble() / 3 * (random.nextBoolean() ? 1 : -1),
                0,
                random.nextDouble() / 3 * (random.nextBoolean() ? 1 : -1)
            );
            level.m_6493_(ParticleTypes.f_123755_, true,
                pos.m_123341_() + 0.5 + direction.f_82479_,
                pos.m_123342_() + random.nextDouble() * 0.15F + 0.45F,
                pos.m_123343_() + 0.5 + direction.f_82481_,
                direction.f_82479_ / 2,
                random.nextDouble() * 0.1 + 0.1,
                direction.f_82481_ / 2
            );
        }
        for (int i = 0; i < 20; ++i) {
            Random random = level.m_5822_();
            Vec3 direction = new Vec3(
                random.nextDouble() / 3 * (random.nextBoolean() ? 1 : -1),
                0,
                random.nextDouble() / 3 * (random.nextBoolean() ? 1 : -1)
            );
            level.m_6493_(ParticleTypes.f_123777_, true,
                pos.m_123341_() + 0.5 + direction.f_82479_,
                pos.m_123342_() + random.nextDouble() * 0.15F + 0.45F,
                pos.m_123343_() + 0.5 + direction.f_82481_,
                direction.f_82479_ / 2,
                random.nextDouble() * 0.1 + 0.1,
                direction.f_82481_ / 2
            );
        }
        for (int i = 0; i < 20; ++i) {
            Random random = level.m_5822_();
            Vec3 direction = new Vec3(
                random.nextDouble() / 3 * (random.nextBoolean() ? 1 : -1),
                0,
                random.nextDouble() / 3 * (random.nextBoolean() ? 1 : -1)
            );
            level.m_6493_(ParticleTypes.f_123756_, true,
                pos.m_123341_() + 0.5 + direction.f_82479_,
                pos.m_123342_() + random.nextDouble() * 0.15F + 0.45F,
                pos.m_123343_() + 0.5 + direction.f_82481_,
                direction.f_82479_ / 2,
                random.nextDouble() * 0.1 + 0.1,
                direction.f_82481_ / 2
            );
        }

        // Particles rising from the block above.
        for (int i = 0; i < 20; ++i) {
            Random random = level.m_5822_();
            Vec3 direction = new Vec3(
                random.nextDouble() / 3 * (random.nextBoolean() ? 1 : -1),
                0,
                random.nextDouble() / 3 * (random.nextBoolean() ? 1 : -1)
            );
            // These start at the height of the position above, drift sideways at only a twentieth
            // of their offset and rise at 0.2 to 0.4.
            level.m_6493_(ParticleTypes.f_123755_, true,
                pos.m_123341_() + 0.5 + direction.f_82479_,
                pos.m_7494_().m_123342_() + random.nextDouble() * 0.15F,
                pos.m_123343_() + 0.5 + direction.f_82481_,
                direction.f_82479_ / 20,
                random.nextDouble() * 0.2 + 0.2,
                direction.f_82481_ / 20
            );
        }
        for (int i = 0; i < 20; ++i) {
            Random random = level.m_5822_();
            Vec3 direction = new Vec3(
                random.nextDouble() / 3 * (random.nextBoolean() ? 1 : -1),
                0,
                random.nextDouble() / 3 * (random.nextBoolean() ? 1 : -1)
            );
            // Same as the previous burst but with another particle type and a slower rise of 0.1
            // to 0.3.
            level.m_6493_(ParticleTypes.f_123777_, true,
                pos.m_123341_() + 0.5 + direction.f_82479_,
                pos.m_7494_().m_123342_() + random.nextDouble() * 0.15F,
                pos.m_123343_() + 0.5 + direction.f_82481_,
                direction.f_82479_ / 20,
                random.nextDouble() * 0.2 + 0.1,
                direction.f_82481_ / 20
            );
        }
    }

}

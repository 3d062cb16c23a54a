/*
 * Drives an obelisk block entity through a small state machine (IDLE_OFF, ACTIVATING, IDLE_ON,
 * BEAM_DRAWING) and mirrors that state to clients for a GeckoLib animation. The trigger methods
 * and serverTick advance the machine. Each change marks the entity changed and calls sync, so
 * clients receive the fields that m_183515_ writes. On the client, onDataPacket and
 * handleUpdateTag pass the tag back through m_142466_. animationPredicate then picks a clip from
 * animationState and uses animationSequence to replay the one-shot activation clip. The beam only
 * starts once a controller position is known.
 */
package selnenor.vault.block.entity;

import selnenor.vault.VaultMod;
import selnenor.vault.block.GodObeliskBlock;
import selnenor.vault.core.vault.influence.VaultGod;
import selnenor.vault.init.ModBlocks;

import javax.annotation.Nullable;

import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.PlayState;
import software.bernie.geckolib3.core.builder.AnimationBuilder;
import software.bernie.geckolib3.core.builder.ILoopType;
import software.bernie.geckolib3.core.controller.AnimationController;
import software.bernie.geckolib3.core.event.predicate.AnimationEvent;
import software.bernie.geckolib3.core.manager.AnimationData;
import software.bernie.geckolib3.core.manager.AnimationFactory;
import software.bernie.geckolib3.util.GeckoLibUtil;

public class GodObeliskBlockEntity extends BlockEntity implements IAnimatable {
    /**
     * Length of ACTIVATING in serverTick calls; once it is reached the state moves to IDLE_ON.
     */
    private static final int ANIMATION_DURATION_TICKS = 90; // ~4.5 seconds at 20 TPS
    private AnimationState animationState = AnimationState.IDLE_OFF;
    private int animationTicks;
    /**
     * Incremented on each activation, then saved and synced, so the client can tell a new
     * activation from one it has already played.
     */
    private int animationSequence;
    /**
     * Client-side record of the last animationSequence the predicate reacted to. It is not saved
     * and starts at -1, so the first predicate call always reloads the controller.
     */
    private transient int lastHandledSequence = -1;

    // Associated controller position.
    @Getter
    private BlockPos controllerPos;

    // Beam growth animation constants and state.
    private static final int BEAM_DRAW_DURATION_TICKS = 20;
    /**
     * Ticks spent in BEAM_DRAWING, capped at BEAM_DRAW_DURATION_TICKS; beamProgress is derived
     * from it.
     */
    private int beamDrawTicks;
    @Getter
    private float beamProgress;

    // Spawn-phase morph progress. Idle BEs sit at 0.0.
    private float spawnPhaseProgress = 0.0f;

    private final AnimationFactory factory = GeckoLibUtil.createFactory(this);

    public GodObeliskBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.GOD_OBELISK_TILE_ENTITY, pos, state);
    }

    /**
     * Starts activation from any state except ACTIVATING, so calling it again mid-activation
     * neither restarts the timer nor bumps the sequence. From BEAM_DRAWING it drops back into
     * activation; the beam fields are reset later, when IDLE_ON turns into BEAM_DRAWING.
     */
    public void triggerActivation() {
        if (this.animationState != AnimationState.ACTIVATING) {
            VaultMod.LOGGER.info("triggering animation");
            this.animationState = AnimationState.ACTIVATING;
            this.animationTicks = 0;
            // Bumping the sequence is what makes the client's animationPredicate reload the
            // controller and replay the play-once clip.
            this.animationSequence++;
            m_6596_();
            sync();
        }
    }

    /**
     * Skip the activation animation and go straight to the beam-drawing state.
     */
    public void triggerBeamImmediately() {
        // Only an idle-off obelisk that already has a controller is affected; otherwise nothing
        // happens, so an activation or beam in progress is never interrupted.
        if (this.animationState == AnimationState.IDLE_OFF && this.controllerPos != null) {
            this.animationState = AnimationState.BEAM_DRAWING;
            this.beamDrawTicks = 0;
            this.beamProgress = 0.0f;
            m_6596_();
            sync();
        }
    }

    /** Send BE data to all clients tracking this chunk so the renderer picks up the new state. */
    private void sync() {
        // With no level yet there is nothing to notify, so the change is only kept locally.
        if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
            this.f_58857_.m_7260_(this.f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    /** The god type is encoded in the block state. */
    public VaultGod getGodType() {
        BlockState state = this.m_58900_();
        // A block state without the GOD property falls back to IDONA instead of failing.
        if (state.m_61138_(GodObeliskBlock.GOD)) {
            return state.m_61143_(GodObeliskBlock.GOD);
        }
        return VaultGod.IDONA;
    }

    /**
     * Synced at once because serverTick uses controllerPos as the gate from IDLE_ON to
     * BEAM_DRAWING; passing null blocks that transition.
     */
    public void setControllerPos(BlockPos controllerPos) {
        this.controllerPos = controllerPos;
        m_6596_();
        sync();
    }

    public boolean isBeamComplete() {
        // True only after serverTick has run all beam ticks, i.e. beamProgress reached 20 / 20 =
        // 1.0.
        return this.animationState == AnimationState.BEAM_DRAWING
                && this.beamProgress >= 1.0f;
    }

    public AnimationState getAnimationState() {
        return this.animationState;
    }

    /** Reset animation state. */
    public void reset() {
        // Clears every timer and progress value but keeps controllerPos, so triggerBeamImmediately
        // can still start the beam afterwards.
        this.animationState = AnimationState.IDLE_OFF;
        this.animationTicks = 0;
        this.beamDrawTicks = 0;
        this.beamProgress = 0.0f;
        this.spawnPhaseProgress = 0.0f;
        m_6596_();
        sync();
    }

    /**
     * The branches are exclusive, so each tick advances at most one state. IDLE_OFF does nothing
     * here and waits for a trigger method.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, GodObeliskBlockEntity tile) {
        if (tile.animationState == AnimationState.ACTIVATING) {
            tile.animationTicks++;
            if (tile.animationTicks >= ANIMATION_DURATION_TICKS) {
                tile.animationState = AnimationState.IDLE_ON;
                tile.animationTicks = 0;
                tile.m_6596_();
                tile.sync();
            }
        } else if (tile.animationState == AnimationState.IDLE_ON && tile.controllerPos != null) {
            VaultMod.LOGGER.info("Transition to beam");
            tile.animationState = AnimationState.BEAM_DRAWING;
            tile.beamDrawTicks = 0;
            tile.beamProgress = 0.0f;
            tile.m_6596_();
            tile.sync();
        } else if (tile.animationState == AnimationState.BEAM_DRAWING) {
            // Progress rises by 1/20 per tick: after 5 ticks it is 0.25, and after 20 it is 1.0.
            // Later ticks change nothing, so syncing stops once the beam is full.
            if (tile.beamDrawTicks < BEAM_DRAW_DURATION_TICKS) {
                tile.beamDrawTicks++;
                tile.beamProgress = (float) tile.beamDrawTicks / BEAM_DRAW_DURATION_TICKS;
                tile.m_6596_();
                tile.sync();
            }
        }
    }

    @Override
    public void m_142466_(CompoundTag compound) {
        super.m_142466_(compound);
        // A state name that is unknown falls back to IDLE_OFF through byName.
        this.animationState = AnimationState.byName(compound.m_128461_("animationState"));
        this.animationTicks = compound.m_128451_("animationTicks");
        this.animationSequence = compound.m_128451_("animationSequence");
        this.beamDrawTicks = compound.m_128451_("beamDrawTicks");
        this.beamProgress = compound.m_128457_("beamProgress");
        this.spawnPhaseProgress = compound.m_128457_("spawnPhaseProgress");
        // The X key alone decides whether a controller is restored, matching m_183515_, which
        // writes all three keys or none. A tag without them clears any previous controllerPos.
        if (compound.m_128441_("controllerPosX")) {
            this.controllerPos = new BlockPos(
                    compound.m_128451_("controllerPosX"),
                    compound.m_128451_("controllerPosY"),
                    compound.m_128451_("controllerPosZ")
            );
        } else {
            this.controllerPos = null;
        }
    }

    @Override
    protected void m_183515_(CompoundTag compound) {
        super.m_183515_(compound);
        compound.m_128359_("animationState", this.animationState.getSerializedName());
        compound.m_128405_("animationTicks", this.animationTicks);
        compound.m_128405_("animationSequence", this.animationSequence);
        compound.m_128405_("beamDrawTicks", this.beamDrawTicks);
        compound.m_128350_("beamProgress", this.beamProgress);
        compound.m_128350_("spawnPhaseProgress", this.spawnPhaseProgress);
        // A null controller writes no position keys, which m_142466_ reads back as null.
        if (this.controllerPos != null) {
            compound.m_128405_("controllerPosX", this.controllerPos.m_123341_());
            compound.m_128405_("controllerPosY", this.controllerPos.m_123342_());
            compound.m_128405_("controllerPosZ", this.controllerPos.m_123343_());
        }
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_183216_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public CompoundTag m_5995_() {
        return m_187482_();
    }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt) {
        // Packet data is read by the same method as the update tag and saved data, so every path
        // restores identical fields.
        handleUpdateTag(pkt.m_131708_());
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        this.m_142466_(tag);
    }

    @Override
    public AABB getRenderBoundingBox() {
        // Built far beyond the block (1000.0 from this position), so rendering is not bounded by
        // the obelisk's own block.
        return new AABB(this.f_58858_).m_82400_(1000.0);
    }

    @Override
    public void registerControllers(AnimationData data) {
        data.addAnimationController(new AnimationController(this, "god_obelisk", 5, this::animationPredicate));
    }

    /**
     * Runs on the client and reads animationState and animationSequence as last received from the
     * server.
     */
    private <E extends GodObeliskBlockEntity> PlayState animationPredicate(AnimationEvent<E> event) {
        AnimationController<E> controller = event.getController();
        // Reloading restarts the controller, so the play-once activate clip plays again for each
        // new activation instead of staying finished.
        if (this.lastHandledSequence != this.animationSequence) {
            controller.markNeedsReload();
            this.lastHandledSequence = this.animationSequence;
        }

        switch (this.animationState) {
            case ACTIVATING -> {
                controller.setAnimation(new AnimationBuilder().addAnimation("activate", ILoopType.EDefaultLoopTypes.PLAY_ONCE));
                return PlayState.CONTINUE;
            }
            // The beam phase reuses the looping idle_on clip; beam growth is exposed separately
            // through beamProgress.
            case IDLE_ON, BEAM_DRAWING -> {
                controller.setAnimation(new AnimationBuilder().addAnimation("idle_on", ILoopType.EDefaultLoopTypes.LOOP));
                return PlayState.CONTINUE;
            }
            case IDLE_OFF -> {
                controller.setAnimation(new AnimationBuilder().addAnimation("idle_off", ILoopType.EDefaultLoopTypes.LOOP));
                return PlayState.CONTINUE;
            }
        }
        return PlayState.CONTINUE;
    }

    @Override
    public AnimationFactory getFactory() {
        return this.factory;
    }

    public enum AnimationState {
        IDLE_OFF("idle_off"),
        IDLE_ON("idle_on"),
        ACTIVATING("activating"),
        BEAM_DRAWING("beam_drawing");

        private final String serializedName;

        AnimationState(String serializedName) {
            this.serializedName = serializedName;
        }

        public String getSerializedName() {
            return this.serializedName;
        }

        /**
         * Linear search over the constants. Any name that matches none, including null, yields
         * IDLE_OFF.
         */
        public static AnimationState byName(String name) {
            for (AnimationState state : values()) {
                if (state.serializedName.equals(name)) {
                    return state;
                }
            }
            return IDLE_OFF;
        }
    }
}

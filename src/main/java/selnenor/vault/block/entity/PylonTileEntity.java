/*
 * Stores whether a pylon is consumed and which buff config it carries; both are saved to NBT and
 * included whole in the update tag. setConsumed pushes changes out through sendUpdates. The static
 * tick calls playEffects on the client, which refreshes the hover card and, for a local player
 * near enough, picks between modern and classic particle effects. The modern use fields form a
 * timeline that startModernUse opens and finishModernUse closes, and takeModernShatter fires once
 * within it. None of these fields is written to NBT.
 */
package selnenor.vault.block.entity;

import selnenor.vault.block.render.BlockHoverText;
import selnenor.vault.block.render.HoverTextProfiles;
import selnenor.vault.client.particles.PylonEffects;
import selnenor.vault.client.render.pylon.PylonModernLook;
import selnenor.vault.core.vault.pylon.PylonBuff;
import selnenor.vault.init.ModBlocks;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class PylonTileEntity extends BlockEntity {

    private static final double IDLE_EFFECT_RANGE = 24.0;
    private static final double RENDER_REACH_SIDEWAYS = 1.5;
    private static final double BEAM_REACH_UP = 6.0;

    // Marks that no modern use is running.
    private static final long NO_MODERN_USE = Long.MIN_VALUE;
    /**
     * Shared empty array returned by getModernUseRecipientIds before any use and after
     * finishModernUse.
     */
    private static final int[] NO_RECIPIENTS = new int[0];

    protected boolean consumed;

    /**
     * Null until set or loaded; while null no particles play and no hover card is offered.
     */
    public PylonBuff.Config<?> config;

    private final HoverTextFocus hoverText = new HoverTextFocus();
    private long modernUseStartMs = NO_MODERN_USE;
    private int[] modernUseRecipientIds = NO_RECIPIENTS;
    private boolean modernShatterPlayed;
    
    public PylonTileEntity(BlockPos pos, BlockState blockState) {
        super(ModBlocks.PYLON_TILE_ENTITY, pos, blockState);
        this.consumed = false;
    }
    
    public boolean isConsumed() {
        return consumed;
    }
    
    public void setConsumed(boolean consumed) {
        this.consumed = consumed;
        sendUpdates();
    }

    // Starts a modern use at the given time for the given recipients.
    public void startModernUse(long nowMs, int[] recipientIds) {
        this.modernUseStartMs = nowMs;
        // The array is kept as passed, not copied, so later changes by the caller show through.
        this.modernUseRecipientIds = recipientIds;
        // Re-arms takeModernShatter for the new use.
        this.modernShatterPlayed = false;
    }

    // Elapsed milliseconds of the current use, or -1 when none runs; never negative otherwise.
    public long getModernUseElapsedMs(long nowMs) {
        // Example: started at 1000, asked at 1250 gives 250; asked at 900 gives 0 rather than
        // -100.
        return this.modernUseStartMs == NO_MODERN_USE ? -1L : Math.max(0L, nowMs - this.modernUseStartMs);
    }

    public int[] getModernUseRecipientIds() {
        return this.modernUseRecipientIds;
    }

    /**
     * Leaves modernShatterPlayed set, so takeModernShatter keeps returning false until the next
     * startModernUse.
     */
    public void finishModernUse() {
        this.modernUseStartMs = NO_MODERN_USE;
        this.modernUseRecipientIds = NO_RECIPIENTS;
    }

    // True only on the first call after a use starts.
    public boolean takeModernShatter() {
        if (this.modernShatterPlayed) {
            return false;
        }
        this.modernShatterPlayed = true;
        return true;
    }

    // Widened sideways and raised to take in the beam above the pylon.
    @Override
    public AABB getRenderBoundingBox() {
        return new AABB(this.f_58858_).m_82400_(RENDER_REACH_SIDEWAYS).m_82363_(0, BEAM_REACH_UP, 0);
    }

    /** How far the pylon's hover text has faded in. */
    public float getHoverTextAlpha(float partialTick) {
        return this.hoverText.focus(partialTick);
    }

    public HoverTextFocus getHoverText() {
        return this.hoverText;
    }

    /**
     * Returns early while no level is attached; otherwise it makes two level calls with the
     * current state and its block, then marks the block entity dirty.
     */
    public void sendUpdates() {
        if (this.f_58857_ == null) {
            return;
        }

        this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        this.f_58857_.m_46672_(this.f_58858_, this.m_58900_().m_60734_());
        this.m_6596_();
    }

    public static void tick(Level level, BlockPos pos, BlockState state, PylonTileEntity tile) {
        if (level.m_5776_()) {
            tile.playEffects();
        }
    }

    @OnlyIn(Dist.CLIENT)
    private void playEffects() {
        // Runs before the early returns so the card keeps updating even without a config, in which
        // case no card is offered.
        BlockHoverText.tick(this.hoverText, HoverTextProfiles.PYLON, this.m_58899_(), 1.53125, !this.consumed && this.config != null);

        if (this.config == null || !(this.m_58904_() instanceof ClientLevel level)) {
            return;
        }

        LocalPlayer renderViewEntity = Minecraft.m_91087_().f_91074_;
        // Skips all particle work when there is no local player or when the player's result from
        // m_20275_ for the block's horizontal centre exceeds 24 × 24 = 576.
        if (renderViewEntity == null || renderViewEntity.m_20275_(this.m_58899_().m_123341_() + 0.5, this.m_58899_().m_123342_(), this.m_58899_().m_123343_() + 0.5) > 24.0 * 24.0) {
            return;
        }

        // The modern look always returns here. A running use plays even on a consumed pylon, and
        // the idle modern effect plays only while unconsumed. The classic idle effect below never
        // runs in this mode.
        if (PylonModernLook.isOn()) {
            if (this.modernUseStartMs != NO_MODERN_USE) {
                PylonEffects.tickModernUse(level, this, this.config.getRgb());
            } else if (!this.consumed) {
                PylonEffects.tickIdleModern(level, this.m_58899_(), this.config.getRgb());
            }
            return;
        }

        if (this.consumed) {
            return;
        }

        PylonEffects.tickIdle(level, this.m_58899_(), this.config.getRgb());
    }

    @Override
    protected void m_183515_(@Nonnull CompoundTag compound) {
        super.m_183515_(compound);
        compound.m_128379_("Consumed", this.consumed);
        if (this.config != null) {
            compound.m_128365_("Config", this.config.serializeNBT());
        }
    }
    
    @Override
    public void m_142466_(@Nonnull CompoundTag nbt) {
        super.m_142466_(nbt);
        this.consumed = nbt.m_128471_("Consumed");
        // Config is replaced only when a compound Config entry exists; otherwise the config
        // already held stays, so a tag without one never clears it.
        if (nbt.m_128425_("Config", 10)) {
            this.config = PylonBuff.Config.fromNBT(nbt.m_128469_("Config"));
        }
    }
    
    /**
     * Unlike the brazier's update tag, nothing is stripped from this one, so Consumed and Config
     * both travel.
     */
    @Nonnull
    @Override
    public CompoundTag m_5995_() {
        return this.m_187482_();
    }
    
    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
    
    /**
     * Delegates to getUpdatePacket so both methods return the same packet.
     */
    @Nullable
    @Override
    public Packet m_183216_() {
        return this.getUpdatePacket();
    }
}

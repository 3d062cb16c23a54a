/*
 * Block entity for a lodestone that keeps one stored flag, consumed, and on the client drives its
 * hover text and effects every tick. The static tick hook calls playEffects only when the level
 * check passes. playEffects always advances the hover-text focus. While the lodestone is not
 * consumed, it also shows a purple beacon to a local player who has not finished the lodestone
 * objective once the elixir is filled, and spawns three tinted particles circling the block on
 * alternate game ticks. The consumed flag reaches disk through the save and load overrides, and
 * reaches clients through the update tag and packet.
 */
package selnenor.vault.block.entity;

import selnenor.vault.block.render.BlockHoverText;
import selnenor.vault.block.render.HoverTextProfiles;
import selnenor.vault.client.particles.PixelBeacon;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.LodestoneObjective;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.AnimationTicks;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class LodestoneTileEntity extends BlockEntity {
    protected boolean consumed;
    /**
     * One focus state per block entity; it is advanced only in playEffects and is read by others
     * through getHoverText.
     */
    private final HoverTextFocus hoverText = new HoverTextFocus();

    public LodestoneTileEntity(BlockPos pos, BlockState blockState) {
        super(ModBlocks.LODESTONE_TILE_ENTITY, pos, blockState);
        this.consumed = false;
    }

    public boolean isConsumed() {
        return this.consumed;
    }

    public void setConsumed(boolean consumed) {
        // Every call pushes an update, even when the value did not change.
        this.consumed = consumed;
        this.sendUpdates();
    }

    public void sendUpdates() {
        // With no level set there is nothing to notify; the new value only lives in the field
        // until saved.
        if (this.f_58857_ == null) {
            return;
        }

        this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        this.f_58857_.m_46672_(this.f_58858_, this.m_58900_().m_60734_());
        this.m_6596_();
    }

    public static void tick(Level level, BlockPos pos, BlockState state, LodestoneTileEntity tile) {
        if (level.m_5776_()) {
            tile.playEffects();
        }
    }

    @OnlyIn(Dist.CLIENT)
    private boolean isReadyForLocalPlayer() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        Vault vault = ClientVaults.getActive().orElse(null);

        // No local player or no active vault means no beacon.
        if (player == null || vault == null)
            return false;

        // Both must hold: an objective exists that this player has not finished, and the vault's
        // elixir is filled.
        return LodestoneObjective.find(vault).filter(o -> !o.hasFinished(player.m_142081_())).isPresent()
                && LodestoneObjective.isElixirFilled(vault);
    }

    public HoverTextFocus getHoverText() {
        return this.hoverText;
    }

    @Override
    public AABB getRenderBoundingBox() {
        // Shares the card-sized box from HoverTextFocus so the hover card stays inside the render
        // bounds.
        return HoverTextFocus.renderBoxWithCard(this.f_58858_);
    }

    @OnlyIn(Dist.CLIENT)
    private void playEffects() {
        // Runs before the consumed check so the focus keeps ticking after consumption, with
        // !consumed then passed as false.
        BlockHoverText.tick(this.hoverText, HoverTextProfiles.LODESTONE, this.m_58899_(), 1.0D, !this.consumed);

        if (this.m_58904_() == null || this.consumed)
            return;

        // Only a ClientLevel gets the beacon; any other level skips it but still reaches the
        // particles below.
        if (this.m_58904_() instanceof ClientLevel clientLevel) {
            if (isReadyForLocalPlayer())
                PixelBeacon.tick(clientLevel, this.m_58899_(), PixelBeacon.ELIXIR_PURPLE);
        }

        BlockPos pos = this.m_58899_();
        if (isConsumed())
            return;

        // Returns on even game times, so particles spawn only every other tick.
        if (m_58904_().m_46467_() % 2 < 1)
            return;

        ParticleEngine mgr = Minecraft.m_91087_().f_91061_;

        float n = 3F;

        for (int i = 0; i < n; i++) {
            // Three particles start pi/3 apart (pi/3, 2pi/3 and pi for i = 0, 1, 2), then all
            // advance together by the animation value divided by 7.
            float time = (i + 1) * (float) Math.PI / n + AnimationTicks.of(m_58904_().m_46467_(), 0) / 7F;

            float radius = 1F;
            // Circle of radius 1 around the block's centre on x and z.
            float x = (float) (pos.m_123341_() + 0.5F + radius * Math.cos(time));
            // Base heights step by 0.6 per particle (0.2, 0.8 and 1.4 above the block), plus a
            // sine bob of up to 0.4.
            float y = (float) (pos.m_123342_() + 0.2F * (3 * i + 1) + Math.sin(time) * 0.4F);
            float z = (float) (pos.m_123343_() + 0.5F + radius * Math.sin(time));

            Particle fwParticle = mgr.m_107370_(ParticleTypes.f_123815_, x, y, z, 0, 0, 0);

            // A null result is skipped, so the tint and settings only touch a particle that was
            // made.
            if (fwParticle != null) {
                fwParticle.m_107253_(0.76862746F, 0.13333334F, 0.9254902F);
                fwParticle.m_172260_(0, 0, 0);
                fwParticle.m_107257_(10);
            }
        }
    }

    @Override
    protected void m_183515_(@Nonnull CompoundTag nbt) {
        super.m_183515_(nbt);
        // The key must match the one read in the load override below.
        nbt.m_128379_("Consumed", consumed);
    }

    @Override
    public void m_142466_(@Nonnull CompoundTag nbt) {
        super.m_142466_(nbt);
        this.consumed = nbt.m_128471_("Consumed");
    }

    @Override
    @Nonnull
    public CompoundTag m_5995_() {
        return m_187482_();
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Nullable
    public Packet m_183216_() {
        return getUpdatePacket();
    }
}

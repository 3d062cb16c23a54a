/*
 * Stores a pandora action for a box block, either as a serialized action or as a pool name that is
 * turned into a random action when loaded. The static tick populates the action once, using a
 * copy, then counts ticks and, on the client, spawns particles while the box is unopened and
 * ready. The opened flag and the action are saved to the tag. Clients receive the full saved data
 * through the update tag and packet, and setOpened pushes a block update so they see the change.
 */
package selnenor.vault.block.entity;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.vault.pandora.PandoraAction;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;

import java.util.Random;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class PandoraBoxTileEntity extends BlockEntity {

    /**
     * Pool name, written only while action is null; loading resolves it into action.
     */
    public String pandoraAction;
    public PandoraAction<?> action;
    public int tickCount;
    private boolean opened = false;

    public PandoraBoxTileEntity(BlockPos pos, BlockState blockState) {
        super(ModBlocks.PANDORA_BOX_TILE_ENTITY, pos, blockState);
        this.tickCount = 0;
    }

    public boolean isOpened() {
        return this.opened;
    }

    public void setOpened(boolean b) {
        this.opened = b;
        // Pushes the new opened state to clients and saves it.
        this.sendUpdates();
    }

    public void sendUpdates() {
        if (f_58857_ == null) return;
        // Flag 3 updates neighbours and sends the change to clients; the neighbour update and
        // changed mark follow.
        this.f_58857_.m_7260_(f_58858_, this.m_58900_(), this.m_58900_(), 3);
        this.f_58857_.m_46672_(f_58858_, this.m_58900_().m_60734_());
        m_6596_();
    }

    public static void tick(Level level, BlockPos pos, BlockState state, PandoraBoxTileEntity tile) {
        if (tile.action == null) return;

        // Populates a copy rather than the instance it holds, seeded from the nano time, and only
        // the first time it is seen unpopulated.
        if (!tile.action.isPopulated()) {
            tile.action = tile.action.copy();
            tile.action.onPopulate(JavaRandom.ofNanoTime());
        }

        tile.tickCount++;

        // Particles are spawned on the client side only.
        if (level.m_5776_()) {
            tile.playEffects();
        }
    }

    @OnlyIn(Dist.CLIENT)
    private void playEffects() {
        if(this.m_58904_() == null || opened)
            return;

        // Nothing is shown while an action is present but not yet populated.
        if((action != null && !action.isPopulated()))
            return;

        BlockPos pos = this.m_58899_();

        Random random = new Random();

        // Spawns one particle on about half of the ticks; r - 1 + 0.5 lies in [-0.5, 0.5), so with
        // the extra 0.5 x and z fall inside the block and y falls within 1.5 above it.
        if(random.nextFloat() < 0.5F){
            ParticleEngine mgr = Minecraft.m_91087_().f_91061_;

            double offsetX = ((random.nextDouble() - 1.0D) * 1.0D + 0.5D);
            double offsetY = random.nextDouble() * 1.5D;
            double offsetZ = ((random.nextDouble() - 1.0D) * 1.0D + 0.5D);
            mgr.m_107370_(
                    ParticleTypes.f_123809_,
                    pos.m_123341_() + 0.5D + offsetX,
                    pos.m_123342_() + offsetY,
                    pos.m_123343_() + 0.5D + offsetZ,
                    (random.nextDouble() - 0.5D) * 0.1D,
                    random.nextDouble() * 0.05D,
                    (random.nextDouble() - 0.5D) * 0.1D
            );
        }
    }

    @Override
    protected void m_183515_(@Nonnull CompoundTag nbt) {
        super.m_183515_(nbt);
        nbt.m_128379_("Opened", opened);

        // A live action takes priority over the pool name; the pool name is written only when no
        // action exists.
        if(action != null) {
            Adapters.PANDORA_ACTION.writeNbt(this.action).ifPresent(tag -> nbt.m_128365_("action", tag));
        } else if (pandoraAction != null) {
            nbt.m_128359_("pandoraAction", pandoraAction);
        }
    }

    @Override
    public void m_142466_(@Nonnull CompoundTag nbt) {
        super.m_142466_(nbt);
        opened = nbt.m_128471_("Opened");
        // A pool name is resolved to a random action, and its key is then dropped from the
        // incoming tag; later saves write "action" unless resolution gave null.
        if (nbt.m_128441_("pandoraAction")) {
            this.pandoraAction = nbt.m_128461_("pandoraAction");
            this.action = ModConfigs.PANDORAS_BOX.getRandom(pandoraAction, JavaRandom.ofNanoTime()).orElse(null);
            nbt.m_128473_("pandoraAction");
        } else {
            this.action = Adapters.PANDORA_ACTION.readNbt(nbt.m_128423_("action")).orElse(null);
        }
    }

    @Override
    @Nonnull
    public CompoundTag m_5995_() {
        // The update tag is the full saved data, so clients get the opened flag and the action.
        return this.m_187482_();
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet is built from this entity's update tag.
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Nullable
    public Packet<ClientGamePacketListener> m_183216_() {
        return this.getUpdatePacket();
    }
}

/*
 * Keeps a proxy block tied to a temple controller block entity by holding the controller's
 * position and an optional positive and negative challenge action. Each setter stores its value
 * and then calls sendUpdates, which pushes a block update to clients and marks the entity for
 * saving. The same fields go into the save tag, the client update tag and the data packet. On the
 * server, tick checks the link every tick; a wrong block is first handed to tryRestoreProxy, and
 * any other broken link goes to clearInvalidProxy.
 */
package selnenor.vault.block.entity.challenge;

import selnenor.vault.VaultMod;
import selnenor.vault.block.challenge.TempleControllerProxyBlock;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.vault.challenge.action.ChallengeAction;
import selnenor.vault.core.world.storage.IZonedWorld;
import selnenor.vault.init.ModBlocks;

import javax.annotation.Nullable;

import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class TempleControllerProxyBlockEntity extends BlockEntity {

    /**
     * Position of the linked controller. It is null until setController runs, or after loading a
     * tag without it, and tick removes the proxy while it stays null.
     */
    @Getter
    private BlockPos controller;

    @Getter
    @Nullable
    private ChallengeAction<?> positiveAction;

    @Getter
    @Nullable
    private ChallengeAction<?> negativeAction;

    public TempleControllerProxyBlockEntity(BlockPos pWorldPosition, BlockState pBlockState) {
        super(ModBlocks.TEMPLE_CONTROLLER_PROXY_TILE_ENTITY, pWorldPosition, pBlockState);
    }

    /**
     * Setters may run before the entity is in a level; sendUpdates then returns early and only the
     * field changes.
     */
    public void setController(BlockPos doorPos) {
        this.controller = doorPos;
        this.sendUpdates();
    }

    public void setPositiveAction(@Nullable ChallengeAction<?> action) {
        this.positiveAction = action;
        this.sendUpdates();
    }

    public void setNegativeAction(@Nullable ChallengeAction<?> action) {
        this.negativeAction = action;
        this.sendUpdates();
    }

    public static void tick(Level world, BlockPos pos, BlockState state, TempleControllerProxyBlockEntity entity) {
        // Only the server checks links, and clients keep whatever data they were last sent.
        if (world.f_46443_) {
            return;
        }

        if (entity.controller == null) {
            entity.clearInvalidProxy(world, pos);
            return;
        }

        // A controller in an unloaded chunk can't be inspected, so the check waits rather than
        // treating the link as broken.
        if (!world.m_46805_(entity.controller)) {
            return;
        }

        // The block here was replaced while this entity still ticks, so a restore is tried on
        // servers before the proxy is cleared.
        if (!(state.m_60734_() instanceof TempleControllerProxyBlock)) {
            if (world instanceof ServerLevel serverWorld && entity.tryRestoreProxy(serverWorld, pos, state)) {
                return;
            }

            entity.clearInvalidProxy(world, pos);
            return;
        }

        BlockEntity controllerEntity = world.m_7702_(entity.controller);
        // A removed controller entity counts as broken even when its type matches.
        if (!(controllerEntity instanceof TempleControllerTileEntity) || controllerEntity.m_58901_()) {
            entity.clearInvalidProxy(world, pos);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);

        // writeNbt returns an Optional; when it is empty, as for a null controller, the key is
        // left out and load reads null back.
        Adapters.BLOCK_POS.writeNbt(this.controller)
                .ifPresent(nbt -> tag.m_128365_("controller", nbt));

        if (this.positiveAction != null) {
            Adapters.CHALLENGE_ACTION.writeNbt(this.positiveAction)
                    .ifPresent(nbt -> tag.m_128365_("positiveAction", nbt));
        }

        if (this.negativeAction != null) {
            Adapters.CHALLENGE_ACTION.writeNbt(this.negativeAction)
                    .ifPresent(nbt -> tag.m_128365_("negativeAction", nbt));
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);

        this.controller = Adapters.BLOCK_POS.readNbt(tag.m_128423_("controller")).orElse(null);
        // An absent key, or one the adapter can't read, leaves the action null.
        this.positiveAction = tag.m_128441_("positiveAction")
                ? Adapters.CHALLENGE_ACTION.readNbt(tag.m_128423_("positiveAction")).orElse(null)
                : null;
        this.negativeAction = tag.m_128441_("negativeAction")
                ? Adapters.CHALLENGE_ACTION.readNbt(tag.m_128423_("negativeAction")).orElse(null)
                : null;
    }

    @Override
    public CompoundTag m_5995_() {
        // Clients get the same fields as the save tag, without the id and position metadata.
        return m_187482_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_183216_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    public void sendUpdates() {
        if (this.f_58857_ == null) {
            return;
        }

        // Sends the unchanged state as both old and new so clients re-read this entity's data,
        // then notifies neighbours and marks the chunk as changed.
        this.f_58857_.m_7260_(this.f_58858_, m_58900_(), m_58900_(), 3);
        this.f_58857_.m_46672_(this.f_58858_, m_58900_().m_60734_());
        this.m_6596_();
    }

    // Places the proxy block back and copies this entity's link onto the new block entity.
    private boolean tryRestoreProxy(ServerLevel world, BlockPos pos, BlockState currentState) {
        if (currentState.m_60713_(ModBlocks.TEMPLE_CONTROLLER_PROXY)) {
            return true;
        }

        // The fields go into locals first because setting the block can replace this entity, and
        // the new entity receives these values.
        ChallengeAction<?> storedPositiveAction = this.positiveAction;
        ChallengeAction<?> storedNegativeAction = this.negativeAction;
        BlockPos storedController = this.controller;

        // A one-element array lets the lambda hand its result back out.
        final boolean[] restored = {false};
        IZonedWorld.runWithBypass(world, true, () -> {
            BlockState desiredState = ModBlocks.TEMPLE_CONTROLLER_PROXY.m_49966_();
            if (!world.m_7731_(pos, desiredState, 3)) {
                return;
            }

            BlockEntity be = world.m_7702_(pos);
            if (be instanceof TempleControllerProxyBlockEntity proxy) {
                proxy.controller = storedController;
                proxy.positiveAction = storedPositiveAction;
                proxy.negativeAction = storedNegativeAction;
                proxy.sendUpdates();
            }

            // Success is judged by the block actually present afterwards, not only by the return
            // value of the placement.
            restored[0] = world.m_8055_(pos).m_60713_(ModBlocks.TEMPLE_CONTROLLER_PROXY);
        });

        if (restored[0]) {
            VaultMod.LOGGER.debug("Restored temple proxy block at {} linked to controller {}", pos, storedController);
        }
        return restored[0];
    }

    /**
     * Removes the block only while it is still a proxy, so a block that replaced it stays. It then
     * drops the block entity at this position and marks this instance removed, which stops its
     * ticking.
     */
    private void clearInvalidProxy(Level world, BlockPos pos) {
        if (world instanceof ServerLevel serverWorld) {
            IZonedWorld.runWithBypass(serverWorld, true, () -> {
                if (world.m_8055_(pos).m_60734_() instanceof TempleControllerProxyBlock) {
                    serverWorld.m_7471_(pos, false);
                }

                world.m_46747_(pos);
            });
        } else {
            // Off the server only the block entity is dropped; the block is left alone.
            world.m_46747_(pos);
        }

        this.m_7651_();
    }
}

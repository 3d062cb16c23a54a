/*
 * Keeps a wild west proxy block tied to a controller block entity and carries an ordered list of
 * challenge actions. Setters store their value and call sendUpdates so clients see the change and
 * the chunk is saved. On the server, tick drops the proxy when no controller is set, or when the
 * controller entity is gone or of another type. When the block itself is no longer the proxy, tick
 * first tries to place it back with the same link and actions.
 */
package selnenor.vault.block.entity.challenge;

import selnenor.vault.VaultMod;
import selnenor.vault.block.challenge.WildWestControllerProxyBlock;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.vault.challenge.action.ChallengeAction;
import selnenor.vault.core.world.storage.IZonedWorld;
import selnenor.vault.init.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class WildWestControllerProxyBlockEntity extends BlockEntity {

    @Getter private BlockPos controller;
    /**
     * Starts empty rather than null. setActions keeps the given list itself, not a copy, so later
     * changes to that list show here.
     */
    @Getter private List<ChallengeAction<?>> actions = new ArrayList<>();

    public WildWestControllerProxyBlockEntity(BlockPos pWorldPosition, BlockState pBlockState) {
        super(ModBlocks.WILD_WEST_CONTROLLER_PROXY_TILE_ENTITY, pWorldPosition, pBlockState);
    }

    public void setController(BlockPos doorPos) {
        this.controller = doorPos;
        this.sendUpdates();
    }

    public void setActions(List<ChallengeAction<?>> actions) {
        this.actions = actions;
        this.sendUpdates();
    }

    public static void tick(Level world, BlockPos pos, BlockState state, WildWestControllerProxyBlockEntity entity) {
        // Clients never check or clear the link.
        if (world.f_46443_) return;

        if (entity.controller == null) {
            entity.clearInvalidProxy(world, pos);
            return;
        }

        // Waits while the controller's chunk is unloaded instead of treating the link as broken.
        if (!world.m_46805_(entity.controller)) {
            return;
        }

        // On servers a restore is tried first; if it fails, or on clients, the proxy is cleared.
        if (!(state.m_60734_() instanceof WildWestControllerProxyBlock)) {
            if (world instanceof ServerLevel serverWorld && entity.tryRestoreProxy(serverWorld, pos, state)) {
                return;
            }

            entity.clearInvalidProxy(world, pos);
            return;
        }

        BlockEntity controllerEntity = world.m_7702_(entity.controller);
        // A removed controller entity also counts as broken.
        if (!(controllerEntity instanceof WildWestControllerTileEntity) || controllerEntity.m_58901_()) {
            entity.clearInvalidProxy(world, pos);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);

        Adapters.BLOCK_POS.writeNbt(this.controller)
                .ifPresent(nbt -> tag.m_128365_("controller", nbt));

        // Actions are written in list order; any action the adapter can't encode is skipped, so
        // the saved list can be shorter.
        ListTag actions = new ListTag();
        for (ChallengeAction<?> action : this.actions) {
            Adapters.CHALLENGE_ACTION.writeNbt(action).ifPresent(actions::add);
        }

        // The actions key is always written, even for an empty list.
        tag.m_128365_("actions", actions);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);

        this.controller = Adapters.BLOCK_POS.readNbt(tag.m_128423_("controller")).orElse(null);

        ListTag actions = tag.m_128437_("actions", 10);
        // The current list is cleared in place before refilling, so actions from an earlier state
        // don't linger; a missing key leaves it empty.
        this.actions.clear();
        for (Tag action : actions) {
            Adapters.CHALLENGE_ACTION.readNbt(action)
                    .ifPresent(a -> this.actions.add(a));
        }
    }

    @Override
    public CompoundTag m_5995_() {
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

        this.f_58857_.m_7260_(this.f_58858_, m_58900_(), m_58900_(), 3);
        this.f_58857_.m_46672_(this.f_58858_, m_58900_().m_60734_());
        this.m_6596_();
    }

    // Places the proxy block back and copies this entity's link onto the new block entity.
    private boolean tryRestoreProxy(ServerLevel world, BlockPos pos, BlockState currentState) {
        BlockState desiredState = ModBlocks.WILD_WEST_CONTROLLER_PROXY.m_49966_();
        if (currentState.m_60713_(ModBlocks.WILD_WEST_CONTROLLER_PROXY)) {
            return true;
        }

        // The copy keeps the actions after placing the block replaces this entity, and the new
        // entity gets its own further copy.
        List<ChallengeAction<?>> storedActions = new ArrayList<>(this.actions);
        BlockPos storedController = this.controller;

        final boolean[] restored = {false};
        IZonedWorld.runWithBypass(world, true, () -> {
            if (!world.m_7731_(pos, desiredState, 3)) {
                return;
            }

            BlockEntity be = world.m_7702_(pos);
            if (be instanceof WildWestControllerProxyBlockEntity proxy) {
                proxy.controller = storedController;
                proxy.actions = new ArrayList<>(storedActions);
                proxy.sendUpdates();
            }

            // Success means the proxy block is really present after the placement.
            restored[0] = world.m_8055_(pos).m_60713_(ModBlocks.WILD_WEST_CONTROLLER_PROXY);
        });

        if (restored[0]) {
            VaultMod.LOGGER.debug("Restored wild west proxy block at {} linked to controller {}", pos, storedController);
        }
        return restored[0];
    }

    private void clearInvalidProxy(Level world, BlockPos pos) {
        if (world instanceof ServerLevel serverWorld) {
            IZonedWorld.runWithBypass(serverWorld, true, () -> {
                // Only a block that is still a proxy is removed, so anything placed over it stays.
                if (world.m_8055_(pos).m_60734_() instanceof WildWestControllerProxyBlock) {
                    serverWorld.m_7471_(pos, false);
                }

                world.m_46747_(pos);
            });
        } else {
            world.m_46747_(pos);
        }

        // Marking this instance removed ends its ticking.
        this.m_7651_();
    }

}

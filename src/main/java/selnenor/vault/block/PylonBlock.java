/*
 * Handles a pylon in the world. On the server, a player's use grants the pylon's buff through
 * PlayerPylons, marks its tile consumed, fires the USE_PYLON event and sends a USED effect to
 * clients tracking the chunk. Breaking it by a player sends a BROKEN effect instead. Both paths
 * read the colour from the tile's config, so a tile without a config sends nothing. The tile runs
 * its own logic through the ticker.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.PylonTileEntity;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundPylonEffectMessage;
import selnenor.vault.util.BlockHelper;
import selnenor.vault.world.data.PlayerPylons;
import selnenor.vault.world.data.ServerVaults;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.BlockHitResult;

/**
 * An objective pylon; its tile offers the pylon's buff and draws the crystal.
 */
public class PylonBlock extends Block implements EntityBlock {
    public PylonBlock() {
        // A destroy time of -1 keeps the pylon from being mined, and the huge resistance keeps
        // explosions from removing it.
        super(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(-1.0F, 3600000.0F).m_60955_());
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    /**
     * A runner's use of an unconsumed pylon gives its buff (keyed by the pylon, so pylons stack) and consumes it.
     */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The client only reports success so the hand swings, and every state change happens on
        // the server.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        // Any failed check gives PASS, so an already consumed pylon, or one whose tile never got a
        // config, does nothing on use.
        if (!(player instanceof ServerPlayer sPlayer) || !(level.m_7702_(pos) instanceof PylonTileEntity pylon) || pylon.isConsumed() || pylon.config == null) {
            return InteractionResult.PASS;
        }

        // The key packs the position into a long, so pylons at different spots add separate buffs,
        // while a second grant keyed to the same spot replaces the first. When ServerVaults has no
        // vault for the level, null is passed as the vault.
        PlayerPylons.addReplacing(ServerVaults.get(level).orElse(null), sPlayer, pylon.config, "pylon_" + pos.m_121878_());
        // The pylon is marked consumed right after the grant, so a repeated click fails the
        // consumed check above.
        pylon.setConsumed(true);
        CommonEvents.USE_PYLON.invoke(level, sPlayer, pos, pylon.config);
        // The message carries the user's entity id along with the pylon colour.
        ModNetwork.sendTrackingChunk(new ClientboundPylonEffectMessage(pos, pylon.config.getRgb(),
                ClientboundPylonEffectMessage.Kind.USED, new int[] {sPlayer.m_142049_()}), level.m_46745_(pos));
        return InteractionResult.SUCCESS;
    }

    /**
     * A pylon broken by a player shatters on the clients tracking it.
     */
    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // This is sent before super runs, while the tile and its config can still be read. On the
        // client, or when there is no config, no message goes out.
        if (!level.m_5776_() && level.m_7702_(pos) instanceof PylonTileEntity pylon && pylon.config != null) {
            ModNetwork.sendTrackingChunk(new ClientboundPylonEffectMessage(pos, pylon.config.getRgb(),
                    ClientboundPylonEffectMessage.Kind.BROKEN, new int[0]), level.m_46745_(pos));
        }
        super.m_5707_(level, pos, state, player);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return ModBlocks.PYLON_TILE_ENTITY.m_155264_(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // BlockHelper.getTicker is given the pylon tile type to compare with the requested type
        // and is wired to PylonTileEntity.tick.
        return BlockHelper.getTicker(type, ModBlocks.PYLON_TILE_ENTITY, (tickLevel, tickPos, tickState, tile) -> PylonTileEntity.tick(tickLevel, tickPos, tickState, tile));
    }
}

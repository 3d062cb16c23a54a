/*
 * Places a vault portal, a pylon and a shop pedestal one at a time in the test player's level,
 * keeps each block entity, and removes the block again. It then asks the client's block entity
 * render dispatcher which renderer it returns for that entity. The layer definitions event is
 * posted to the client mod bus and the dispatcher's renderers are rebuilt before any lookup.
 */
package selnenor.vault.client;

import selnenor.vault.TestHost;
import selnenor.vault.block.render.PylonRenderer;
import selnenor.vault.block.render.ShopPedestalBlockTileRenderer;
import selnenor.vault.block.render.VaultPortalRenderer;
import selnenor.vault.init.ModBlocks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.event.EntityRenderersEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/** Placed blocks' block entities are handed to the renderers client setup registered. */
class BlockEntityRenderersTest {

    @Test
    void placedPortalPylonAndPedestalReachTheirRenderers() {
        // On a client Forge asks the mod for its model layers before its renderers are built.
        ClientKit.clientModBus().post(new EntityRenderersEvent.RegisterLayerDefinitions(ForgeHooksClient.getLayerDefinitions()));
        BlockEntityRenderDispatcher dispatcher = Minecraft.m_91087_().m_167982_();
        // The client builds its block-entity renderers when its resources load.
        dispatcher.m_173566_();
        ServerLevel level = TestHost.get().getPlayer().m_183503_();
        // The three positions are two blocks apart on x, and each block is removed before the next
        // is placed.
        assertInstanceOf(VaultPortalRenderer.class, dispatcher.m_112265_(place(level, new BlockPos(40, 80, 40), ModBlocks.VAULT_PORTAL)));
        assertInstanceOf(PylonRenderer.class, dispatcher.m_112265_(place(level, new BlockPos(42, 80, 40), ModBlocks.PYLON)));
        assertInstanceOf(ShopPedestalBlockTileRenderer.class, dispatcher.m_112265_(place(level, new BlockPos(44, 80, 40), ModBlocks.SHOP_PEDESTAL)));
    }

    /**
     * The block entity is read before finally turns the position back to air. The caller therefore
     * receives the entity even though its block is already gone.
     */
    private static net.minecraft.world.level.block.entity.BlockEntity place(ServerLevel level, BlockPos pos, Block block) {
        level.m_7731_(pos, block.m_49966_(), 3);
        try {
            return level.m_7702_(pos);
        } finally {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}

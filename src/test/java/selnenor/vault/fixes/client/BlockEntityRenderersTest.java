package selnenor.vault.fixes.client;

import selnenor.vault.TestHost;
import selnenor.vault.VaultMod;
import selnenor.vault.event.ClientInitEvents;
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
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/** Issue 30.1: placed blocks' block entities are handed to the renderers client setup registered. */
class BlockEntityRenderersTest {

    @Test
    void placedPortalPylonAndPedestalReachTheirRenderers() {
        ClientKit.clientSetup();
        // On a client Forge subscribes the mod's client-only mod-bus handlers and asks them for their model layers.
        ModContainer mod = ModList.get().getModContainerById(VaultMod.MOD_ID).orElseThrow();
        mod.getEventBus().register(ClientInitEvents.class);
        mod.getEventBus().post(new EntityRenderersEvent.RegisterLayerDefinitions(ForgeHooksClient.getLayerDefinitions()));
        BlockEntityRenderDispatcher dispatcher = Minecraft.m_91087_().m_167982_();
        // The client builds its block-entity renderers when its resources load.
        dispatcher.m_173566_();
        ServerLevel level = TestHost.get().getPlayer().m_183503_();
        assertInstanceOf(VaultPortalRenderer.class, dispatcher.m_112265_(place(level, new BlockPos(40, 80, 40), ModBlocks.VAULT_PORTAL)));
        assertInstanceOf(PylonRenderer.class, dispatcher.m_112265_(place(level, new BlockPos(42, 80, 40), ModBlocks.PYLON)));
        assertInstanceOf(ShopPedestalBlockTileRenderer.class, dispatcher.m_112265_(place(level, new BlockPos(44, 80, 40), ModBlocks.SHOP_PEDESTAL)));
    }

    private static net.minecraft.world.level.block.entity.BlockEntity place(ServerLevel level, BlockPos pos, Block block) {
        level.m_7731_(pos, block.m_49966_(), 3);
        try {
            return level.m_7702_(pos);
        } finally {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}

package selnenor.vault.fixes.walkclient;

import selnenor.vault.block.BlockTestKit;
import selnenor.vault.client.gui.screen.block.EtchingApplicationTableScreen;
import selnenor.vault.client.gui.screen.block.cardbinder.CardBinderScreen;
import selnenor.vault.init.ModBlocks;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/** Stations whose client menu or screen reads the station's block entity in the client's level. */
class StationScreensTest {

    private final BlockTestKit kit = new BlockTestKit();

    @AfterEach
    void leave() {
        WalkKit.leaveClient();
        kit.clear();
    }

    private Object click(Block block) {
        WalkKit.joinClient();
        BlockPos pos = kit.place(block);
        kit.player().f_8941_.m_7179_(kit.player(), kit.level(), kit.player().m_21205_(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        return Minecraft.m_91087_().f_91080_;
    }

    @Test
    void clickedStationsOpenTheirScreensOnTheClient() {
        assertInstanceOf(CardBinderScreen.class, click(ModBlocks.CARD_BINDER));
        WalkKit.draw(assertInstanceOf(EtchingApplicationTableScreen.class, click(ModBlocks.ETCHING_APPLICATION_TABLE)));
    }
}

package selnenor.vault.fixes.client;

import selnenor.vault.block.entity.VaultStashTileEntity;
import selnenor.vault.init.ModBlocks;

import java.lang.reflect.Field;
import java.util.Queue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Issue 35.8: a stash crate wearing the aurora drop look emits its trail on the client. */
class StashDropTrailTest {

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void aStashWithTheAuroraLookEmitsItsTrail() throws ReflectiveOperationException {
        ClientKit.clientSetup();
        ClientKit.localPlayer();
        try {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            BlockPos pos = new BlockPos(0, 0, 0);
            BlockState state = ModBlocks.VAULT_STASH.m_49966_();
            level.m_7731_(pos, state, 3);
            VaultStashTileEntity crate = (VaultStashTileEntity) level.m_7702_(pos);
            crate.applyLooks("wooden_boxed", "aurora");
            BlockEntityTicker ticker = ((EntityBlock) state.m_60734_()).m_142354_(level, state, crate.m_58903_());
            int before = pendingParticles();

            for (int i = 0; i < 20; i++) {
                ticker.m_155252_(level, pos, state, crate);
            }

            assertTrue(pendingParticles() > before, "the crate's ring of trail pixels");
        } finally {
            ClientKit.leaveLocalPlayer();
        }
    }

    private static int pendingParticles() throws ReflectiveOperationException {
        Field field = ParticleEngine.class.getDeclaredField("particlesToAdd");
        field.setAccessible(true);
        return ((Queue<?>) field.get(Minecraft.m_91087_().f_91061_)).size();
    }
}

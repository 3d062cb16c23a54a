/*
 * Places a vault portal in the host server's m_129783_ level, gives its tile crystal data with a
 * MonolithCrystalObjective and runs the cooldown ticks. After VaultIntroHud is reset and shown to
 * render nothing, the portal block's m_7892_ is called with the player, and the HUD must then
 * render. The finally block resets the HUD, moves the player back, removes the portal, marks the
 * vault's world for deletion when an id was read, and runs the cooldown ticks again.
 */
package selnenor.vault.client;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.TestHost;
import selnenor.vault.block.entity.VaultPortalTileEntity;
import selnenor.vault.client.render.hud.VaultIntroHud;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.world.data.ServerVaults;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Stepping through a crystal's portal into a vault shows the vault's intro card. */
class VaultIntroTest {

    /**
     * Number of host ticks run before the entry and again during cleanup.
     */
    private static final int PORTAL_COOLDOWN = 101;

    @Test
    void enteringAVaultShowsItsIntro() {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel home = TestHost.get().getServer().m_129783_();
        Vec3 at = player.m_20182_();
        // A fixed position in the home level, written with flag 3 here and cleared with flag 3 in
        // cleanup.
        BlockPos portal = new BlockPos(520, 70, 520);
        home.m_7731_(portal, ModBlocks.VAULT_PORTAL.m_49966_(), 3);
        ((VaultPortalTileEntity) home.m_7702_(portal)).setCrystalData(CrystalData.empty().setObjective(new MonolithCrystalObjective()));
        // Stays null unless the test gets as far as reading the vault id; cleanup deletes a world
        // only then.
        UUID id = null;
        ticks(PORTAL_COOLDOWN);
        try {
            VaultIntroHud.show(null, null, 0); // no card left armed by an earlier entry
            // Before entry nothing may render, which proves the reset left no card.
            assertFalse(VaultIntroHud.render(new PoseStack()));
            BlockState state = home.m_8055_(portal);
            // Calls the portal block's m_7892_ with its state, the level, its position and the
            // player.
            state.m_60734_().m_7892_(state, home, portal, player);
            // Read right after entry so cleanup can find the vault's world.
            id = ((VaultPortalTileEntity) home.m_7702_(portal)).getVaultId();
            assertTrue(VaultIntroHud.render(new PoseStack()), "the intro card shows on entry");
        } finally {
            VaultIntroHud.show(null, null, 0);
            // Returns the player to the position saved before the test, with both rotation values
            // 0.
            player.m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            home.m_7731_(portal, Blocks.f_50016_.m_49966_(), 3);
            if (id != null) {
                ServerVaults.get(id).flatMap(ServerVaults::getWorld).ifPresent(VirtualWorld::markForDeletion);
            }
            // Cooldown ticks run again after cleanup before the next test.
            ticks(PORTAL_COOLDOWN);
        }
    }

    private static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            TestHost.get().tick();
        }
    }
}

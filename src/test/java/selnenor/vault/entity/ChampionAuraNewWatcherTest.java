/*
 * Spawns a tagged champion in a fresh vault world, then builds a client level by hand holding a
 * plain zombie with the champion's entity id, as a client that loads the champion after its spawn
 * sync would. Posting a StartTracking event for the server player must then leave client aura
 * state for that zombie. The client level is set on the Minecraft instance for the lookup and
 * cleared in finally, and the vault world is deleted.
 */
package selnenor.vault.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.host.HostExample;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.client.render.champion.ClientChampionAuras;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.entity.champion.ChampionLogic;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.world.data.ServerVaults;

import static org.junit.jupiter.api.Assertions.*;

/** Job 36 / client job 19: a player who starts tracking a champion after its aura synced is shown the aura. */
class ChampionAuraNewWatcherTest {

    @Test
    void aNewWatcherSeesTheChampionsAura() {
        TestHost.get();
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(new MonolithCrystalObjective()),
                TestHost.get().getPlayer());
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        // Its level field is set below and put back to null in finally.
        Minecraft mc = Minecraft.m_91087_();
        try {
            Zombie champion = EntityType.f_20501_.m_20615_(world);
            champion.m_20049_(ChampionLogic.CHAMPION_TAG);
            champion.m_6034_(50.5, 80, 50.5);
            world.m_7967_(champion);
            // The aura must exist on the server before tracking starts, or a missing client state
            // would not show a sync failure.
            assertNotNull(((ChampionLogic.IChampionLogicHolder) champion).getChampionLogic().getAura());

            // The watcher's client loads the champion only now (after the spawn sync went out).
            ClientPacketListener connection = new ClientPacketListener(mc, HostExample.PLAYER);
            // A client level for the overworld key, with its own packet listener, holds only the
            // watcher's copy of the champion.
            ClientLevel level = new ClientLevel(connection, Level.f_46428_, new DimensionType(-64, 384, false));
            mc.f_91073_ = level;
            Zombie seen = new Zombie(EntityType.f_20501_, level);
            // The copy must share the champion's id so state sent for the champion can be found by
            // looking up this zombie.
            seen.m_20234_(champion.m_142049_());
            level.m_7967_(seen);

            MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(TestHost.get().getPlayer(), champion));
            // No state here means the tracking event sent nothing the client could match to the
            // zombie.
            ClientChampionAuras.ChampionState state = ClientChampionAuras.stateOf(seen);
            assertNotNull(state, "the new watcher never learns of the champion");
        } finally {
            mc.f_91073_ = null;
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }
}

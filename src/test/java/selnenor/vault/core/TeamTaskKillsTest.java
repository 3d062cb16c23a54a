/*
 * Has a joined player found a team, runs them in a fresh vault as runner and hits three zombies
 * with 10000 damage each from a damage source built from the player. It then reads team task
 * progress through the admin command's text output. Cleanup deletes the vault world, disbands the
 * team by the founder's id and makes the player leave, in that order.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.world.data.ServerVaults;
import selnenor.vault.world.data.TeamData;

import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A team member's horde kills in a vault count toward the team's team task. */
class TeamTaskKillsTest {

    @Test
    void hordeKillsInAVaultAdvanceTheTeamsTask() {
        MinecraftServer server = TestHost.get().getServer();
        ServerPlayer player = HostPlayers.join("horde_slayer");
        // Set.of() founds the team with no other members, so every counted kill comes from this
        // player.
        TeamData.get(server).createTeam(player, "Slayers", Set.of());
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty(), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        try {
            Runner runner = new Runner();
            runner.set(Runner.ID, player.m_142081_());
            vault.get(Vault.LISTENERS).add(world, vault, runner);
            player.m_8999_(world, 0.5, 80, 0.5, 0, 0);
            // Three kills are what make the expected output read "Slayers: 3".
            for (int i = 0; i < 3; i++) {
                Zombie zombie = EntityType.f_20501_.m_20615_(world);
                zombie.m_6034_(1.5, 80, 0.5);
                world.m_7967_(zombie);
                zombie.m_6469_(DamageSource.m_19344_(player), 10000.0F);
            }
            vault.get(Vault.LISTENERS).remove(world, vault, runner);
            // The check is a substring match on the command output, so it rests on both the team
            // name and the count appearing as "Slayers: 3".
            assertTrue(TestHost.run("/the_vault admin team_tasks get_progress defeat_horde_mobs").contains("Slayers: 3"));
        } finally {
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            // Disbanding before the player leaves keeps the team from outliving the test.
            TeamData.get(server).disbandTeam(server, player.m_142081_());
            HostPlayers.leave(player);
        }
    }
}

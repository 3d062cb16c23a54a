/*
 * Replaces ModConfigs.QUESTS with a one-quest book parsed from an inline JSON string, then joins a
 * player into a fresh vault as runner. Two zombies each take 10000 damage from a damage source
 * built from that player. Once the runner is removed, QuestStatesData must list the quest as ready
 * to complete. The shipped quest config is kept in a local and put back in the finally block, so
 * later tests see the original book.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.config.Config;
import selnenor.vault.config.quest.QuestConfig;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.world.data.QuestStatesData;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A task quest from the quest book's JSON is ready to claim once its task is done in a vault. */
class TaskQuestKillsTest {
    /**
     * Single quotes keep the Java literal readable and are turned into double quotes before Gson
     * parses it. The one task counts kills that pass the horde filter, with a target of 2 and a
     * partyShare of 0.
     */
    private static final String BOOK = "{'quests':[{'type':'task','id':'horde_quest','name':'Horde','targetProgress':1.0,'unlockedBy':'',"
            + "'tasks':[{'type':'kill_entity','id':'kill_two','config':{'filter':'@the_vault:horde'},"
            + "'counter':{'type':'target','config':{'target':2,'predicate':'greater_or_equal_to','partyShare':0.0}}}]}],'chapters':[]}";

    @Test
    void killingForATaskQuestInAVaultReadiesIt() {
        TestHost.get();
        QuestConfig shipped = ModConfigs.QUESTS;
        // replace swaps every single quote, so no value in BOOK can carry an apostrophe of its
        // own.
        ModConfigs.QUESTS = Config.GSON.fromJson(BOOK.replace('\'', '"'), QuestConfig.class);
        ServerPlayer player = HostPlayers.join("quest_slayer");
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty(), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        try {
            Runner runner = new Runner();
            runner.set(Runner.ID, player.m_142081_());
            vault.get(Vault.LISTENERS).add(world, vault, runner);
            player.m_8999_(world, 0.5, 80, 0.5, 0, 0);
            // Two kills meet the target of 2 exactly under greater_or_equal_to; one kill would
            // leave the quest unready.
            for (int i = 0; i < 2; i++) {
                Zombie zombie = EntityType.f_20501_.m_20615_(world);
                zombie.m_6034_(1.5, 80, 0.5);
                world.m_7967_(zombie);
                zombie.m_6469_(DamageSource.m_19344_(player), 10000.0F);
            }
            // The runner is removed before the assertion, so the check reads quest state after the
            // player has left the vault.
            vault.get(Vault.LISTENERS).remove(world, vault, runner);
            assertTrue(QuestStatesData.get().getState(player).getReadyToComplete().contains("horde_quest"));
        } finally {
            ModConfigs.QUESTS = shipped;
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            HostPlayers.leave(player);
        }
    }
}

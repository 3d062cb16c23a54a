/*
 * Checks that a player who casts the war totem inside a vault deals more damage with a punch. A
 * vault is created from a plain classic crystal, and a short air corridor over a stone floor is
 * carved at height 100. The player and a zombie are placed two blocks apart, and a bare punch is
 * measured. The test then gives a skill point, learns and selects the totem, fills mana, presses
 * and releases the ability key, waits, and punches again. The finally block unlearns, removes
 * strength, sends the player to the server level and deletes the vault world.
 */
package selnenor.vault.skill;

import selnenor.vault.TestHost;
import selnenor.vault.VaultMod;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.layout.ClassicInfiniteCrystalLayout;
import selnenor.vault.item.crystal.theme.ValueCrystalTheme;
import selnenor.vault.mana.Mana;
import selnenor.vault.mana.ManaAction;
import selnenor.vault.network.message.AbilityLevelMessage;
import selnenor.vault.network.message.ServerboundAbilityKeyMessage;
import selnenor.vault.network.message.ServerboundAbilitySelectMessage;
import selnenor.vault.world.data.PlayerVaultStatsData;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Inside a vault, a player standing by his war totem (Totem_Player_Damage) hits harder. */
class WarTotemInVaultTest {

    /**
     * Advances the host server by count ticks, one at a time.
     */
    private static void ticks(int count) {
        for (int i = 0; i < count; i++) TestHost.get().tick();
    }

    /** The health the zombie loses to one full-strength punch. */
    private static float punch(ServerPlayer player, Zombie zombie) {
        ticks(20); // the player's swing recharges
        zombie.f_19802_ = 0;
        // The loss is measured from the zombie's current health, so the second punch need not
        // start from full health.
        float before = zombie.m_21223_();
        player.m_5706_(zombie);
        return before - zombie.m_21223_();
    }

    @Test
    void aPlayerByHisWarTotemInAVaultPunchesHarder() {
        ServerPlayer player = TestHost.get().getPlayer();
        CrystalData crystal = CrystalData.empty().setLayout(new ClassicInfiniteCrystalLayout(1))
                .setTheme(new ValueCrystalTheme(VaultMod.id("classic_vault_plain")));
        Vault vault = VaultFactory.create(Version.latest(), crystal, player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        BlockPos feet = new BlockPos(0, 100, 0);
        // dx runs from -1 to 3, so the cleared strip covers the player at x 0.5 and the zombie at
        // x 2.5 with a block spare on each side. dy from 0 to 2 clears three blocks of height, and
        // y -1 gets the floor.
        for (int dx = -1; dx <= 3; dx++) {
            for (int dy = 0; dy < 3; dy++) world.m_7731_(feet.m_142082_(dx, dy, 0), Blocks.f_50016_.m_49966_(), 3);
            world.m_7731_(feet.m_142082_(dx, -1, 0), ModBlocks.POLISHED_VAULT_STONE.m_49966_(), 3);
        }
        player.m_8999_(world, 0.5, 100, 0.5, -90F, 0F);
        Zombie zombie = EntityType.f_20501_.m_20615_(world);
        zombie.m_6027_(2.5, 100, 0.5);
        zombie.m_21557_(true);
        world.m_7967_(zombie);
        try {
            assertTrue(VaultUtils.isVaultLevel(player.f_19853_));
            float bare = punch(player, zombie);
            // The point goes through the stats data of the server level returned here, the same
            // level the finally block sends the player back to.
            PlayerVaultStatsData.get(TestHost.get().getServer().m_129783_()).addSkillPoints(player, 1);
            // Order matters here: learn, select, fill mana, then key down and up, so the cast
            // happens with the totem selected and mana full.
            ModNetwork.sendToServer(new AbilityLevelMessage("Totem_Player_Damage", true));
            ModNetwork.sendToServer(new ServerboundAbilitySelectMessage("Totem"));
            Mana.set(player, ManaAction.PLAYER_ACTION, Mana.getMax(player));
            ModNetwork.sendToServer(new ServerboundAbilityKeyMessage(ServerboundAbilityKeyMessage.Action.KEY_DOWN));
            ModNetwork.sendToServer(new ServerboundAbilityKeyMessage(ServerboundAbilityKeyMessage.Action.KEY_UP));
            ticks(5); // the totem's first pulse comes within the next 20 ticks, while the swing recharges
            float byTotem = punch(player, zombie);
            // The punch must gain more than 5%, so a bare punch of 4 must become more than 4.2;
            // the message prints both values when it fails.
            assertTrue(byTotem > bare * 1.05F, bare + " bare, " + byTotem + " by the totem");
        } finally {
            ModNetwork.sendToServer(new AbilityLevelMessage("Totem", false));
            player.m_21195_(ModEffects.STRENGTH); // the totem's last pulse would outlast the test
            player.m_8999_(TestHost.get().getServer().m_129783_(), 0.5, 70, 0.5, 0, 0);
            world.markForDeletion();
            // One end-of-tick pass lets the vault registry act on the deletion mark before the
            // next test.
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }
}

package selnenor.vault.block;

import selnenor.vault.block.entity.BossRunePillarTileEntity;
import selnenor.vault.client.gui.screen.block.RuneAltarScreen;
import selnenor.vault.container.RuneAltarContainer;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.sync.SyncMode;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.objective.RuneBossObjective;
import selnenor.vault.core.vault.objective.rune.RuneBossFight;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.VaultRuneBossCrystalObjective;
import selnenor.vault.network.message.VaultMessage;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Gui job 33 (rune altar): in a rune boss vault a runner primes and locks the pillar with enough hoarded fury; the
 * next use opens the altar, whose window (reading the vault the server synced) feeds the hoard up to the gold line;
 * confirming the summon starts the fight's countdown, takes the hoard and closes the altar.
 */
class RuneAltarScreenTest {

    @Test
    void summoningAtTheAltarStartsTheFightWithTheHoard() {
        Screens.clientSetup();
        BlockTestKit kit = new BlockTestKit();
        ServerPlayer player = kit.player();
        Vec3 home = player.m_20182_();
        VaultRuneBossCrystalObjective crystal = new VaultRuneBossCrystalObjective();
        crystal.readNbt(new CompoundTag()); // as a crystal's tag is read: default rune roll
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(crystal), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        try {
            Runner runner = new Runner();
            runner.set(Runner.ID, player.m_142081_());
            vault.get(Vault.LISTENERS).add(world, vault, runner);
            player.m_8999_(world, 0.5, 80, 0.5, 0, 0);
            RuneBossObjective objective = vault.get(Vault.OBJECTIVES).getAll(RuneBossObjective.class).get(0);
            BlockPos pos = new BlockPos(5, 70, 5);
            world.m_7731_(pos, ModBlocks.RUNE_PILLAR.m_49966_(), 3);
            BossRunePillarTileEntity pillar = (BossRunePillarTileEntity) world.m_7702_(pos);
            pillar.m_142466_(new CompoundTag()); // as a room template's pillar is loaded: the default room style
            int minimum = pillar.getFuryMinimum();
            String strength = ModConfigs.RUNE_BOSS.getStrengths().stream().filter(s -> s.getFury() > 0).findFirst().orElseThrow().getKey();
            while (objective.getHoard().fury(ModConfigs.RUNE_BOSS) < minimum) {
                objective.getHoard().add(strength, 1);
            }
            for (int use = 0; use < 3; use++) { // primes, locks the fight, opens the altar
                ModBlocks.RUNE_PILLAR.m_6227_(world.m_8055_(pos), world, pos, player, InteractionHand.MAIN_HAND,
                        new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
            }
            RuneAltarContainer served = assertInstanceOf(RuneAltarContainer.class, player.f_36096_);
            LocalPlayer local = Screens.joinLocalPlayer();
            ModNetwork.sendTo(new VaultMessage.Sync(player, vault, SyncMode.FULL), player); // as ServerVaults syncs a runner
            RuneAltarScreen screen = Screens.open(new RuneAltarScreen(new RuneAltarContainer(served.f_38840_, local.m_150109_(), pos),
                    local.m_150109_(), new TextComponent("Rune Altar")));

            Screens.clickExactly(screen, "rune_altar:summon");
            assertSame(served, player.f_36096_, "the first click only arms");
            Screens.clickExactly(screen, "rune_altar:summon");

            RuneBossFight fight = objective.get(RuneBossObjective.FIGHTS).getFightAt(pos).orElseThrow();
            assertEquals(RuneBossFight.Phase.COUNTDOWN, fight.getPhase());
            assertEquals(0, objective.getHoard().fury(ModConfigs.RUNE_BOSS));
            assertSame(player.f_36095_, player.f_36096_);
        } finally {
            player.m_6915_();
            player.m_8999_(kit.level(), home.f_82479_, home.f_82480_, home.f_82481_, 0, 0);
            ModNetwork.sendTo(new VaultMessage.Unload(vault), player); // as ServerVaults lets a leaving runner's client go
            Screens.leave();
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            kit.clear();
        }
    }
}

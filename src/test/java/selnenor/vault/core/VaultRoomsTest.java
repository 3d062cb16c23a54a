/*
 * Checks three room mechanics inside a real vault. In crystal caves, the core shows its rolled ore
 * and then stone once banked. A treasure door counts once and adds its configured experience. Each
 * coin pile layer rolls its own drops. Every test runs through inVault, which hands it the host
 * player and the vault's VirtualWorld. The test places blocks near the player, drives them through
 * the player's interaction calls and host ticks, and asserts on block states and stats. inVault
 * owns setup and teardown, so the test bodies change no global state themselves.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.block.CoinPileBlock;
import selnenor.vault.block.CrystalCoreBlock;
import selnenor.vault.block.entity.challenge.ChallengeControllerBlockEntity;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.challenge.crystal.CrystalCavesChallengeManager;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.world.data.ChallengeData;
import selnenor.vault.world.data.ServerVaults;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Crystal caves roll and show the vault's ores, treasure doors count for the run, and coin pile layers roll apart. */
class VaultRoomsTest {

    @Test
    void aCrystalCavesRoomOfGeneratedOresShowsAndBanksThem() throws Exception {
        inVault((player, world) -> {
            // The controller sits 4 blocks from the player, and the core is offset from the
            // controller by (-2, 0, 3).
            BlockPos pillar = player.m_142538_().m_142082_(4, 0, 0);
            BlockPos core = pillar.m_142082_(-2, 0, 3);
            world.m_7731_(core, ModBlocks.CRYSTAL_CORE.m_49966_(), 3);
            world.m_7731_(pillar, ModBlocks.CRYSTAL_CAVES_CONTROLLER.m_49966_(), 3);
            ChallengeControllerBlockEntity<?> controller = (ChallengeControllerBlockEntity<?>) world.m_7702_(pillar);
            // The configuration turns off cave-in mobs and rocks and lists the generated
            // alexandrite ore as the only valuable ore, so the ore the core shows is predictable.
            load(controller, "{pileRadius:3,caveIn:{mobsMin:0,mobsMax:0,rocks:0,rockRadius:1f,rockSpread:1f,rockTelegraphTicks:20,"
                    + "rockDamagePercent:0d,hitHeight:4d},surgery:{breakTicks:[2],lifeBasePops:9,lifeTailMeanPops:1d,redMinPops:2,redMaxPops:3,"
                    + "redBurstOres:2,valuableBase:1d,valuableSlope:0d,valuableCap:1d,valuableScale:1d,levelFloor:1d,chromaticShare:0d,"
                    + "echoStartPop:0,echoSlope:0d,echoCap:0d,redEchoMultiplier:1d,redEchoCap:0d,breakableBlocks:[\"the_vault:vault_stone\"],"
                    + "valuableOres:{\"the_vault:ore_alexandrite[generated=true]\":1d},echoOre:\"the_vault:ore_echo[generated=true]\","
                    + "chromaticOre:\"the_vault:chromatic_iron_ore\",sounds:{}}}");
            tick(1);
            use(player, pillar);
            // Waits out generation plus five spare ticks before the core is mined.
            tick(ChallengeControllerBlockEntity.GENERATING_TICKS + 5);
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
            // Starts mining the core and holds it for four ticks; the core then shows alexandrite,
            // the one valuable ore configured.
            player.f_8941_.handleBlockBreakAction(core, ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, Direction.UP);
            tick(4);
            assertEquals(ModBlocks.ALEXANDRITE_ORE, world.m_8055_(core).m_61143_(CrystalCoreBlock.SHOWING).shownBlock(), "the core shows the ore it rolled");
            player.f_8941_.handleBlockBreakAction(core, ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK, Direction.UP);
            // Finds the room's manager in ChallengeData by the controller's uuid.
            CrystalCavesChallengeManager room = (CrystalCavesChallengeManager) ChallengeData.get(TestHost.get().getServer()).get(controller.getUuid()).orElseThrow();
            tick(2);
            // Two ticks after mining is aborted, the first crystal's progress carries a grade and
            // the core shows vault stone.
            assertNotNull(room.crystalProgress().get(0).grade(), "the banked crystal is graded");
            assertEquals(ModBlocks.VAULT_STONE, world.m_8055_(core).m_61143_(CrystalCoreBlock.SHOWING).shownBlock(), "a spent core shows stone");
        });
    }

    @Test
    void openingATreasureDoorCountsItsRoomAndItsExperience() throws Exception {
        inVault((player, world) -> {
            BlockPos door = player.m_142538_().m_142082_(2, 0, 0);
            world.m_7731_(door, ModBlocks.TREASURE_DOOR.m_49966_(), 3);
            // Both halves of the door are placed; the upper one with the UPPER half property.
            world.m_7731_(door.m_7494_(), ModBlocks.TREASURE_DOOR.m_49966_().m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER), 3);
            Vault vault = ServerVaults.get(world).orElseThrow();
            StatCollector stats = vault.get(Vault.STATS).get(player.m_142081_());
            // Experience is captured before the door is used, so only the increase is compared.
            float xp = stats.getExperience(vault);
            use(player, door);
            // Using the upper half after the lower still counts one room.
            use(player, door.m_7494_());
            assertEquals(1, stats.getTreasureRoomsOpened(), "an open door counts once");
            // The increase must equal the configured experience per opened treasure room, within
            // 0.01.
            assertEquals(ModConfigs.VAULT_STATS.getTreasureRoomsOpened(), stats.getExperience(vault) - xp, 0.01F);
        });
    }

    @Test
    void eachLayerOfACoinPileRollsItsOwnCoins() throws Exception {
        inVault((player, world) -> {
            // A fixed seed makes the seven layer rolls repeatable.
            ServerVaults.get(world).orElseThrow().set(Vault.SEED, 7L);
            BlockPos pile = player.m_142538_().m_142082_(1, 0, 0);
            world.m_7731_(pile, ModBlocks.COIN_PILE.m_49966_().m_61124_(CoinPileBlock.SIZE, 7), 3);
            load(world.m_7702_(pile), "{LootTable:\"the_vault:coin_pile\"}");
            List<Integer> coins = new ArrayList<>();
            // Each pass breaks one layer and sums the counts of items within 2 blocks. The items
            // are then removed, so the next pass counts only its own drops.
            for (int layer = 7; layer > 0; layer--) {
                player.f_8941_.m_9280_(pile);
                List<ItemEntity> drops = world.m_45976_(ItemEntity.class, new AABB(pile).m_82400_(2));
                coins.add(drops.stream().mapToInt(drop -> drop.m_32055_().m_41613_()).sum());
                drops.forEach(ItemEntity::m_146870_);
            }
            // Seven totals must include at least two different values.
            assertTrue(new HashSet<>(coins).size() > 1, "every layer dropped the same coins: " + coins);
        });
    }

    /**
     * Lets test bodies throw checked exceptions, which a plain BiConsumer would not allow.
     */
    private interface Play {
        void in(ServerPlayer player, VirtualWorld world) throws Exception;
    }

    private static void inVault(Play play) throws Exception {
        ServerPlayer player = TestHost.get().getPlayer();
        Vec3 at = player.m_20182_();
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty(), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        try {
            // The player becomes a runner before being moved in, and one host tick runs before the
            // test body.
            vault.get(Vault.LISTENERS).add(world, vault, new Runner().set(Runner.ID, player.m_142081_()));
            player.m_8999_(world, 0.5, 80, 0.5, 0, 0);
            player.m_143403_(GameType.SURVIVAL);
            tick(1);
            play.in(player, world);
        } finally {
            // Teardown empties the hand, runs the kick command and returns the player to the
            // server's level at the saved position. It then marks the world for deletion and runs
            // one ServerVaults tick, so the vault is dropped even if the test failed.
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            TestHost.run("/the_vault vault kick");
            player.m_8999_(TestHost.get().getServer().m_129783_(), at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }

    /**
     * Combines the parsed SNBT with the entity's own tag and loads the result back. Keys missing
     * from the string keep their current values.
     */
    private static void load(BlockEntity entity, String nbt) throws Exception {
        CompoundTag tag = entity.m_187482_();
        tag.m_128391_(TagParser.m_129359_(nbt));
        entity.m_142466_(tag);
    }

    /**
     * Uses the block at its centre on the UP face, with the player's main-hand item.
     */
    private static void use(ServerPlayer player, BlockPos pos) {
        player.f_8941_.m_7179_(player, player.m_183503_(), player.m_21205_(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    /**
     * Ticks the whole host server, so every registered vault and block entity advances, unlike
     * Run.tick, which ticks a single vault.
     */
    private static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            TestHost.get().tick();
        }
    }
}

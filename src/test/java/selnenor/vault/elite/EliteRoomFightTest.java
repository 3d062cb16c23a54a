/*
 * Builds a vault world holding an elite challenge controller whose room tag is written by hand,
 * then checks the picked elite's fight by calling the controller and challenge data ticks
 * directly. The room tag sets a zone, the ACTIVE state, one proxy with no action entries and a
 * pool with one weighted elite skeleton. The test right-clicks the proxy's pod, finds the spawned
 * elite near it, and checks the arena, the rise, the fight tick count and the room's end after the
 * death. The finally block removes the elites, returns the player and deletes the vault world, so
 * later tests start from the player's home level.
 */
package selnenor.vault.elite;

import selnenor.vault.TestHost;
import selnenor.vault.core.Version;
import selnenor.vault.block.entity.challenge.ChallengeControllerBlockEntity;
import selnenor.vault.block.entity.challenge.EliteControllerBlockEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.challenge.elite.EliteChallengeManager;
import selnenor.vault.core.vault.challenge.raid.ChallengeActionEntry;
import selnenor.vault.core.world.data.entity.PartialEntity;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.entity.entity.elite.EliteSkeleton;
import selnenor.vault.entity.entity.elite.fight.EliteFight;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.world.data.ServerVaults;
import selnenor.vault.world.data.ChallengeData;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * An elite room's picked laboratory elite fights through its EliteFight: it rises held on the room's floor, the room
 * ticks the fight while it lives, and killing it ends the fight with the room.
 */
class EliteRoomFightTest {

    @Test
    void thePickedLabEliteFightsUntilKilled() {
        ServerPlayer player = TestHost.get().getPlayer();
        // The player's current level and position are kept so the finally block can send the
        // player back there.
        ServerLevel home = player.m_183503_();
        Vec3 at = player.m_20182_();
        // The vault is added to ServerVaults before its world is fetched; orElseThrow fails the
        // test if no world comes back.
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(new MonolithCrystalObjective()), player);
        ServerVaults.add(vault);
        ServerLevel world = ServerVaults.getWorld(vault).orElseThrow();
        // With the zone below spanning x -8..8 and z -10..10, the expected arena centre is 200 + 0
        // + 0.5 = 200.5 on both axes, and the radius 8.5 is half the 17-block x span, not the
        // 21-block z span; the floor is the controller's y, 70.
        BlockPos pos = new BlockPos(200, 70, 200);
        world.m_7731_(pos, ModBlocks.ELITE_CONTROLLER.m_49966_(), 3);
        EliteControllerBlockEntity controller = (EliteControllerBlockEntity) world.m_7702_(pos);
        CompoundTag room = new CompoundTag();
        // Zone corners are offsets from the controller, written through the cuboid adapter so the
        // block entity can read them back the same way.
        room.m_128365_("zone", Adapters.BLOCK_CUBOID.writeNbt(BlockCuboid.of(-8, -2, -10, 8, 8, 10)).orElseThrow());
        // The state is stored by name, and the test later expects DESTROYED, so the room must
        // start in a different state.
        room.m_128359_("state", "ACTIVE");
        CompoundTag proxy = new CompoundTag();
        // One proxy, the elite's pod, sits three blocks along +x from the controller; the empty
        // entry array gives it no challenge actions.
        proxy.m_128365_("pos", Adapters.BLOCK_POS.writeNbt(new BlockPos(3, 0, 0)).orElseThrow());
        proxy.m_128365_("entries", EliteControllerBlockEntity.ENTRIES.writeNbt(new ChallengeActionEntry[0]).orElseThrow());
        ListTag proxies = new ListTag();
        proxies.add(proxy);
        room.m_128365_("proxies", proxies);
        // The elite pool holds one skeleton entry with weight 1.0, so the weighted pick can only
        // land on it, which is what lets the cast to EliteSkeleton below hold.
        CompoundTag skeleton = (CompoundTag) Adapters.PARTIAL_ENTITY.writeNbt(PartialEntity.parse("the_vault:elite_skeleton", true).orElseThrow()).orElseThrow();
        skeleton.m_128347_("weight", 1.0);
        ListTag elite = new ListTag();
        elite.add(skeleton);
        room.m_128365_("elite", elite);
        // The controller loads the hand-built tag as its saved data.
        controller.m_142466_(room);
        // The player moves into the vault world three and a half blocks south of the controller,
        // inside the zone.
        player.m_8999_(world, 200.5, 70, 203.5, 0, 0);
        // Starts empty so the finally block can remove whatever was found, even if the test fails
        // before the search.
        List<Entity> elites = List.of();

        try {
            tick(world, controller);
            tick(world, controller);
            // The manager is looked up only after two controller-and-data ticks; orElseThrow fails
            // if none is registered under the controller's UUID by then.
            EliteChallengeManager manager = (EliteChallengeManager) ChallengeData.get(world.m_142572_()).get(controller.getUuid()).orElseThrow();
            // The proxy key is an offset, so adding it to the controller's position gives the pod
            // block, (203, 70, 200) here.
            BlockPos pod = pos.m_141952_(manager.getProxies().keySet().iterator().next());
            // A main-hand right-click on the pod's top face, aimed at the block centre, is posted
            // on the Forge bus the way a player's click would be.
            MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pod,
                    new BlockHitResult(Vec3.m_82512_(pod), Direction.UP, pod, false)));
            // Elites are found by the soul_shards tag within four blocks of the pod, and the first
            // match is taken as the picked one.
            elites = world.m_6249_(null, new AABB(pod).m_82400_(4), e -> e.m_19880_().contains("soul_shards"));
            EliteSkeleton picked = (EliteSkeleton) elites.get(0);

            EliteFight fight = picked.getFight();
            assertNotNull(fight, "the picked elite's fight starts");
            assertTrue(picked.isFightHeld() && picked.isRising(), "it rises held from its pod");
            // The arena is the room's floor: its zone's centre at the controller's height, 17 wide.
            assertEquals(200.5, fight.getArena().centreX(), 1e-9);
            assertEquals(200.5, fight.getArena().centreZ(), 1e-9);
            assertEquals(70.0, fight.getFloorY(), 1e-9);
            assertEquals(8.5, fight.getArena().radius(), 1e-9);
            assertTrue(manager.isFightRunning());

            // The fight's own counter must match these ticks exactly, one per room step, and
            // RISE_TICKS + 1 carries it just past the rise.
            for (int i = 0; i < EliteFight.RISE_TICKS + 1; i++) {
                tick(world, controller);
            }
            assertEquals(EliteFight.RISE_TICKS + 1, fight.getTick(), "the room ticks the fight");
            assertFalse(picked.isRising(), "the rise is over");

            // Health is set straight to zero; the single tick after it must be enough for the room
            // to clear the fight and move the controller to DESTROYED.
            picked.m_21153_(0.0F);
            tick(world, controller);
            assertNull(picked.getFight(), "killing the elite ends its fight");
            assertEquals(ChallengeControllerBlockEntity.State.DESTROYED, controller.getState());
        } finally {
            // Cleanup removes the elites, brings the player home before the vault world goes,
            // replaces the controller with air, runs a ChallengeData tick, then marks the world
            // and ticks ServerVaults to delete it.
            elites.forEach(Entity::m_146870_);
            player.m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            world.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            ChallengeData.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            ServerVaults.getWorld(vault).orElseThrow().markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }

    /**
     * One room step: the controller's static tick with its own position and current block state,
     * then a ChallengeData server tick so any change the controller made to its manager is handled
     * in the same step.
     */
    private static void tick(ServerLevel world, ChallengeControllerBlockEntity<?> controller) {
        ChallengeControllerBlockEntity.tick(world, controller.m_58899_(), world.m_8055_(controller.m_58899_()), controller);
        ChallengeData.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }
}

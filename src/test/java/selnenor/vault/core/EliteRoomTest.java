/*
 * Drives one elite room from start to end inside a VaultRuns monolith run. The controller is
 * loaded from an ACTIVE room tag with one proxy and a one-zombie pool. The test checks that the
 * pod is dealt once the player stands inside, then picks the pod through a RightClickBlock event
 * and kills the elite. After that it checks that the completion event fired once for this
 * controller, the pod block is air and the controller is DESTROYED. A CHALLENGE_ROOM_COMPLETE
 * listener collects the completed managers.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.block.entity.challenge.ChallengeControllerBlockEntity;
import selnenor.vault.block.entity.challenge.EliteControllerBlockEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.challenge.base.ChallengeManager;
import selnenor.vault.core.vault.challenge.elite.EliteChallengeManager;
import selnenor.vault.core.vault.challenge.raid.ChallengeActionEntry;
import selnenor.vault.core.world.data.entity.PartialEntity;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.world.data.ChallengeData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 17: an elite room deals its pod once a runner is inside; picking the pod spawns the elite, and killing it
 * completes the room once, clears its pods and retires the controller.
 */
class EliteRoomTest {

    @Test
    void pickingAPodSpawnsTheEliteAndKillingItCompletesTheRoom() {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel home = player.m_183503_();
        Vec3 at = player.m_20182_();
        BlockPos pos = new BlockPos(0, 70, 0);
        // The listener appends to this list, so its size counts the completions; a second firing
        // would show as a size of 2.
        List<ChallengeManager> completed = new ArrayList<>();
        // A fresh Object serves as the owner, so release in the finally drops exactly this test's
        // listener.
        Object owner = new Object();

        // try-with-resources closes the run only after the inner finally has moved the player back
        // and cleared the controller.
        try (VaultRuns.Run run = VaultRuns.open(new MonolithCrystalObjective())) {
            ServerLevel world = run.world();
            world.m_7731_(pos, ModBlocks.ELITE_CONTROLLER.m_49966_(), 3);
            EliteControllerBlockEntity controller = (EliteControllerBlockEntity) world.m_7702_(pos);
            CompoundTag room = new CompoundTag();
            room.m_128365_("zone", Adapters.BLOCK_CUBOID.writeNbt(BlockCuboid.of(-8, -2, -8, 8, 8, 8)).orElseThrow());
            // The room is loaded as ACTIVE, and the test never uses the controller: it gets two
            // ticks with the player inside before the pod is checked.
            room.m_128359_("state", "ACTIVE");
            CompoundTag proxy = new CompoundTag();
            proxy.m_128365_("pos", Adapters.BLOCK_POS.writeNbt(new BlockPos(3, 0, 0)).orElseThrow());
            proxy.m_128365_("entries", EliteControllerBlockEntity.ENTRIES.writeNbt(new ChallengeActionEntry[0]).orElseThrow());
            ListTag proxies = new ListTag();
            proxies.add(proxy);
            room.m_128365_("proxies", proxies);
            CompoundTag zombie = (CompoundTag) Adapters.PARTIAL_ENTITY.writeNbt(PartialEntity.parse("minecraft:zombie", true).orElseThrow()).orElseThrow();
            zombie.m_128347_("weight", 1.0);
            ListTag elite = new ListTag();
            elite.add(zombie);
            room.m_128365_("elite", elite);
            controller.m_142466_(room);
            CommonEvents.CHALLENGE_ROOM_COMPLETE.register(owner, data -> completed.add(data.getManager()));
            // The player stands 3.5 blocks along z from the controller, inside the -8 to 8 zone,
            // so the controller sees a runner.
            player.m_8999_(world, 0.5, 70, 3.5, 0, 0);

            try {
                tick(world, controller);
                tick(world, controller);
                // The pod's offset turns with the controller's facing.
                EliteChallengeManager manager = (EliteChallengeManager) ChallengeData.get(world.m_142572_()).get(controller.getUuid()).orElseThrow();
                BlockPos pod = pos.m_141952_(manager.getProxies().keySet().iterator().next());
                assertTrue(world.m_8055_(pod).m_60713_(ModBlocks.ELITE_CONTROLLER_PROXY), "the pod is dealt");

                // The pick is made by posting a RightClickBlock event on the Forge bus for the pod
                // position, the same route a player's click takes.
                MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pod,
                        new BlockHitResult(Vec3.m_82512_(pod), Direction.UP, pod, false)));
                // Entities carrying soul_shards are counted within 4 blocks of the pod. Exactly 1
                // shows that the single pick spawned a single elite.
                List<Entity> elites = world.m_6249_(null, new AABB(pod).m_82400_(4), e -> e.m_19880_().contains("soul_shards"));
                assertEquals(1, elites.size(), "one elite from the picked pod");
                assertTrue(elites.get(0) instanceof Zombie, "the elite comes from the room's pool");

                // A tick with the elite still alive must not complete the room.
                tick(world, controller);
                assertTrue(completed.isEmpty(), "not done while the elite lives");
                ((LivingEntity) elites.get(0)).m_21153_(0.0F);
                // After the elite's value is set to 0, two more ticks follow. completed must then
                // hold one entry whose uuid is this controller's.
                tick(world, controller);
                tick(world, controller);

                assertEquals(1, completed.size(), "completed once");
                assertEquals(controller.getUuid(), completed.get(0).getUuid());
                assertTrue(world.m_8055_(pod).m_60795_(), "the pods are cleared");
                assertEquals(ChallengeControllerBlockEntity.State.DESTROYED, controller.getState());
                // The elite entities found earlier are discarded so that none stay in the vault
                // world.
                elites.forEach(Entity::m_146870_);
            } finally {
                // The listener is released and the controller removed even when an assert fails.
                // ChallengeData's END tick handler then runs once more.
                CommonEvents.CHALLENGE_ROOM_COMPLETE.release(owner);
                player.m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
                world.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                ChallengeData.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            }
        }
    }

    /**
     * This method is package-private, so other tests in the package can drive a controller the
     * same way: the static tick first, then ChallengeData's END tick.
     */
    static void tick(ServerLevel world, ChallengeControllerBlockEntity<?> controller) {
        ChallengeControllerBlockEntity.tick(world, controller.m_58899_(), world.m_8055_(controller.m_58899_()), controller);
        ChallengeData.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }
}

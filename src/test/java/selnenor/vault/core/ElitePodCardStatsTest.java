/*
 * Builds elite rooms inside a fresh monolith vault world and checks that the stats printed on a
 * pod's card match the elite that spawns when that pod is picked. pickIn places an elite
 * controller, hands it a room tag with a zone, one proxy and a one-zombie pool, and moves the
 * player inside. It then ticks the controller through generation, uses the dealt pod, and returns
 * the card text beside stat lines built from the spawned elite. The test repeats this for four
 * rooms and, in its finally, returns the player home and marks the vault world for deletion.
 */
package selnenor.vault.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import selnenor.vault.TestHost;
import selnenor.vault.block.entity.challenge.ChallengeControllerBlockEntity;
import selnenor.vault.block.entity.challenge.EliteControllerBlockEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.challenge.elite.EliteChallengeManager;
import selnenor.vault.core.vault.challenge.raid.ChallengeActionEntry;
import selnenor.vault.core.vault.objective.raid.RaidCardLine;
import selnenor.vault.core.world.data.entity.PartialEntity;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.util.TextUtil;
import selnenor.vault.world.data.ChallengeData;
import selnenor.vault.world.data.ServerVaults;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

class ElitePodCardStatsTest {

    /** The picked elite has the health and hit its pod's card showed (its stats are rolled once, at the deal). */
    @Test
    void thePickedEliteHasTheStatsItsCardShowed() {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel home = player.m_183503_();
        Vec3 at = player.m_20182_();
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(new MonolithCrystalObjective()), player);
        ServerVaults.add(vault);
        ServerLevel world = ServerVaults.getWorld(vault).orElseThrow();

        try {
            // The four rooms are 40 blocks apart along x, at x 200, 240, 280 and 320. Each zone
            // spans only -8 to 8 in x around its controller, so the rooms do not overlap.
            for (int room = 0; room < 4; room++) {
                String[] shownAndSpawned = this.pickIn(world, player, new BlockPos(200 + 40 * room, 70, 200));
                // The check uses contains rather than equals: the card may carry other lines, but
                // the health and hit lines must appear exactly as built from the elite.
                assertTrue(shownAndSpawned[0].contains(shownAndSpawned[1]), shownAndSpawned[0] + " shows " + shownAndSpawned[1]);
            }
        } finally {
            player.m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            ServerVaults.getWorld(vault).orElseThrow().markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }

    /** Opens an elite room at the position, picks its pod: the pod card's text and the spawned elite's stat lines. */
    private String[] pickIn(ServerLevel world, ServerPlayer player, BlockPos pos) {
        world.m_7731_(pos, ModBlocks.ELITE_CONTROLLER.m_49966_(), 3);
        EliteControllerBlockEntity controller = (EliteControllerBlockEntity) world.m_7702_(pos);
        // The room tag holds a zone cuboid relative to the controller, a single proxy 3 blocks
        // along x with no entries, and an elite pool with one zombie of weight 1.0. With only one
        // entry in the pool, the pick can only be a zombie.
        CompoundTag room = new CompoundTag();
        room.m_128365_("zone", Adapters.BLOCK_CUBOID.writeNbt(BlockCuboid.of(-8, -2, -10, 8, 8, 10)).orElseThrow());
        CompoundTag proxy = new CompoundTag();
        proxy.m_128365_("pos", Adapters.BLOCK_POS.writeNbt(new BlockPos(3, 0, 0)).orElseThrow());
        proxy.m_128365_("entries", EliteControllerBlockEntity.ENTRIES.writeNbt(new ChallengeActionEntry[0]).orElseThrow());
        ListTag proxies = new ListTag();
        proxies.add(proxy);
        room.m_128365_("proxies", proxies);
        CompoundTag skeleton = (CompoundTag) Adapters.PARTIAL_ENTITY.writeNbt(PartialEntity.parse("minecraft:zombie", true).orElseThrow()).orElseThrow();
        skeleton.m_128347_("weight", 1.0);
        ListTag elite = new ListTag();
        elite.add(skeleton);
        room.m_128365_("elite", elite);
        // The tag is handed to the controller before any tick, so its first tick already sees the
        // zone, the proxy and the pool.
        controller.m_142466_(room);
        // The player is placed at the block's centre in x and 3.5 blocks along z, which is inside
        // the zone's -10 to 10 z range, so the controller finds someone in the room.
        player.m_8999_(world, pos.m_123341_() + 0.5, 70, pos.m_123343_() + 3.5, 0, 0);
        // The list starts empty, so the finally block has nothing to discard if setup fails before
        // any elites are found.
        List<Entity> elites = List.of();

        try {
            // The controller gets one tick first. Then a hit on the controller's top face is made
            // with an empty main hand.
            tick(world, controller);
            player.f_8941_.m_7179_(player, world, ItemStack.f_41583_, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
            // GENERATING_TICKS plus 2 gives generation a margin of two ticks, so the pod is in
            // place before the manager is looked up.
            for (int i = 0; i < ChallengeControllerBlockEntity.GENERATING_TICKS + 2; i++) {
                tick(world, controller);
            }
            // The manager is found in ChallengeData by the controller's uuid. Its first proxy key
            // is an offset from the controller, and adding it to pos gives the pod's block
            // position.
            EliteChallengeManager manager = (EliteChallengeManager) ChallengeData.get(world.m_142572_()).get(controller.getUuid()).orElseThrow();
            BlockPos pod = pos.m_141952_(manager.getProxies().keySet().iterator().next());
            String shown = "";
            // The pod_card list is read from the pod's block entity as compound tags (type 10).
            // Each line's text goes through RaidCardLine and is joined with newlines, matching the
            // layout of the returned stat lines.
            for (Tag line : world.m_7702_(pod).m_187482_().m_128437_("pod_card", 10)) {
                shown += RaidCardLine.read((CompoundTag) line).text().getString() + "\n";
            }

            player.f_8941_.m_7179_(player, world, ItemStack.f_41583_, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(pod), Direction.UP, pod, false));
            // Entities within 4 blocks of the pod that carry soul_shards are gathered. The first
            // one is taken as the picked elite, since the pool has a single entry.
            elites = world.m_6249_(null, new AABB(pod).m_82400_(4), e -> e.m_19880_().contains("soul_shards"));
            LivingEntity picked = (LivingEntity) elites.get(0);
            // The two stat lines use TextUtil.compactNumber on the two values read from the picked
            // elite, in the same "Health" and "Hits for" layout the card prints, so that contains
            // can match them.
            return new String[] {shown, "Health " + TextUtil.compactNumber(picked.m_21233_()) + "\nHits for "
                    + TextUtil.compactNumber(picked.m_21172_(Attributes.f_22281_)) + "\n"};
        } finally {
            elites.forEach(Entity::m_146870_);
            world.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            ChallengeData.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }

    /**
     * Drives a controller one step without a running server loop. It calls the block entity's
     * static tick with the controller's own position and block state, then runs ChallengeData's
     * END tick handler.
     */
    private static void tick(ServerLevel world, ChallengeControllerBlockEntity<?> controller) {
        ChallengeControllerBlockEntity.tick(world, controller.m_58899_(), world.m_8055_(controller.m_58899_()), controller);
        ChallengeData.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }
}

/*
 * Buys greed-tree nodes by handling unlock messages as the host player at a raised tier, then
 * measures their effects by repetition. Thorns is measured by counting zombie attacks that hurt
 * the zombie back, resistance by comparing damage before and after buying, and trap disarming by
 * counting X-mark rooms that are destroyed within one tick. forget clears the learned nodes and
 * restores the starting tier after each test.
 */
package selnenor.vault.greed;

import selnenor.vault.TestHost;
import selnenor.vault.block.entity.challenge.ChallengeControllerBlockEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.network.message.GreedUnlockNodeMessage;
import selnenor.vault.world.data.ChallengeData;
import selnenor.vault.world.data.PlayerGreedTreeData;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A player who buys the greed tree's thorns and trap disarming nodes gets what they say. */
class GreedDefensiveNodesTest {

    private final ServerPlayer player = TestHost.get().getPlayer();
    private final ServerLevel world = player.m_183503_();
    private final PlayerGreedTreeData greed = PlayerGreedTreeData.get(world);
    /**
     * This is read at construction, and JUnit makes a fresh instance for each test, so it holds
     * the tier from before that test's purchases.
     */
    private final int tierBefore = greed.getGreedTier(player);

    private void buy(String... nodes) {
        // Tier 20 is set before the unlocks, so they are handled at that tier rather than at the
        // player's own.
        greed.setGreedTier(player, 20);
        // The context carries this player as the sender, so handle applies each unlock to him.
        NetworkEvent.Context context = new NetworkEvent.Context(null, NetworkDirection.PLAY_TO_SERVER, player);
        for (String node : nodes) {
            GreedUnlockNodeMessage.handle(new GreedUnlockNodeMessage(node), () -> context);
        }
        TestHost.get().tick();
    }

    @AfterEach
    void forget() {
        greed.replaceLearnedNodes(player, List.of());
        greed.setGreedTier(player, tierBefore);
        TestHost.get().tick();
    }

    @Test
    void thornsNodesReflectSomeMobHits() {
        buy("defensive_root", "def_t1_knockback", "def_t1_thorns", "def_t2_thorns_dmg", "def_t1_thorns_2");
        Zombie zombie = EntityType.f_20501_.m_20615_(world);
        zombie.m_6034_(player.m_20185_() + 1, player.m_20186_(), player.m_20189_());
        float health = zombie.m_21223_();
        int reflected = 0;
        for (int i = 0; i < 500; i++) {
            // Health and both f_19802_ fields are reset each round, so each of the 500 attacks
            // stands apart from the one before.
            player.m_21153_(player.m_21233_());
            player.f_19802_ = 0;
            zombie.f_19802_ = 0;
            float before = zombie.m_21223_();
            assertTrue(zombie.m_7327_(player));
            reflected += zombie.m_21223_() < before ? 1 : 0;
        }
        // 6% thorns chance; each reflect deals 5% (thorns damage) of the zombie's hit of 3, less its armour
        assertTrue(reflected > 10 && reflected < 60, "reflected " + reflected);
        // Worked through: 0.05 * 3 = 0.15 health per reflect, and the mean over all reflects may
        // be off by 0.015 either way.
        assertEquals(0.05F * 3.0F, (health - zombie.m_21223_()) / reflected, 0.015F);
    }

    @Test
    void resistanceNodeCutsAMobsHit() {
        Zombie zombie = EntityType.f_20501_.m_20615_(world);
        // The bare hit is taken on the same zombie before buying, so the node is the only change
        // between the two readings.
        float bare = takenFrom(zombie);
        buy("defensive_root", "def_t1_resistance");
        // 0.98 is a 2% cut: a bare hit of 3.0 would have to come back as 2.94.
        assertEquals(bare * 0.98F, takenFrom(zombie), 0.001F);
    }

    private float takenFrom(Zombie zombie) {
        player.m_21153_(player.m_21233_());
        player.f_19802_ = 0;
        zombie.m_7327_(player);
        // Full health is restored first, so the missing health is exactly this hit's damage.
        return player.m_21233_() - player.m_21223_();
    }

    @Test
    void trapDisarmingNodeDisarmsSomeXMarkTraps() {
        buy("utility_root", "util_t1_cooldown", "util_t1_reach", "util_t2_trap_disarm");
        BlockPos pos = player.m_142538_().m_142082_(3, 0, 0);
        world.m_7731_(pos, ModBlocks.X_MARK_CONTROLLER.m_49966_(), 3);
        ChallengeControllerBlockEntity<?> controller = (ChallengeControllerBlockEntity<?>) world.m_7702_(pos);
        CompoundTag room = new CompoundTag(); // an active X-mark room around the player, always a trap of one zombie
        room.m_128365_("zone", Adapters.BLOCK_CUBOID.writeNbt(BlockCuboid.of(-8, -8, -8, 8, 8, 8)).orElseThrow());
        room.m_128347_("trapChance", 1.0);
        room.m_128405_("waves", 1);
        room.m_128359_("state", "ACTIVE");
        CompoundTag zombies = new CompoundTag();
        zombies.m_128359_("type", "mob_spawn");
        zombies.m_128359_("entity", "minecraft:zombie");
        zombies.m_128405_("count", 1);
        ListTag actions = new ListTag();
        actions.add(zombies);
        room.m_128365_("actions", actions);
        int disarmed = 0;
        try {
            for (int i = 0; i < 200; i++) {
                // Reloading the tag each round restarts the room as ACTIVE, so each of the 200
                // rounds is a fresh disarm roll.
                controller.m_142466_(room); // a new room each time
                tick(controller);
                // Being DESTROYED after a single tick counts as disarmed; a sprung trap stays
                // until its zombie is gone.
                if (controller.getState() == ChallengeControllerBlockEntity.State.DESTROYED) {
                    disarmed++;
                } else { // the trap sprang: kill its zombie to end the room
                    world.m_45976_(Zombie.class, new AABB(pos).m_82400_(10)).forEach(Entity::m_146870_);
                    tick(controller);
                    assertEquals(ChallengeControllerBlockEntity.State.DESTROYED, controller.getState());
                }
            }
        } finally {
            // The controller block is removed and ticked once more so the room does not outlive
            // the test.
            world.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            tick(controller);
        }
        // a 5% trap disarming chance
        assertTrue(disarmed > 0 && disarmed < 30, "disarmed " + disarmed);
    }

    private void tick(ChallengeControllerBlockEntity<?> controller) {
        ChallengeControllerBlockEntity.tick(world, controller.m_58899_(), world.m_8055_(controller.m_58899_()), controller);
        ChallengeData.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }
}

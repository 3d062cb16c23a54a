/*
 * Places a survival spawner, loads it with an egg by using the block, and switches its trigger to
 * always with sneaking empty-hand clicks. It then ticks the spawner once and looks for the mob
 * nearby. Entities found are kept in a field so the after-each hook can discard them before the
 * kit clears.
 */
package selnenor.vault.block;

import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModEntities;
import selnenor.vault.init.ModSpawnEggItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.core.Direction;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Job 51: a survival spawner takes an egg the shipped whitelist names and, set to spawn always, spawns its mob
 * next to the player.
 */
class SurvivalSpawnerTest {
    private final BlockTestKit kit = new BlockTestKit();
    /**
     * Starts empty so the hook has nothing to discard when the test fails before searching.
     */
    private List<Entity> spawned = List.of();

    @AfterEach
    void clear() {
        spawned.forEach(Entity::m_146870_);
        kit.clear();
    }

    @Test
    void aWhitelistedEggSpawnsItsMob() {
        BlockPos pos = kit.place(ModBlocks.SURVIVAL_SPAWNER);
        kit.hold(new ItemStack(ModSpawnEggItems.CRAB_EGG));
        // The spawner answers CONSUME when it accepts the whitelisted egg.
        assertEquals(InteractionResult.CONSUME, kit.use(pos));

        // Sneak-clicking with an empty hand cycles the trigger: redstone, pulse, always.
        kit.player().m_20260_(true);
        // Two clicks move the trigger from its first mode to the third; they are posted on the
        // Forge event bus as block right-clicks instead of going through the block's use.
        for (int i = 0; i < 2; i++) {
            MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(kit.player(), InteractionHand.MAIN_HAND, pos,
                    new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false)));
        }
        kit.player().m_20260_(false);

        kit.tick(pos);
        // Searches a box grown by 16 blocks on each side of the spawner for entities of the crab
        // type; with the trigger set to always, one tick is enough for a spawn.
        spawned = kit.level().m_6249_(null, new AABB(pos).m_82400_(16), e -> e.m_6095_() == ModEntities.CRAB);
        assertFalse(spawned.isEmpty(), "no crab spawned");
    }
}

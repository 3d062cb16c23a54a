/*
 * Exercises blocks that abilities place, against the shared test host. A landmine is triggered
 * first by its owner and then by a zombie, once as placed and once after its block entity is
 * rebuilt from its saved tag. A mob barrier's collision shape is checked for the player, a zombie
 * and an item. Each test gets a fresh BlockTestKit. Cleanup removes any spawned zombie and
 * restores the shared player's health and hurt state, so the tests that follow start from the same
 * player.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.block.entity.LandmineBlockEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.skill.ability.effect.EarthquakeLandmineAbility;

import static org.junit.jupiter.api.Assertions.*;

/** Job 50: ability-placed blocks — the owner's landmine ignores its owner but a mob sets it off; the mob barrier lets players through only. */
class AbilityBlocksTest {

    private BlockTestKit kit;
    private Zombie zombie;
    /**
     * Health read before the test and restored afterwards, because all tests share one player.
     */
    private float healthBefore;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
        healthBefore = kit.player().m_21223_();
    }

    @AfterEach
    void tearDown() {
        if (zombie != null) {
            // Removes the zombie so it cannot keep acting on the shared player in later tests.
            zombie.m_146870_();
        }
        // A mob may have struck the player while the server ticked: heal them and end the hurt cooldown again.
        kit.player().m_21153_(healthBefore);
        kit.player().f_19802_ = 0;
        kit.player().f_20916_ = 0;
        kit.player().m_6703_(null);
        kit.clear();
    }

    private Zombie zombieAt(BlockPos pos) {
        zombie = EntityType.f_20501_.m_20615_(kit.level());
        // Centres the mob on the block column at the block's own height.
        zombie.m_6027_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        kit.level().m_7967_(zombie);
        return zombie;
    }

    @Test
    void landmineIgnoresItsOwnerAndExplodesUnderAMob() {
        BlockPos pos = kit.place(ModBlocks.LANDMINE);
        // The ability is built directly here, unlike the reload test, so this case does not depend
        // on the abilities config.
        EarthquakeLandmineAbility ability = new EarthquakeLandmineAbility(1, 1, 1, 20, 1.0F, 3.0F, 1.0F, 0.0F, 200, 0.0F, 0.0F);
        ((LandmineBlockEntity) kit.tile(pos)).initialize(kit.player(), ability, 200);
        BlockState state = kit.level().m_8055_(pos);

        // Calls the block's entity callback directly with the owner instead of moving the player
        // onto the block.
        state.m_60734_().m_7892_(state, kit.level(), pos, kit.player());
        // Twelve server ticks let anything the callback scheduled run before the check.
        for (int i = 0; i < 12; i++) TestHost.get().tick();
        assertEquals(ModBlocks.LANDMINE, kit.level().m_8055_(pos).m_60734_(), "the owner does not set off the mine");

        Zombie mob = zombieAt(pos);
        float health = mob.m_21223_();
        // Reuses the earlier state, which still holds because the owner did not set the mine off.
        state.m_60734_().m_7892_(state, kit.level(), pos, mob);
        for (int i = 0; i < 12; i++) TestHost.get().tick();
        // Air at the position means the mine removed itself when it went off.
        assertTrue(kit.level().m_46859_(pos), "the mine is gone after going off");
        assertTrue(mob.m_21223_() < health, "the mob was hurt by the blast");
    }

    @Test
    void landmineReloadedFromItsSavedDataStillExplodesUnderAMob() {
        BlockPos pos = kit.place(ModBlocks.LANDMINE);
        // Takes the ability from the abilities config by id; orElseThrow fails the test if that id
        // is missing.
        EarthquakeLandmineAbility ability = (EarthquakeLandmineAbility) ModConfigs.ABILITIES.getAbilityById("Earthquake_Landmine_1").orElseThrow();
        ((LandmineBlockEntity) kit.tile(pos)).initialize(kit.player(), ability, 200);
        // The chunk is unloaded and loaded again: a new entity is read from the saved tag.
        kit.level().m_151523_(BlockEntity.m_155241_(pos, kit.level().m_8055_(pos), kit.tile(pos).m_187482_()));
        // Read after the swap, so the callback runs against the block entity that was rebuilt from
        // the tag.
        BlockState state = kit.level().m_8055_(pos);

        Zombie mob = zombieAt(pos);
        float health = mob.m_21223_();
        state.m_60734_().m_7892_(state, kit.level(), pos, mob);
        for (int i = 0; i < 12; i++) TestHost.get().tick();
        assertTrue(kit.level().m_46859_(pos), "the reloaded mine is gone after going off");
        assertTrue(mob.m_21223_() < health, "the mob was hurt by the blast");
    }

    @Test
    void mobBarrierStopsMobsAndItemsButNotPlayers() {
        BlockPos pos = kit.place(ModBlocks.MOB_BARRIER);
        BlockState state = kit.level().m_8055_(pos);
        // An empty collision shape for the player means players pass through the barrier.
        assertTrue(state.m_60742_(kit.level(), pos, CollisionContext.m_82750_(kit.player())).m_83281_());
        // The zombie stands one block above the barrier; a non-empty shape for it means mobs are
        // stopped.
        assertFalse(state.m_60742_(kit.level(), pos, CollisionContext.m_82750_(zombieAt(pos.m_7494_()))).m_83281_());
        ItemEntity item = new ItemEntity(kit.level(), pos.m_123341_(), pos.m_123342_() + 1, pos.m_123343_(), new ItemStack(Items.f_42415_));
        // The item is created but never added to the level, since only its collision context is
        // needed.
        assertFalse(state.m_60742_(kit.level(), pos, CollisionContext.m_82750_(item)).m_83281_());
    }
}

package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.entity.entity.FallingSootEntity;
import selnenor.vault.entity.entity.gloom.JackPoisonEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModEntities;
import selnenor.vault.item.ChallengeWeaponItem;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** Parts that had a class but no registry entry, now registered, doing their jobs as the game calls them. */
class RegistryJoinTest {

    private BlockTestKit kit;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
    }

    @AfterEach
    void tearDown() {
        kit.clear();
    }

    /** Job 61: the ancient copper trapdoor, placed from its item, opens and closes by hand and drops itself when broken. */
    @Test
    void ancientCopperTrapdoorTogglesAndDropsItself() {
        BlockPos pos = kit.placeFrom(new ItemStack(ModBlocks.ANCIENT_COPPER_TRAPDOOR));
        boolean open = kit.level().m_8055_(pos).m_61143_(TrapDoorBlock.f_57514_);
        kit.use(pos);
        assertNotEquals(open, kit.level().m_8055_(pos).m_61143_(TrapDoorBlock.f_57514_));

        kit.level().m_7740_(pos, true, kit.player(), 512);
        assertTrue(kit.level().m_8055_(pos).m_60795_());
        assertTrue(kit.drops(pos).stream().anyMatch(stack -> stack.m_150930_(ModBlocks.ANCIENT_COPPER_TRAPDOOR.m_5456_())));
    }

    /** Job 61: soot placed onto soot from its own item adds a layer instead of taking a new block. */
    @Test
    void sootStacksLayersFromItsItem() {
        BlockPos pos = kit.place(ModBlocks.SOOT.m_49966_());
        BlockState state = kit.level().m_8055_(pos);
        ItemStack soot = new ItemStack(ModBlocks.SOOT);
        net.minecraft.world.item.context.BlockPlaceContext onSoot = new net.minecraft.world.item.context.BlockPlaceContext(
                kit.player(), InteractionHand.MAIN_HAND, soot,
                new net.minecraft.world.phys.BlockHitResult(net.minecraft.world.phys.Vec3.m_82512_(pos), net.minecraft.core.Direction.UP, pos, true));
        assertTrue(state.m_60734_().m_6864_(state, onSoot));
        assertEquals(2, ModBlocks.SOOT.m_5573_(onSoot).m_61143_(SootLayerBlock.LAYERS));
    }

    /** Soot that falls fifteen blocks, faster than a block a tick, lands on the stone below it instead of passing into it. */
    @Test
    void sootFallingFarLandsOnTheBlockBelow() {
        BlockPos stone = kit.place(Blocks.f_50069_.m_49966_());
        FallingSootEntity soot = FallingSootEntity.fall(kit.level(), stone.m_6630_(15), ModBlocks.SOOT.m_49966_());
        try {
            for (int tick = 0; tick < 600 && !soot.m_146910_(); tick++) {
                soot.m_8119_();
            }
            assertEquals(ModBlocks.SOOT, kit.level().m_8055_(stone.m_7494_()).m_60734_());
        } finally {
            soot.m_146870_();
            kit.level().m_7731_(stone.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
        }
    }

    /** Job 18 (Wild West duel): the hand cannon the duel hands out is the weapon item, so it binds and refuses use outside its duel. */
    @Test
    void handCannonRefusesUseOutsideItsDuel() {
        UUID challenge = UUID.randomUUID();
        ItemStack cannon = ChallengeWeaponItem.createWildWestHandCannon(UUID.randomUUID(), challenge, 3, 1);
        ChallengeWeaponItem.bindOwner(cannon, kit.player().m_142081_());
        assertTrue(ChallengeWeaponItem.belongsToChallenge(cannon, challenge));

        kit.hold(cannon);
        kit.captured(() -> cannon.m_41682_(kit.level(), kit.player(), InteractionHand.MAIN_HAND));
        assertTrue(kit.output().contains("belongs to another duel"), kit.output());
    }

    /** Job 35: the poison jack's landed hit poisons its target. */
    @Test
    void poisonJackPoisonsWhatItHits() {
        JackPoisonEntity jack = ModEntities.JACK_POISON.m_20615_(kit.level());
        jack.m_6027_(kit.player().m_20185_() + 1, kit.player().m_20186_(), kit.player().m_20189_());
        kit.player().f_19802_ = 0; // a hit an earlier test dealt still guards him until ticks pass
        try {
            assertTrue(jack.m_7327_(kit.player()));
            MobEffectInstance poison = kit.player().m_21124_(ModEffects.POISON);
            assertNotNull(poison);
            assertEquals(1, poison.m_19564_());
        } finally {
            kit.player().m_21195_(ModEffects.POISON);
            kit.player().m_21153_(kit.player().m_21233_());
        }
    }
}

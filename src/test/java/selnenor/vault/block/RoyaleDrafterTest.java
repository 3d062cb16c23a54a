/*
 * Builds a royale vault for the kit's player, adds the player as a runner, places a
 * TOMMY_CONTROLLER in the vault's world and ticks the controller by hand. The test checks that one
 * tick spawns a TommyEntity and generates the runner's draft, and that a second tick keeps the
 * same Tommy and puts it back. It also checks that talking to Tommy opens a RoyaleDraftContainer
 * and that a picked trinket is worn only while the draft is open. setUp saves the player's level,
 * position and vault level, and tearDown restores them and deletes the world.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.entity.player.Player;
import java.lang.reflect.Method;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import selnenor.vault.VaultMod;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.VaultRoyaleCrystalObjective;
import selnenor.vault.world.data.ServerVaults;
import selnenor.vault.world.data.PlayerVaultStatsData;
import selnenor.vault.core.vault.player.ClassicListenersLogic;
import selnenor.vault.core.vault.player.Listeners;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.entity.RoyaleDrafterControllerTileEntity;
import selnenor.vault.container.RoyaleDraftContainer;
import selnenor.vault.entity.entity.TommyEntity;
import selnenor.vault.gear.trinket.TrinketEffectRegistry;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.item.gear.TrinketItem;
import selnenor.vault.network.message.ServerboundRoyaleSelectTrinketMessage;

import static org.junit.jupiter.api.Assertions.*;

/** Job 32: in a royale vault the drafter controller drafts for each runner, keeps one Tommy on its block, and talking to Tommy opens the royale draft. */
class RoyaleDrafterTest {

    private BlockTestKit kit;
    private Entity tommy;
    private VirtualWorld world;
    private ServerLevel home;
    private Vec3 at;
    private int levelBefore;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
        home = kit.player().m_183503_();
        at = kit.player().m_20182_();
        levelBefore = PlayerVaultStatsData.get(kit.level()).getVaultStats(kit.player()).getVaultLevel();
    }

    @AfterEach
    void tearDown() {
        if (tommy != null) {
            tommy.m_146870_();
        }
        if (kit.player().f_36096_ != kit.player().f_36095_) {
            kit.player().m_6915_();
        }
        kit.player().m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
        PlayerVaultStatsData.get(home).setVaultLevel(kit.player(), levelBefore);
        if (world != null) {
            world.markForDeletion();
            // An END server tick is posted after markForDeletion so that ServerVaults acts on the
            // mark before the kit is cleared.
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
        kit.clear();
    }

    private InteractionResult mobInteract(TommyEntity mob) {
        try {
            // m_6071_ is looked up on Mob by name and made accessible. It is then invoked inside
            // the kit's captured wrapper so its chat output can be read, and any reflection
            // failure becomes an IllegalStateException.
            Method interact = Mob.class.getDeclaredMethod("m_6071_", Player.class, InteractionHand.class);
            interact.setAccessible(true);
            return kit.captured(() -> {
                try {
                    return (InteractionResult) interact.invoke(mob, kit.player(), InteractionHand.MAIN_HAND);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void theControllerKeepsOneTommyWhoOpensTheDraft() {
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(new VaultRoyaleCrystalObjective()), kit.player());
        ServerVaults.add(vault);
        world = ServerVaults.getWorld(vault).orElseThrow();
        ClassicListenersLogic logic = (ClassicListenersLogic) vault.get(Vault.LISTENERS).get(Listeners.LOGIC);
        if (logic.has(ClassicListenersLogic.MIN_LEVEL)) {
            // When the vault's logic has a minimum level, the player's vault level is raised to at
            // least that before the runner is added, and max keeps a higher level in place.
            PlayerVaultStatsData.get(kit.level()).setVaultLevel(kit.player(), Math.max(levelBefore, logic.get(ClassicListenersLogic.MIN_LEVEL)));
        }
        Runner runner = new Runner();
        runner.set(Runner.ID, kit.player().m_142081_());
        assertTrue(vault.get(Vault.LISTENERS).add(world, vault, runner));
        // The controller sits at 8, 70, 8 in the vault world, and the player is teleported to 2.5
        // blocks along z from its corner, at x + 0.5.
        BlockPos pos = new BlockPos(8, 70, 8);
        world.m_7731_(pos, ModBlocks.TOMMY_CONTROLLER.m_49966_(), 3);
        RoyaleDrafterControllerTileEntity controller = (RoyaleDrafterControllerTileEntity) world.m_7702_(pos);
        kit.player().m_8999_(world, pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 2.5, 0, 0);

        RoyaleDrafterControllerTileEntity.tick(world, pos, world.m_8055_(pos), controller);
        tommy = world.m_6815_(controller.getMonitoredEntityId());
        assertInstanceOf(TommyEntity.class, tommy);
        assertNotNull(controller.getPresets(kit.player().m_142081_()), "the runner's draft is generated");

        // Tommy is pushed 7 blocks along x, to x + 7.5; the next tick must keep the same entity
        // and return it to x + 0.5.
        tommy.m_6034_(pos.m_123341_() + 7.5, pos.m_123342_(), pos.m_123343_());
        RoyaleDrafterControllerTileEntity.tick(world, pos, world.m_8055_(pos), controller);
        assertSame(tommy, world.m_6815_(controller.getMonitoredEntityId()), "no second Tommy");
        assertEquals(pos.m_123341_() + 0.5, tommy.m_20185_(), 1e-6);

        // Forcing the first blue preset to the_dice fixes which trinket the draft offers, so the
        // assertions below know what to expect.
        controller.getBlueTrinketPresets(kit.player().m_142081_()).set(0, VaultMod.id("the_dice"));
        // Mob.interact hands a player's click to mobInteract, as the game does on a right-click.
        assertTrue(mobInteract((TommyEntity) tommy).m_19077_());
        assertInstanceOf(RoyaleDraftContainer.class, kit.player().f_36096_);

        // A blue trinket picked in the open draft is worn; a pick arriving once the draft is closed is not.
        ResourceLocation offered = ((RoyaleDraftContainer) kit.player().f_36096_).getBlueTrinkets().get(0);
        assertEquals(VaultMod.id("the_dice"), offered);
        // The curio slot comes from a base trinket built from the offered effect, so the check
        // looks where that trinket would be worn.
        String slot = TrinketItem.getSlotIdentifier(TrinketItem.createBaseTrinket(TrinketEffectRegistry.getEffect(offered))).orElseThrow();
        ModNetwork.CHANNEL.sendToServer(new ServerboundRoyaleSelectTrinketMessage(offered, tommy.m_142049_()));
        assertFalse(IntegrationCurios.getCurioItemStack(kit.player(), slot, 0).m_41619_());
        // Emptying the slot and calling m_6915_ before resending means an empty slot afterwards
        // can only show that the second pick was refused.
        IntegrationCurios.setCurioItemStack(kit.player(), ItemStack.f_41583_, slot, 0);
        kit.player().m_6915_();
        ModNetwork.CHANNEL.sendToServer(new ServerboundRoyaleSelectTrinketMessage(offered, tommy.m_142049_()));
        assertTrue(IntegrationCurios.getCurioItemStack(kit.player(), slot, 0).m_41619_());

        // An id read back from a save may belong to another entity: it stays where it is, and a fresh Tommy takes the block.
        ItemEntity other = new ItemEntity(world, pos.m_123341_() + 3.5, pos.m_123342_(), pos.m_123343_() + 3.5, new ItemStack(Items.f_42415_));
        world.m_7967_(other);
        CompoundTag saved = controller.m_187480_();
        // The saved monitoredEntityId is pointed at the diamond ItemEntity. After loading and one
        // tick, the item must still be at z + 3.5 and the monitored id must resolve to a
        // TommyEntity again.
        saved.m_128405_("monitoredEntityId", other.m_142049_());
        controller.m_142466_(saved);
        RoyaleDrafterControllerTileEntity.tick(world, pos, world.m_8055_(pos), controller);
        assertEquals(pos.m_123343_() + 3.5, other.m_20189_(), 1e-6);
        assertInstanceOf(TommyEntity.class, world.m_6815_(controller.getMonitoredEntityId()));
    }
}

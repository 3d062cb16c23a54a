/*
 * Exercises the crystal workbench's sockets through client-side clicks. Before each test, a client
 * level, local player and game mode are built on a new packet listener; after it they are cleared
 * and the earlier game mode is put back. bench places and opens a workbench, shift-clicks each
 * stack in, and returns the client's open menu. The tests read its modify result or click the
 * result to take the crystal. Crystals come from the altar config for a vault rock, optionally
 * taking the player's level.
 */
package selnenor.vault.item;

import selnenor.vault.block.BlockTestKit;
import selnenor.vault.block.entity.CrystalWorkbenchWorkspace.Socket;
import selnenor.vault.container.CrystalWorkbenchContainer;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.VaultCrystalItem;
import selnenor.vault.item.crystal.objective.BingoCrystalObjective;
import selnenor.vault.item.crystal.objective.ScavengerCrystalObjective;
import selnenor.vault.item.crystal.theme.ValueCrystalTheme;
import selnenor.vault.VaultMod;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.host.HostExample;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The workbench's seal, augment and objective modifier sockets, and the anvil's sigil, clicked on the client. */
class WorkbenchSocketsTest {

    private final BlockTestKit kit = new BlockTestKit();
    private final Minecraft mc = Minecraft.m_91087_();
    /**
     * Holds the game mode in place before join, so leave can restore it instead of leaving this
     * test's one on the shared client.
     */
    private MultiPlayerGameMode gameModeBefore;

    @BeforeEach
    void join() throws ReflectiveOperationException {
        // Looked up by class name and made accessible so a non-public static method can be invoked
        // with a null target.
        var setup = Class.forName("selnenor.vault.client.ClientSide").getDeclaredMethod("clientSetup");
        setup.setAccessible(true);
        setup.invoke(null);
        ClientPacketListener connection = new ClientPacketListener(mc, HostExample.PLAYER);
        // The level needs the connection built above and the player needs both, so these
        // assignments must stay in this order.
        mc.f_91073_ = new ClientLevel(connection, Level.f_46428_, new DimensionType(-64, 384, false));
        mc.f_91074_ = new LocalPlayer(mc, mc.f_91073_, connection);
        gameModeBefore = mc.f_91072_;
        mc.f_91072_ = new MultiPlayerGameMode(mc, connection);
    }

    @AfterEach
    void leave() {
        kit.clear();
        mc.m_91152_(null);
        mc.f_91074_ = null;
        mc.f_91073_ = null;
        mc.f_91072_ = gameModeBefore;
    }

    /** The altar's crystal; carried, it takes the player's vault level. */
    private ItemStack altarCrystal(boolean carried) {
        // orElseThrow fails the test if the altar config gives no output for a vault rock.
        ItemStack crystal = ModConfigs.VAULT_ALTAR.getOutput(new ItemStack(ModItems.VAULT_ROCK), kit.player().m_142081_()).orElseThrow();
        if (carried) {
            // Only a carried crystal gets this call; the refusal test relies on the uncarried one
            // lacking a level.
            crystal.m_41666_(kit.level(), kit.player(), 0, false);
        }
        return crystal;
    }

    /** Opens a fresh workbench and shift-clicks each stack into it from the client's inventory. */
    private CrystalWorkbenchContainer bench(ItemStack... stacks) {
        kit.use(kit.place(ModBlocks.CRYSTAL_WORKBENCH));
        for (ItemStack stack : stacks) {
            // Each stack goes into inventory slot 9, then a quick-move click on menu slot 0 sends
            // it into the workbench; the next stack reuses slot 9.
            kit.player().m_150109_().m_6836_(9, stack);
            click(0, ClickType.QUICK_MOVE);
        }
        // The server menu's m_38946_ runs before the client menu is read, so the returned
        // container reflects the clicks.
        kit.player().f_36096_.m_38946_();
        return (CrystalWorkbenchContainer) mc.f_91074_.f_36096_;
    }

    private void click(int slot, ClickType type) {
        // Every click uses button 0 and goes through the client game mode, taking the same path a
        // player's click does.
        mc.f_91072_.m_171799_(mc.f_91074_.f_36096_.f_38840_, slot, 0, type, mc.f_91074_);
    }

    @Test
    void aHunterSealGivesAScavengerHuntAndAProphetSealA4x4Bingo() {
        CrystalWorkbenchContainer hunter = bench(altarCrystal(true), new ItemStack(ModItems.CRYSTAL_SEAL_HUNTER, 2));
        // Picking up the result puts the sealed crystal on the carried stack, which the next line
        // reads.
        click(CrystalWorkbenchContainer.MODIFY_RESULT_SLOT_INDEX, ClickType.PICKUP);
        assertInstanceOf(ScavengerCrystalObjective.class, CrystalData.read(kit.player().f_36096_.m_142621_()).getObjective());
        // Two seals went in and one remains, so taking one result spends exactly one seal.
        assertEquals(1, hunter.getSocketItem(Socket.SEAL).m_41613_(), "one seal is used up");

        BingoCrystalObjective bingo = assertInstanceOf(BingoCrystalObjective.class,
                CrystalData.read(bench(altarCrystal(true), new ItemStack(ModItems.CRYSTAL_SEAL_PROPHET)).getModifyResult()).getObjective());
        assertEquals(List.of(4, 4), List.of(bingo.getWidth(), bingo.getHeight()));
    }

    @Test
    void aSealOnACrystalWithNoLevelIsRefused() {
        CrystalWorkbenchContainer bench = bench(altarCrystal(false), new ItemStack(ModItems.CRYSTAL_SEAL_HUNTER));
        // With no level, the result slot stays empty and the report gives the seal socket's
        // reason.
        assertTrue(bench.getModifyResult().m_41619_());
        assertEquals("The crystal needs a level first", bench.getReport().socket(Socket.SEAL).reason());
    }

    @Test
    void anAugmentSetsTheCrystalsTheme() {
        // Built at level 10 directly, so the augment is tried on a crystal that already has a
        // level.
        ItemStack crystal = VaultCrystalItem.create(data -> data.getProperties().setLevel(10));
        ItemStack result = bench(crystal, AugmentItem.create(VaultMod.id("classic_vault_plain"))).getModifyResult();
        ValueCrystalTheme theme = assertInstanceOf(ValueCrystalTheme.class, CrystalData.read(result).getTheme());
        assertEquals(VaultMod.id("classic_vault_plain"), theme.getId());
    }

    @Test
    void aVesselEffigyOnAVesselCrystalMarksItsVault() {
        CrystalWorkbenchContainer bench = bench(altarCrystal(true), new ItemStack(ModItems.CRYSTAL_SEAL_VESSEL), new ItemStack(ModItems.VESSEL_EFFIGY));
        assertTrue(bench.getReport().socket(Socket.OBJECTIVE_MODIFIER).applies());
        click(CrystalWorkbenchContainer.MODIFY_RESULT_SLOT_INDEX, ClickType.PICKUP);
        // A vault created from the taken crystal must carry the effigy's modifier among its
        // modifiers.
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.read(kit.player().f_36096_.m_142621_()), kit.player());
        assertTrue(vault.get(Vault.MODIFIERS).getModifiers().stream().anyMatch(m -> m.getId().equals(VaultMod.id("vessel_effigy"))));
    }

    @Test
    void aVanillaAnvilPutsNoSigilOnACrystalButTheWorkbenchDoes() {
        ItemStack sigil = new ItemStack(ModItems.SIGIL);
        SigilItem.setSigilId(sigil, "test_sigil");
        BlockPos anvil = kit.place(Blocks.f_50322_);
        kit.use(anvil);
        // Slots 0 and 1 get the crystal and a copy of the sigil; slot 2 must stay empty.
        kit.player().f_36096_.m_38853_(0).m_5852_(altarCrystal(true));
        kit.player().f_36096_.m_38853_(1).m_5852_(sigil.m_41777_());
        assertTrue(kit.player().f_36096_.m_38853_(2).m_7993_().m_41619_(), "the anvil gives nothing");
        // Closes the anvil menu so bench can open the workbench; the original sigil, not the copy,
        // then goes in.
        kit.player().m_6915_();

        assertEquals("test_sigil", CrystalData.read(bench(altarCrystal(true), sigil).getModifyResult()).getSigil());
    }
}

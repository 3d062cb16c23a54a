/*
 * Exercises the personal vault menus: the player's greed tier is set to 1, the vault block is
 * placed and used, and items are put in inventory slots 9 and 10. Either a QUICK_MOVE click on the
 * menu or a craft message then drives the change. Results are read from the player's
 * PersonalVaultData entry, from the crafting tab's result slot and from the kit's item counts. The
 * greed tier and the entry's NBT are captured before each test and restored after it, and the kit
 * is then cleared.
 */
package selnenor.vault.container;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.BlockTestKit;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.VaultCrystalItem;
import selnenor.vault.item.crystal.objective.PersonalCrystalObjective;
import selnenor.vault.network.message.PersonalVaultRequestCraftMessage;
import selnenor.vault.network.message.ServerboundPersonalVaultTabMessage;
import selnenor.vault.item.data.InscriptionData;
import selnenor.vault.world.data.PersonalVaultData;
import selnenor.vault.world.data.PlayerGreedTreeData;

import java.util.OptionalInt;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 3: in the personal vault a shift-clicked super inscription goes into the first free slot next to the rock and is
 * kept in the player's vault data (slots open by greed tier); an ordinary inscription is refused. Its crafting tab turns
 * a level-100 crystal and echo gems into a personal crystal, and nothing below level 100.
 */
class PersonalVaultTest {

    private BlockTestKit kit;
    private int tierBefore;
    /**
     * Empty when the entry wrote no NBT at setup. In that case tearDown resets the entry instead
     * of reading data back.
     */
    private java.util.Optional<net.minecraft.nbt.CompoundTag> entryBefore;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
        tierBefore = greed().getGreedTier(kit.player());
        entryBefore = entry().writeNbt();
    }

    @AfterEach
    void tearDown() {
        greed().setGreedTier(kit.player(), tierBefore);
        if (entryBefore.isPresent()) {
            entry().readNbt(entryBefore.get());
        } else {
            entry().reset();
        }
        kit.clear();
    }

    private PlayerGreedTreeData greed() {
        return PlayerGreedTreeData.get(kit.level());
    }

    private PersonalVaultData.Entry entry() {
        return PersonalVaultData.getEntry(kit.player().m_142081_());
    }

    /** Opens the vault as a player of greed tier 1, which unlocks the ring around the rock. */
    private PersonalVaultContainer open() {
        // The tier is set before the block is placed and used, so it is already in the greed data
        // when the menu opens.
        greed().setGreedTier(kit.player(), 1);
        BlockPos pos = kit.place(ModBlocks.PERSONAL_VAULT);
        kit.use(pos);
        // The cast fails with a ClassCastException if using the block opened some other menu.
        return (PersonalVaultContainer) kit.player().f_36096_;
    }

    private static ItemStack inscription(boolean isSuper) {
        ItemStack stack = new ItemStack(ModItems.INSCRIPTION);
        InscriptionData data = InscriptionData.empty();
        data.setSuper(isSuper);
        data.write(stack);
        return stack;
    }

    @Test
    void superInscriptionIsShiftClickedIntoTheGridAndStored() {
        PersonalVaultContainer menu = open();
        PersonalVaultData.Entry entry = entry();
        // The target slot is looked up before the click, so the checks below look at the slot that
        // was first free before the move.
        OptionalInt target = entry.findFirstValidSlot();
        assertTrue(target.isPresent());
        kit.player().m_150109_().m_6836_(9, inscription(true));

        // The test relies on menu slot TOTAL_SLOTS showing inventory slot 9, where the inscription
        // was just set.
        menu.m_150399_(PersonalVaultContainer.TOTAL_SLOTS, 0, ClickType.QUICK_MOVE, kit.player());
        int placedSlot = target.getAsInt();

        // A count of zero means the inscription left the player's inventory entirely rather than
        // moving within it.
        assertEquals(0, kit.count(ModItems.INSCRIPTION));
        assertEquals(PersonalVaultData.Entry.SlotStatus.FILLED, entry.getSlotStatus(placedSlot));
        assertTrue(InscriptionData.from(entry.getSlotItems().get(placedSlot)).isSuper());
    }

    @Test
    void ordinaryInscriptionStaysWithThePlayer() {
        PersonalVaultContainer menu = open();
        kit.player().m_150109_().m_6836_(9, inscription(false));

        menu.m_150399_(PersonalVaultContainer.TOTAL_SLOTS, 0, ClickType.QUICK_MOVE, kit.player());

        // One inscription still held means the QUICK_MOVE moved nothing into the vault.
        assertEquals(1, kit.count(ModItems.INSCRIPTION));
    }

    private static ItemStack crystalOfLevel(int level) {
        // The crystal is created with a configurer that does nothing. Its properties are then
        // replaced from a tag holding only a level key, and the data is written back onto the same
        // stack.
        ItemStack crystal = VaultCrystalItem.create(data -> {
        });
        CrystalData data = CrystalData.read(crystal);
        CompoundTag properties = new CompoundTag();
        properties.m_128405_("level", level);
        data.getProperties().readNbt(properties);
        data.write(crystal);
        return crystal;
    }

    private PersonalVaultCraftingContainer openCraftingTab() {
        PersonalVaultContainer vault = open();
        // The CRAFT tab message carries the vault's block position. Afterwards the player's open
        // menu must be the crafting container, or the cast fails.
        ModNetwork.sendToServer(new ServerboundPersonalVaultTabMessage(ServerboundPersonalVaultTabMessage.Action.CRAFT, vault.getBlockPos()));
        return (PersonalVaultCraftingContainer) kit.player().f_36096_;
    }

    @Test
    void craftingTabTurnsALevelHundredCrystalAndEchoGemsIntoAPersonalCrystal() {
        PersonalVaultCraftingContainer crafting = openCraftingTab();
        kit.player().m_150109_().m_6836_(9, crystalOfLevel(100));
        kit.player().m_150109_().m_6836_(10, new ItemStack(ModItems.ECHO_GEM, 5));

        // The crystal and gems are only in inventory slots 9 and 10, so the craft has to take them
        // from there. Afterwards the crystal is gone and 1 of the 5 gems is left.
        ModNetwork.sendToServer(new PersonalVaultRequestCraftMessage(false));

        ItemStack result = crafting.getResultSlot().m_7993_();
        assertInstanceOf(PersonalCrystalObjective.class, CrystalData.read(result).getObjective());
        assertEquals(0, kit.count(ModItems.VAULT_CRYSTAL));
        assertEquals(1, kit.count(ModItems.ECHO_GEM));
    }

    @Test
    void crystalBelowLevelHundredIsNotCrafted() {
        PersonalVaultCraftingContainer crafting = openCraftingTab();
        kit.player().m_150109_().m_6836_(9, crystalOfLevel(99));
        kit.player().m_150109_().m_6836_(10, new ItemStack(ModItems.ECHO_GEM, 5));

        ModNetwork.sendToServer(new PersonalVaultRequestCraftMessage(false));

        // At level 99 the result slot stays empty and both stacks stay whole: 1 crystal and 5
        // gems.
        assertTrue(crafting.getResultSlot().m_7993_().m_41619_());
        assertEquals(1, kit.count(ModItems.VAULT_CRYSTAL));
        assertEquals(5, kit.count(ModItems.ECHO_GEM));
    }
}

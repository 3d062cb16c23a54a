/*
 * Verifies that three crafting stations draw their material from the player's stash rather than
 * from the inventory. Each test stashes exactly the needed amount and records what
 * StationStash.available reports. It then triggers the station's action and asserts that the
 * reported amount fell by the price. setUp snapshots the stash as NBT before anything is stashed,
 * and tearDown closes the open menu, empties the stash and reloads that snapshot. Each test also
 * undoes its own world-data change in finally: the forge offer, the greed tier or the discovered
 * artifact.
 */
package selnenor.vault.config;

import selnenor.vault.block.BlockTestKit;
import selnenor.vault.container.AscensionForgeContainer;
import selnenor.vault.container.CardForgeMenu;
import selnenor.vault.container.PersonalVaultContainer;
import selnenor.vault.container.PersonalVaultCraftingContainer;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.VaultCrystalItem;
import selnenor.vault.item.crystal.objective.PersonalCrystalObjective;
import selnenor.vault.network.message.PersonalVaultRequestCraftMessage;
import selnenor.vault.network.message.ServerboundPersonalVaultTabMessage;
import selnenor.vault.stash.PlayerStash;
import selnenor.vault.stash.StationStash;
import selnenor.vault.stash.VaultStash;
import selnenor.vault.world.data.CardForgeData;
import selnenor.vault.world.data.DiscoveredArtifactsData;
import selnenor.vault.world.data.PlayerGreedTreeData;

import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Card juice, echo gems and embers kept in the stash pay the stations that ask for them. */
class StashStationMaterialsTest {

    private BlockTestKit kit;
    /**
     * Stash contents captured before the test ran; tearDown reloads them once the stash has been
     * emptied.
     */
    private CompoundTag stashBefore;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
        stashBefore = VaultStash.of(kit.player()).toNbt();
    }

    @AfterEach
    void tearDown() {
        // Closes whatever menu the test opened before the stash is restored.
        kit.player().m_6915_();
        PlayerStash stash = VaultStash.of(kit.player());
        // readNbt adds to what the stash holds, so what the test stashed is taken out first.
        stash.countsCopy().forEach((key, units) -> stash.takeUnits(key, 1, units));
        stash.readNbt(stashBefore);
        kit.clear();
    }

    private void stash(ItemStack stack) {
        // insert returns what it could not take, so an empty remainder means the whole stack went
        // into the stash and the station can be paid from it alone.
        assertTrue(VaultStash.insert(VaultStash.of(kit.player()), stack, false).m_41619_(), "the stash takes " + stack);
    }

    @Test
    void theCardForgeTakesItsJuiceFromTheStash() {
        // Exactly one forge price of juice, so the stash covers exactly one forge.
        ItemStack juice = new ItemStack(ModItems.CARD_JUICE, ModConfigs.DECK_RULES.getForge().getPrice());
        // A copy is stashed so that juice keeps its count for the assertion below, whatever insert
        // does to the stack it is given.
        stash(juice.m_41777_());
        kit.use(kit.place(ModBlocks.DECK_CRAFTING_STATION));
        CardForgeMenu menu = (CardForgeMenu) kit.player().f_36096_;
        // Read after stashing and opening the station, so the later difference is the forge's own
        // cost only.
        long held = StationStash.available(kit.player(), juice);

        try {
            menu.handle(kit.player(), CardForgeMenu.Action.FORGE, "stat:the_vault:attack_damage", 0, false);

            assertTrue(menu.hasOffer());
            assertEquals(held - juice.m_41613_(), StationStash.available(kit.player(), juice));
        } finally {
            // The forged offer stays in the server's card forge data under the player's id, so it
            // is cleared for later tests.
            CardForgeData.get(kit.player().f_8924_).clearOffer(kit.player().m_142081_());
        }
    }

    @Test
    void personalVaultCraftingTakesItsEchoGemsFromTheStash() {
        PlayerGreedTreeData greed = PlayerGreedTreeData.get(kit.level());
        int tier = greed.getGreedTier(kit.player());
        try {
            // The test runs at greed tier 1; the saved tier is put back in finally.
            greed.setGreedTier(kit.player(), 1);
            kit.use(kit.place(ModBlocks.PERSONAL_VAULT));
            PersonalVaultContainer vault = (PersonalVaultContainer) kit.player().f_36096_;
            // The test host handles the message before the next line, which then finds the
            // crafting menu open instead of the vault menu.
            ModNetwork.sendToServer(new ServerboundPersonalVaultTabMessage(ServerboundPersonalVaultTabMessage.Action.CRAFT, vault.getBlockPos()));
            PersonalVaultCraftingContainer crafting = (PersonalVaultCraftingContainer) kit.player().f_36096_;
            ItemStack crystal = VaultCrystalItem.create(data -> {
            });
            // Gives the crystal a level property of 100 by reading the tag into its properties and
            // writing the data back to the stack.
            CompoundTag properties = new CompoundTag();
            properties.m_128405_("level", 100);
            CrystalData data = CrystalData.read(crystal);
            data.getProperties().readNbt(properties);
            data.write(crystal);
            // Slot 9 is the first main-inventory slot after the nine hotbar slots.
            kit.player().m_150109_().m_6836_(9, crystal);
            // Four gems are stashed, and the assertion below expects exactly four of them to be
            // taken.
            ItemStack gems = new ItemStack(ModItems.ECHO_GEM, 4);
            stash(gems.m_41777_());
            long held = StationStash.available(kit.player(), gems);

            ModNetwork.sendToServer(new PersonalVaultRequestCraftMessage(false));

            // The craft must put a crystal with a personal objective in the result slot and take
            // the four gems from the stash.
            assertInstanceOf(PersonalCrystalObjective.class, CrystalData.read(crafting.getResultSlot().m_7993_()).getObjective());
            assertEquals(held - 4, StationStash.available(kit.player(), gems));
        } finally {
            greed.setGreedTier(kit.player(), tier);
        }
    }

    @Test
    void theAscensionForgeTakesItsEmbersFromTheStash() {
        ServerPlayer player = kit.player();
        DiscoveredArtifactsData artifacts = DiscoveredArtifactsData.get(player.f_8924_);
        // Picks the lowest artifact order from 1 to 25 that the player has not discovered;
        // orElseThrow fails the test if all 25 are known.
        int order = IntStream.rangeClosed(1, 25).filter(o -> !artifacts.hasDiscovered(player, o)).findFirst().orElseThrow();
        // The price depends on how many artifacts are already discovered, so it is read before
        // forging adds one.
        ItemStack embers = new ItemStack(ModItems.EMBER, ModConfigs.ASCENSION_FORGE.getArtifactPrice(artifacts.getDiscoveredArtifacts(player).size()));
        stash(embers.m_41777_());
        BlockPos pos = player.m_142538_();
        // The forge menu is built directly at the player's position and set as the open menu, with
        // no forge block placed.
        AscensionForgeContainer forge = new AscensionForgeContainer(40, kit.level(), pos, player.m_150109_());
        player.f_36096_ = forge;
        try {
            long held = StationStash.available(player, embers);

            forge.forgeArtifact(player, order);

            assertTrue(artifacts.hasDiscovered(player, order));
            assertEquals(held - embers.m_41613_(), StationStash.available(player, embers));
        } finally {
            // Forgets the artifact again so that order is free for later runs.
            artifacts.getDiscoveredArtifacts(player).remove(order);
        }
    }
}

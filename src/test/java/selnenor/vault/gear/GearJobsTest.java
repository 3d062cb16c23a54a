/*
 * Covers gear work on the shared test server: identifying and tooltips, the artisan station's
 * reforge and seal requests, sealing checks, etching, prestige trinkets that shorten item use, the
 * scrap filter and Firebrand ignition. Static helpers build swords at a given item level and
 * identify them in the main hand. Other helpers place a block at fixed coordinates and run its
 * m_6227_ to get the open menu, and hand messages to their server handlers with a context for the
 * test player. Tests that place blocks or change prestige or filter rules undo that in finally,
 * and clearPlayer runs after every test on the shared player.
 */
package selnenor.vault.gear;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.container.EtchingApplicationTableContainer;
import selnenor.vault.container.VaultArtisanStationContainer;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.identify.GearIdentify;
import selnenor.vault.gear.modification.GearModificationAction;
import selnenor.vault.gear.modification.GearSealing;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModGearModifications;
import selnenor.vault.init.ModItems;
import selnenor.vault.network.message.VaultArtisanRequestModificationMessage;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Gear jobs (20, 21, 23, 24 of items-gear-skills): rolling and identifying, tooltips, artisan foci and sealing. */
class GearJobsTest {

    @BeforeAll
    static void start() {
        TestHost.get();
    }

    static ServerPlayer player() {
        return TestHost.get().getPlayer();
    }

    static ServerLevel level() {
        return TestHost.get().getServer().m_129783_();
    }

    /** An unidentified sword of the given item level, as it drops. */
    static ItemStack unidentifiedSword(int level) {
        ItemStack sword = new ItemStack(ModItems.SWORD);
        VaultGearData data = VaultGearData.read(sword);
        // Only the item level is set; the state is left as read, which the identify test expects
        // to be UNIDENTIFIED.
        data.setItemLevel(level);
        data.write(sword);
        return sword;
    }

    /**
     * Puts a fresh sword in the main hand, runs m_41682_ on it and returns the main-hand stack
     * afterwards, since that is where the identified result is found.
     */
    static ItemStack identifiedSword(int level) {
        ItemStack sword = unidentifiedSword(level);
        player().m_21008_(InteractionHand.MAIN_HAND, sword);
        sword.m_41682_(level(), player(), InteractionHand.MAIN_HAND);
        return player().m_21120_(InteractionHand.MAIN_HAND);
    }

    @AfterEach
    void clearPlayer() {
        if (player().f_36096_ != player().f_36095_) {
            player().m_6915_();
        }
        player().m_150109_().m_6211_();
    }

    // Job 20: using an unidentified sword identifies it: state, rarity slots and rolled modifiers at its level.
    @Test
    void usingUnidentifiedGearIdentifiesIt() {
        ItemStack sword = unidentifiedSword(50);
        assertEquals(VaultGearState.UNIDENTIFIED, VaultGearData.read(sword).getState());
        // waitsForRightClick must be true for fresh gear before identification runs in the hand.
        assertTrue(GearIdentify.waitsForRightClick(sword));

        // identifiedSword builds its own fresh level-50 sword; the earlier stack only serves the
        // unidentified checks.
        ItemStack held = identifiedSword(50);
        VaultGearData data = VaultGearData.read(held);
        assertEquals(VaultGearState.IDENTIFIED, data.getState());
        assertEquals(50, data.getItemLevel());
        assertFalse(data.getModifiers(VaultGearModifier.AffixType.IMPLICIT).isEmpty());
        int explicits = data.getModifiers(VaultGearModifier.AffixType.PREFIX).size() + data.getModifiers(VaultGearModifier.AffixType.SUFFIX).size();
        // The number of explicit modifiers must equal the rarity's prefix plus suffix slots; e.g.
        // 2 prefix and 2 suffix slots require 4 modifiers.
        assertEquals(GearRollHelper.getPrefixSlots(data.getRarity()) + GearRollHelper.getSuffixSlots(data.getRarity()), explicits);
        // identified gear is not identified again
        assertFalse(GearIdentify.identifyInHand(player(), InteractionHand.MAIN_HAND));
    }

    // Job 21: the identified gear's tooltip lists its rolled modifiers.
    @Test
    void identifiedGearTooltipShowsItsModifiers() {
        ItemStack sword = identifiedSword(30);
        List<Component> lines = new ArrayList<>();
        sword.m_41720_().m_7373_(sword, level(), lines, TooltipFlag.Default.NORMAL);
        String text = String.join("\n", lines.stream().map(Component::getString).toList());
        // The tooltip must have more lines than the stack has modifier affixes, so a tooltip
        // listing only the modifiers, or fewer, fails; the joined text is the failure message.
        assertTrue(lines.size() > VaultGearData.read(sword).getAllModifierAffixes().size(), text);
    }

    static VaultArtisanStationContainer openArtisanStation(BlockPos pos) {
        return (VaultArtisanStationContainer) open(ModBlocks.VAULT_ARTISAN_STATION, pos);
    }

    static AbstractContainerMenu open(Block block, BlockPos pos) {
        // Places the block with flag 3, then reads back the state actually placed, so m_6227_ runs
        // on that state's block with a hit on its top face.
        level().m_7731_(pos, block.m_49966_(), 3);
        BlockState state = level().m_8055_(pos);
        state.m_60734_().m_6227_(state, level(), pos, player(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        // The menu is returned as f_36096_ after the interaction; openArtisanStation casts it, so
        // a menu of another type there fails with a ClassCastException.
        return player().f_36096_;
    }

    static void send(VaultArtisanRequestModificationMessage message) {
        // The context is built with null, the serverbound direction and the test player, so the
        // handler runs as if the player had sent the message.
        NetworkEvent.Context context = new NetworkEvent.Context(null, NetworkDirection.PLAY_TO_SERVER, player());
        // handle takes a supplier, so the context is wrapped in a lambda.
        VaultArtisanRequestModificationMessage.handle(message, () -> context);
    }

    // Job 23: at the artisan station a Wild Focus rerolls the gear's modifiers, paid with the focus, plating, bronze
    // and crafting potential; gear out of potential is refused.
    @Test
    void artisanFocusRerollsGearAndIsPaid() {
        // x 320 keeps this station apart from the blocks the other tests place at 324 and 328.
        BlockPos pos = new BlockPos(320, 64, 320);
        try {
            VaultArtisanStationContainer station = openArtisanStation(pos);
            ItemStack sword = identifiedSword(40);
            player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            station.getGearInputSlot().m_5852_(sword);
            ItemStack focus = new ItemStack(ModItems.WILD_FOCUS);

            // Before any materials are given, the check must be refused with an error starting
            // with "You have no".
            GearModificationAction.Check refused = station.check(focus);
            assertFalse(refused.usable());
            assertTrue(refused.error().getString().startsWith("You have no"), refused.error().getString());

            // Two foci are given so that one remains after the reforge consumes one, which the
            // count check below expects.
            player().m_150109_().m_36054_(new ItemStack(ModItems.WILD_FOCUS, 2));
            player().m_150109_().m_36054_(new ItemStack(ModItems.VAULT_PLATING, 64));
            player().m_150109_().m_36054_(new ItemStack(ModBlocks.VAULT_GOLD, 64));
            GearModificationAction.Check check = station.check(focus);
            assertTrue(check.usable(), String.valueOf(check.error()));
            // The potential is saved so the remainder can be checked as before minus potentialUse;
            // e.g. 20 before and a use of 3 must leave 17.
            int potentialBefore = check.potential();

            // The reforge is requested through the message handler, the same way a request from
            // the player would arrive.
            send(new VaultArtisanRequestModificationMessage(ModGearModifications.REFORGE_ALL_MODIFIERS.getRegistryName()));
            ItemStack worked = station.getGear();
            // Exactly one focus is paid: two were given and one must remain.
            assertEquals(1, count(ModItems.WILD_FOCUS));
            assertEquals(potentialBefore - check.potentialUse(), station.check(focus).potential());
            assertTrue(count(ModItems.VAULT_PLATING) < 64);
            assertEquals(VaultGearState.IDENTIFIED, VaultGearData.read(worked).getState());

            // out of potential: refused for that reason, though the focus is at hand
            VaultGearData data = VaultGearData.read(worked);
            // Crafting potential is forced to 0 on the reworked stack while the focus is still in
            // the inventory, so the refusal must come from enoughPotential rather than from
            // missing materials.
            data.createOrReplaceAttributeValue(selnenor.vault.init.ModGearAttributes.CRAFTING_POTENTIAL, 0);
            data.write(worked);
            GearModificationAction.Check spent = station.check(focus);
            assertFalse(spent.usable());
            assertFalse(spent.enoughPotential());
        } finally {
            player().m_6915_();
            level().m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    // Job 24: sealing names every missing material, and the seal rule refuses unidentified gear.
    @Test
    void sealingNamesWhatIsMissing() {
        // A stock that reports zero of every item and zero bronze value, so every part of the
        // sealing cost counts as missing.
        GearModificationAction.Stock nothing = new GearModificationAction.Stock() {
            public long count(ItemStack template) {
                return 0;
            }

            public long bronzeValue() {
                return 0;
            }
        };
        GearSealing.Check poor = GearSealing.check(player(), identifiedSword(40), nothing);
        assertFalse(poor.usable());
        // For identified gear the refusal is about materials, so its message starts with "Not
        // enough".
        assertTrue(poor.error().getString().startsWith("Not enough"), poor.error().getString());

        GearSealing.Check unidentified = GearSealing.check(player(), unidentifiedSword(40), nothing);
        assertFalse(unidentified.usable());
        // Unidentified gear is refused for another reason, so its message must not start with "Not
        // enough".
        assertFalse(unidentified.error().getString().startsWith("Not enough"), unidentified.error().getString());
        // An f_41583_ stack must be refused as well.
        assertFalse(GearSealing.check(player(), ItemStack.f_41583_, nothing).usable());
    }

    /**
     * Sums the stack sizes of the item across f_35974_; the result is 0 when none are present.
     */
    static int count(net.minecraft.world.item.Item item) {
        int total = 0;
        for (ItemStack stack : player().m_150109_().f_35974_) {
            if (stack.m_41720_() == item) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    // Job 13: an etching put on gear at the etching application table marks the gear with it and is used up; an
    // etched piece takes no second etching.
    @Test
    void etchingGoesOnGearAtTheTable() {
        var etchings = selnenor.vault.init.ModConfigs.ETCHINGS;
        // Takes the first id from ETCHINGS, so at least one etching must be configured or next()
        // throws.
        net.minecraft.resources.ResourceLocation id = etchings.getEtchingIds().iterator().next();
        // The etching carries a DAMAGE_INCREASE of 0.5, which is later looked for among the gear's
        // implicit modifiers.
        ItemStack etching = selnenor.vault.item.gear.EtchingItem.create(id,
                new VaultGearModifier<>(selnenor.vault.init.ModGearAttributes.DAMAGE_INCREASE, 0.5F), 0);
        BlockPos pos = new BlockPos(328, 64, 320);
        try {
            AbstractContainerMenu table = open(ModBlocks.ETCHING_APPLICATION_TABLE, pos);
            table.m_38853_(EtchingApplicationTableContainer.GEAR_SLOT_INDEX).m_5852_(identifiedSword(30));
            player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            // A copy is placed so the original etching stays unused for the second attempt below.
            table.m_38853_(EtchingApplicationTableContainer.ETCHING_SLOT_INDEX).m_5852_(etching.m_41777_());
            // A PICKUP click on the output slot takes the result, and the etched gear is then read
            // from m_142621_.
            table.m_150399_(EtchingApplicationTableContainer.OUTPUT_SLOT_INDEX, 0, ClickType.PICKUP, player());
            ItemStack etched = table.m_142621_();
            assertEquals(id, VaultGearData.read(etched).getFirstValue(selnenor.vault.init.ModGearAttributes.ETCHING).orElse(null));
            // Etching must turn the gear's rarity to UNIQUE.
            assertEquals(VaultGearRarity.UNIQUE, VaultGearData.read(etched).getRarity());
            assertTrue(VaultGearData.read(etched).getModifiers(VaultGearModifier.AffixType.IMPLICIT).stream()
                    .anyMatch(modifier -> Float.valueOf(0.5F).equals(modifier.getValue())));
            assertTrue(table.m_38853_(EtchingApplicationTableContainer.ETCHING_SLOT_INDEX).m_7993_().m_41619_(), "the etching is used up");

            // For the second round, copies of the etched gear and of the etching go in, and the
            // output slot must stay empty.
            table.m_38853_(EtchingApplicationTableContainer.GEAR_SLOT_INDEX).m_5852_(etched.m_41777_());
            table.m_38853_(EtchingApplicationTableContainer.ETCHING_SLOT_INDEX).m_5852_(etching.m_41777_());
            assertTrue(table.m_38853_(EtchingApplicationTableContainer.OUTPUT_SLOT_INDEX).m_7993_().m_41619_());
        } finally {
            player().m_6915_();
            level().m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    // Job 25: a trinket run by a learned prestige power (Instant Item Use) makes eating finish after one tick.
    @Test
    void prestigeTrinketMakesItemUseInstant() {
        var powers = selnenor.vault.world.data.PlayerPrestigePowersData.get(player().m_183503_());
        // A one-power tiered skill is placed in a fresh PrestigeTree, and the tree is installed
        // before any tier is set.
        var power = new selnenor.vault.skill.prestige.core.TrinketPrestigePower(selnenor.vault.VaultMod.id("instant_item_use"));
        power.setId("test_instant_1");
        var tiered = new selnenor.vault.skill.base.TieredSkill(0, 0, 0, List.of(power));
        tiered.setId("test_instant");
        var tree = new selnenor.vault.skill.tree.PrestigeTree();
        tree.add(tiered);
        ItemStack coffee = new ItemStack(ModItems.CAFE_VIENNE);
        try {
            powers.setPrestige(player(), tree);
            var before = new net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.Tick(player(), coffee, 30);
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(before);
            // Before setTier the power must do nothing, so the 30-tick use keeps its duration of
            // 30.
            assertEquals(30, before.getDuration());

            // Once tier 1 is set, the same 30-tick use event must end with a duration of 1.
            tiered.setTier(1, selnenor.vault.skill.base.SkillContext.ofPrestige(player()));
            var eating = new net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.Tick(player(), coffee, 30);
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(eating);
            assertEquals(1, eating.getDuration());
        } finally {
            // An empty tree replaces the test's tree even on failure, so other tests on the shared
            // player do not get instant item use.
            powers.setPrestige(player(), new selnenor.vault.skill.tree.PrestigeTree());
        }
    }

    // Job 25: the same trinket makes drinking a brew (drink animation, not food) finish after one tick too.
    @Test
    void prestigeTrinketMakesDrinkingInstant() {
        var powers = selnenor.vault.world.data.PlayerPrestigePowersData.get(player().m_183503_());
        var power = new selnenor.vault.skill.prestige.core.TrinketPrestigePower(selnenor.vault.VaultMod.id("instant_item_use"));
        power.setId("test_instant_drink_1");
        var tiered = new selnenor.vault.skill.base.TieredSkill(0, 0, 0, List.of(power));
        tiered.setId("test_instant_drink");
        var tree = new selnenor.vault.skill.tree.PrestigeTree();
        tree.add(tiered);
        try {
            powers.setPrestige(player(), tree);
            // Tier 1 is set right away; this test checks only the drinking case and takes no
            // baseline.
            tiered.setTier(1, selnenor.vault.skill.base.SkillContext.ofPrestige(player()));
            var drinking = new net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.Tick(player(), new ItemStack(ModItems.KNOWLEDGE_BREW), 30);
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(drinking);
            assertEquals(1, drinking.getDuration());
        } finally {
            powers.setPrestige(player(), new selnenor.vault.skill.tree.PrestigeTree());
        }
    }

    static void sendRules(selnenor.vault.gear.scrap.ScrapFilterRules rules) {
        NetworkEvent.Context context = new NetworkEvent.Context(null, NetworkDirection.PLAY_TO_SERVER, player());
        // The same handler path as send, used for the scrap filter rules message.
        selnenor.vault.network.message.ServerboundScrapFilterRulesMessage.handle(
                new selnenor.vault.network.message.ServerboundScrapFilterRulesMessage(rules), () -> context);
    }

    // Job 20: with the scrap filter set to scrap every non-legendary rarity, dropped gear turns into recycler output
    // while other loot is kept; with the filter off the loot is left as it is.
    @Test
    void scrapFilterScrapsJudgedGear() {
        // Starting from NOTHING, withColumn(false, true) yields the rules this test sends; rulesOf
        // must then report rules equal to them.
        var rules = selnenor.vault.gear.scrap.ScrapFilterRules.NOTHING.withColumn(false, true);
        try {
            sendRules(rules);
            assertEquals(rules, selnenor.vault.gear.scrap.ScrapFilter.rulesOf(player()));
            ItemStack swords = unidentifiedSword(20);
            swords.m_41764_(2);
            ItemStack embers = new ItemStack(ModItems.EMBER, 5);
            List<ItemStack> kept = selnenor.vault.gear.scrap.ScrapFilter.judge(player(), List.of(swords, embers));
            // The embers stack must come back unchanged, and no stack of the sword item may remain
            // among the kept stacks.
            assertTrue(kept.contains(embers));
            assertTrue(kept.stream().noneMatch(stack -> stack.m_41720_() == ModItems.SWORD), kept.toString());

            sendRules(selnenor.vault.gear.scrap.ScrapFilterRules.NOTHING);
            List<ItemStack> loot = List.of(unidentifiedSword(20), embers);
            // With the filter off, judge must return the very same list object, checked with ==
            // rather than by equal contents.
            assertTrue(loot == selnenor.vault.gear.scrap.ScrapFilter.judge(player(), loot));
        } finally {
            // The rules are reset to NOTHING even on failure, because rulesOf keeps reporting what
            // was last sent for the player.
            sendRules(selnenor.vault.gear.scrap.ScrapFilterRules.NOTHING);
        }
    }

    /**
     * Builds an identified sword at the given level with a 0.25 FIREBRAND prefix, then refreshes
     * the attribute snapshot so the new prefix counts.
     */
    static ItemStack firebrandSword(int level) {
        ItemStack sword = identifiedSword(level);
        VaultGearData data = VaultGearData.read(sword);
        data.addModifier(VaultGearModifier.AffixType.PREFIX, new VaultGearModifier<>(selnenor.vault.init.ModGearAttributes.FIREBRAND, 0.25F), true);
        data.write(sword);
        selnenor.vault.snapshot.AttributeSnapshotHelper.getInstance().refreshSnapshot(player());
        return sword;
    }

    // Job 22: a held weapon with the Firebrand modifier sets a mob it hits in melee on fire, but only once the player
    // has reached the weapon's level.
    @Test
    void firebrandWeaponIgnitesMeleeTargets() {
        var level = level();
        var zombie = net.minecraft.world.entity.EntityType.f_20501_.m_20615_(level);
        zombie.m_6034_(player().m_20185_() + 1, player().m_20186_(), player().m_20189_());
        level.m_7967_(zombie);
        try {
            int playerLevel = PlayerVaultStatsData.get(level).getVaultStats(player()).getVaultLevel();
            // The sword is ten levels above the player, so the hurt event must not set the zombie
            // burning.
            firebrandSword(playerLevel + 10);
            // The LivingHurtEvent is posted directly, so no real hit happens and only the event's
            // listeners act on the zombie.
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingHurtEvent(
                    zombie, net.minecraft.world.damagesource.DamageSource.m_19344_(player()), 12.0F));
            assertFalse(selnenor.vault.effect.Burning.isBurning(zombie));

            // A second sword at exactly the player's level is built the same way, and the same
            // event must now set the zombie burning.
            firebrandSword(playerLevel);
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingHurtEvent(
                    zombie, net.minecraft.world.damagesource.DamageSource.m_19344_(player()), 12.0F));
            assertTrue(selnenor.vault.effect.Burning.isBurning(zombie));
        } finally {
            zombie.m_146870_();
            player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            selnenor.vault.snapshot.AttributeSnapshotHelper.getInstance().refreshSnapshot(player());
        }
    }

    // Job 24: at the artisan station the seal request, paid in full, seals the gear with a corrupted affix.
    @Test
    void sealRequestSealsTheGear() {
        // x 324 keeps this station apart from the blocks the other tests place at 320 and 328.
        BlockPos pos = new BlockPos(324, 64, 320);
        try {
            VaultArtisanStationContainer station = openArtisanStation(pos);
            // The corrupted line is rolled from the level's groups for the line it replaces, and a
            // random sword may have no candidate for it; a few fresh swords make that case vanish.
            boolean corrupted = false;
            // At most 5 attempts, stopping at the first seal that produced a CORRUPTED modifier.
            for (int attempt = 0; attempt < 5 && !corrupted; attempt++) {
                // Each attempt first runs m_6211_ on the inventory and then gives 64 of each
                // material, so the counts checked after sealing start from 64.
                player().m_150109_().m_6211_();
                ItemStack sword = identifiedSword(5);
                player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
                station.getGearInputSlot().m_5852_(sword);
                player().m_150109_().m_36054_(new ItemStack(ModItems.VORPAL_FOCUS, 64));
                player().m_150109_().m_36054_(new ItemStack(ModItems.PAINITE_GEM, 64));
                player().m_150109_().m_36054_(new ItemStack(ModBlocks.VAULT_GOLD, 64));
                GearSealing.Check check = station.sealCheck();
                assertTrue(check.usable(), String.valueOf(check.error()));

                send(new VaultArtisanRequestModificationMessage(ModGearModifications.SEAL_GEAR.getRegistryName()));
                ItemStack sealed = station.getGear();
                assertTrue(selnenor.vault.gear.marks.GearMarks.has(sealed, selnenor.vault.gear.marks.GearMark.SEALED));
                // Vorpal foci and painite must be paid exactly as the check's cost says; e.g. a
                // cost of 2 foci leaves 62.
                assertEquals(64 - check.cost().vorpalFocus(), count(ModItems.VORPAL_FOCUS));
                assertEquals(64 - check.cost().painite(), count(ModItems.PAINITE_GEM));
                // A seal without a corrupted modifier only leads to another attempt, while the
                // sealed mark and the payment are asserted on every attempt.
                corrupted = VaultGearData.read(sealed).hasModifierOfCategory(VaultGearModifier.AffixCategory.CORRUPTED);
            }
            assertTrue(corrupted);
        } finally {
            player().m_6915_();
            level().m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}

/*
 * Runs player-facing jobs against the config entries a fresh game folder ships. The jobs are:
 * giving a card and a sigil by command, breaking a pandora's box, learning and casting every
 * ability specialization, learning an expertise, learning and respeccing a greed node path,
 * claiming tier challenges and rolling greed rush sources. Network message handlers are called
 * directly with a NetworkEvent.Context built around the player, as if the client had sent them.
 * Each test saves the player state it changes and restores it in a finally block.
 */
package selnenor.vault.config;

import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.block.BlockTestKit;
import selnenor.vault.config.greed.GreedChallengesConfig;
import selnenor.vault.config.greed.GreedRushConfig;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.greed.challenge.PlayerTierChallenges;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.CardItem;
import selnenor.vault.item.SigilItem;
import selnenor.vault.mana.Mana;
import selnenor.vault.mana.ManaAction;
import selnenor.vault.network.message.AbilityLevelMessage;
import selnenor.vault.network.message.ExpertiseLevelMessage;
import selnenor.vault.network.message.ServerboundAbilityKeyMessage;
import selnenor.vault.network.message.ServerboundGreedTreeLearnMessage;
import selnenor.vault.network.message.ServerboundGreedTreeRespecMessage;
import selnenor.vault.network.message.greed.ServerboundTierChallengeClaimMessage;
import selnenor.vault.skill.PlayerVaultStats;
import selnenor.vault.skill.ability.effect.spi.core.Ability;
import selnenor.vault.skill.base.LearnableSkill;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.base.SpecializedSkill;
import selnenor.vault.skill.tree.AbilityTree;
import selnenor.vault.world.data.PlayerAbilitiesData;
import selnenor.vault.world.data.PlayerExpertisesData;
import selnenor.vault.world.data.PlayerGreedTreeData;
import selnenor.vault.world.data.PlayerVaultStatsData;
import selnenor.vault.world.data.TierChallengesData;

import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs that act only on the entries their configs ship on a fresh game folder. */
class ShippedConfigJobsTest {

    /** Takes the first stack of this item out of the host player's inventory (empty when there is none). */
    private static ItemStack take(Item item) {
        ServerPlayer player = TestHost.get().getPlayer();
        // The first matching slot found is emptied through m_8016_ and its stack returned, so the
        // item does not stay in the host's inventory.
        return IntStream.range(0, player.m_150109_().m_6643_()).filter(i -> player.m_150109_().m_8020_(i).m_150930_(item))
                .mapToObj(i -> player.m_150109_().m_8016_(i)).findFirst().orElse(ItemStack.f_41583_);
    }

    @Test
    void aCardGivenWithoutAModifierHasOneAndTicks() {
        String out = TestHost.run("/the_vault give card 1 GREEN"); // the host ticks the player once after it
        ItemStack card = take(ModItems.CARD);
        assertTrue(out.contains("Created card"), out);
        // The card was given without a modifier, so a non-null one on the first entry shows one
        // was filled in.
        assertNotNull(CardItem.getCard(card).getEntries().get(0).getModifier());
    }

    @Test
    void aSigilIsGivenFromTheDefaultPool() {
        TestHost.run("/the_vault give sigil default");
        ItemStack sigil = take(ModItems.SIGIL);
        assertTrue(SigilItem.readSigil(sigil).isPresent());
        assertNotNull(((SigilItem) ModItems.SIGIL).getModelLocation(sigil));
    }

    @Test
    void aPandorasBoxNamingTheDefaultPoolRunsAnActionWhenBroken() {
        BlockTestKit kit = new BlockTestKit();
        BlockPos pos = kit.place(ModBlocks.PANDORA_BOX);
        // Grown 4 blocks on each side of the box; the same area is used both to count and to
        // remove zombies.
        AABB around = new AABB(pos).m_82400_(4.0);
        try {
            CompoundTag data = new CompoundTag();
            data.m_128359_("pandoraAction", "default"); // as a room's box carries it
            kit.tile(pos).m_142466_(data);
            kit.tick(pos);
            // Breaking the box through the player's m_9280_ must succeed before its action is
            // checked.
            assertTrue(kit.player().f_8941_.m_9280_(pos));
            // The shipped default action yields exactly one zombie near the box.
            assertEquals(1, kit.level().m_6249_(null, around, e -> e instanceof Zombie).size());
        } finally {
            // Removes any zombies even when an assertion failed, so none linger near later tests'
            // blocks.
            kit.level().m_6249_(null, around, e -> e instanceof Zombie).forEach(Entity::m_146870_);
            kit.clear();
        }
    }

    @Test
    void everyShippedAbilityIsLearnedWithAPointAndCastByTheKey() {
        ServerPlayer player = TestHost.get().getPlayer();
        PlayerAbilitiesData abilities = PlayerAbilitiesData.get(player.m_183503_());
        PlayerVaultStatsData stats = PlayerVaultStatsData.get(player.m_183503_());
        AbilityTree previous = abilities.getAbilities(player);
        AbilitiesConfig written = new AbilitiesConfig().readConfig(); // as the next start reads abilities.json
        NetworkEvent.Context context = new NetworkEvent.Context(null, NetworkDirection.PLAY_TO_SERVER, player);
        BlockTestKit kit = new BlockTestKit();
        BlockPos floor = kit.place(Blocks.f_50069_.m_49966_());
        try {
            // Both configs must hold the same number of skills, so looping over the read-back one
            // covers the whole loaded tree.
            assertEquals(ModConfigs.ABILITIES.tree.skills.size(), written.tree.skills.size());
            for (Skill skill : written.tree.skills) {
                // Each top-level skill is a SpecializedSkill, and each of its specializations is
                // tried in turn.
                SpecializedSkill family = (SpecializedSkill) skill;
                for (LearnableSkill form : family.getSpecializations()) {
                    // A fresh copy per form, so one specialization does not carry over into the
                    // next.
                    AbilityTree tree = written.tree.copy();
                    tree.specialize(form.getId(), SkillContext.of(player));
                    abilities.setAbilities(player, tree);
                    // One skill point pays for the level-up that the message with true asks for.
                    stats.addSkillPoints(player, 1);
                    AbilityLevelMessage.handle(new AbilityLevelMessage(family.getId(), true), () -> context);
                    Ability ability = AbilityTree.getAbility(tree.getForId(family.getId()).orElseThrow());
                    // Learning gives level 1, so the id is the form id plus _1, e.g.
                    // Earthquake_Landmine_1.
                    assertEquals(form.getId() + "_1", ability.getId());

                    player.m_6027_(floor.m_123341_() + 0.5, floor.m_123342_() + 1, floor.m_123343_() + 0.5); // on ground, as landmines need
                    // Mana is full before each cast, so any drop afterwards counts as evidence of
                    // a cast.
                    Mana.set(player, ManaAction.PLAYER_ACTION, Mana.getMax(player));
                    // Key down, key up, then a tick, the order a key press arrives from the
                    // client.
                    ServerboundAbilityKeyMessage.handle(new ServerboundAbilityKeyMessage(ServerboundAbilityKeyMessage.Action.KEY_DOWN), () -> context);
                    ServerboundAbilityKeyMessage.handle(new ServerboundAbilityKeyMessage(ServerboundAbilityKeyMessage.Action.KEY_UP), () -> context);
                    TestHost.get().tick();
                    // A landmine is set only in a vault's zoned world, so outside one its cast does nothing.
                    boolean cast = ability.isOnCooldown() || ability.isActive() || Mana.get(player) < Mana.getMax(player);
                    // A cast shows as a cooldown, an active ability or spent mana; only the
                    // landmine form may show none of these.
                    assertTrue(cast || form.getId().equals("Earthquake_Landmine"), form.getId());
                    // Stops whatever this cast left running before the next form is set up.
                    PlayerAbilitiesData.deactivateAllAbilities(player);
                }
            }
        } finally {
            // Puts back the tree read before the loop and resets the skill points this test added
            // one at a time.
            abilities.setAbilities(player, previous);
            stats.resetSkillPoints(player);
            Mana.set(player, ManaAction.PLAYER_ACTION, Mana.getMax(player));
            kit.clear();
        }
    }

    @Test
    void anExpertiseIsLearnedWithAnExpertisePoint() {
        ServerPlayer player = TestHost.get().getPlayer();
        PlayerExpertisesData expertises = PlayerExpertisesData.get(player.m_183503_());
        PlayerVaultStats stats = PlayerVaultStatsData.get(player.m_183503_()).getVaultStats(player);
        int points = stats.getUnspentExpertisePoints();
        NetworkEvent.Context context = new NetworkEvent.Context(null, NetworkDirection.PLAY_TO_SERVER, player);
        try {
            // Exactly one point, so zero afterwards shows that the learning spent it.
            stats.setExpertisePoints(1);
            ExpertiseLevelMessage.handle(new ExpertiseLevelMessage("Jewel", true), () -> context);
            assertTrue(expertises.getExpertises(player).getForId("Jewel").orElseThrow().isUnlocked());
            assertEquals(0, stats.getUnspentExpertisePoints());
        } finally {
            // The false message takes the expertise level back down before the saved point count
            // is restored.
            ExpertiseLevelMessage.handle(new ExpertiseLevelMessage("Jewel", false), () -> context);
            stats.setExpertisePoints(points);
        }
    }

    @Test
    void greedNodesAreLearnedAndRespecedWithTheirEffects() {
        ServerPlayer player = TestHost.get().getPlayer();
        PlayerGreedTreeData greed = PlayerGreedTreeData.get(player.m_183503_());
        PlayerVaultStats stats = PlayerVaultStatsData.get(player.m_183503_()).getVaultStats(player);
        int tier = greed.getGreedTier(player);
        int skillPoints = stats.getUnspentSkillPoints();
        // Nodes are listed root first; off_t3_skillpoint is the node that pays a skill point.
        List<String> path = List.of("offensive_root", "off_t1_atk_ap", "off_t1_crit", "off_t2_flat_atk_ap", "off_t1_atk_speed_2", "off_t3_skillpoint");
        NetworkEvent.Context context = new NetworkEvent.Context(null, NetworkDirection.PLAY_TO_SERVER, player);
        try {
            greed.setGreedTier(player, 2);
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            // Writes what the decoder reads: the count, then each id as a string capped at 64
            // characters.
            buffer.m_130130_(path.size());
            path.forEach(id -> buffer.m_130072_(id, 64));
            ServerboundGreedTreeLearnMessage.handle(ServerboundGreedTreeLearnMessage.decode(buffer), () -> context);
            assertEquals(Set.copyOf(path), greed.getUnlockedNodes(player.m_142081_()));
            // Learning the whole path raises unspent skill points by exactly one, e.g. from 3 to
            // 4.
            assertEquals(skillPoints + 1, stats.getUnspentSkillPoints(), "the skill point node pays on learning");

            // The respec decode is handed the same buffer, which the learn decode has already
            // read.
            ServerboundGreedTreeRespecMessage.handle(ServerboundGreedTreeRespecMessage.decode(buffer), () -> context);
            assertTrue(greed.getUnlockedNodes(player.m_142081_()).isEmpty());
            assertEquals(skillPoints, stats.getUnspentSkillPoints(), "and takes its point back on respec");
        } finally {
            greed.setGreedTier(player, tier);
        }
    }

    @Test
    void finishedTierChallengesAreClaimedForCoinsAndTheTierCrate() {
        BlockTestKit kit = new BlockTestKit();
        ServerPlayer player = kit.player();
        PlayerTierChallenges challenges = TierChallengesData.get(player.m_20194_()).getChallenges(player.m_142081_());
        NetworkEvent.Context context = new NetworkEvent.Context(null, NetworkDirection.PLAY_TO_SERVER, player);
        try {
            // Only the core rows of tier 1 are marked finished and claimed; after all of them, the
            // tier 1 crate must count as claimed.
            for (GreedChallengesConfig.Row row : ModConfigs.GREED_CHALLENGES.getRowsAtTier(1).stream().filter(GreedChallengesConfig.Row::isCore).toList()) {
                challenges.markFinished(row.getId()); // as its task completing in a greed vault does
                // A fresh buffer for each row, holding only that challenge's id.
                FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
                buffer.m_130072_(row.getId(), 64);
                ServerboundTierChallengeClaimMessage.handle(ServerboundTierChallengeClaimMessage.decode(buffer), () -> context);
                assertTrue(challenges.isClaimed(row.getId()), row.getId());
            }
            // Counts the greed coins the claims paid into the kit player's hands.
            assertTrue(kit.count(ModItems.GREED_COIN) > 0);
            assertTrue(challenges.hasClaimedTierCrate(1));
        } finally {
            kit.clear();
        }
    }

    @Test
    void greedRushSourcesPayBelowLevel100() {
        // A fixed seed of 1 makes the roll repeat on every run.
        GreedRushConfig.SourceValues values = ModConfigs.GREED_RUSH.rollSources(1, 0, JavaRandom.ofInternal(1L));
        assertTrue(values.woodenChest() > 0 && values.ores() > 0);
        // Every mob group must pay something, not only the wooden chest and the ores.
        assertTrue(values.mobGroups().values().stream().allMatch(value -> value > 0));
    }
}

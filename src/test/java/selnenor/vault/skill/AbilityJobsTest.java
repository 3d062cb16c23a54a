package selnenor.vault.skill;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.mana.Mana;
import selnenor.vault.mana.ManaAction;
import selnenor.vault.network.message.AbilityLevelMessage;
import selnenor.vault.network.message.ServerboundAbilityKeyMessage;
import selnenor.vault.skill.ability.effect.DashAbility;
import selnenor.vault.skill.ability.effect.LifeTapAbility;
import selnenor.vault.skill.base.SpecializedSkill;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.tree.AbilityTree;
import selnenor.vault.world.data.PlayerAbilitiesData;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Abilities (jobs 26-27 of items-gear-skills): learned with skill points through the level message and cast through the
 * ability key message, as the client sends them. The shipped ability config is empty, so each test gives the player a
 * tree with one family the way the config would hold it.
 */
class AbilityJobsTest {

    private AbilityTree previous;

    @BeforeAll
    static void start() {
        TestHost.get();
    }

    static ServerPlayer player() {
        return TestHost.get().getPlayer();
    }

    static PlayerAbilitiesData abilities() {
        return PlayerAbilitiesData.get(player().m_183503_());
    }

    static PlayerVaultStatsData stats() {
        return PlayerVaultStatsData.get(player().m_183503_());
    }

    static NetworkEvent.Context context() {
        return new NetworkEvent.Context(null, NetworkDirection.PLAY_TO_SERVER, player());
    }

    static void learn(String id) {
        NetworkEvent.Context context = context();
        AbilityLevelMessage.handle(new AbilityLevelMessage(id, true), () -> context);
    }

    static void key(ServerboundAbilityKeyMessage.Action action) {
        NetworkEvent.Context context = context();
        ServerboundAbilityKeyMessage.handle(new ServerboundAbilityKeyMessage(action), () -> context);
    }

    /** One ability family holding one tier of the ability, learned for one point. */
    static AbilityTree treeWith(String id, selnenor.vault.skill.ability.effect.spi.core.Ability ability) {
        ability.setId(id + "_1");
        TieredSkill tiers = new TieredSkill(0, 1, 1, List.of(ability));
        tiers.setId(id + "_tiers");
        SpecializedSkill family = new SpecializedSkill(0, 1, 1, List.of(tiers));
        family.setId(id);
        AbilityTree tree = new AbilityTree();
        tree.add(family);
        return tree;
    }

    @BeforeEach
    void remember() {
        previous = abilities().getAbilities(player());
        stats().resetSkillPoints(player());
    }

    @AfterEach
    void restore() {
        abilities().setAbilities(player(), previous);
        stats().resetSkillPoints(player());
        player().m_21153_(player().m_21233_());
        Mana.set(player(), ManaAction.PLAYER_ACTION, Mana.getMax(player()));
    }

    // Job 26: learning needs a skill point; the learned ability is cast by the key for its mana and goes on cooldown.
    @Test
    void learnedAbilityIsCastByKeyForMana() {
        DashAbility dash = new DashAbility(0, 1, 1, 100, 10.0F, 1);
        abilities().setAbilities(player(), treeWith("test_dash", dash));

        learn("test_dash");
        assertFalse(dash.isUnlocked());

        stats().addSkillPoints(player(), 1);
        learn("test_dash");
        assertTrue(dash.isUnlocked());
        assertEquals(0, stats().getVaultStats(player()).getUnspentSkillPoints());

        Mana.set(player(), ManaAction.PLAYER_ACTION, Mana.getMax(player()));
        float before = Mana.get(player());
        player().m_146922_(0.0F);
        key(ServerboundAbilityKeyMessage.Action.KEY_DOWN);
        key(ServerboundAbilityKeyMessage.Action.KEY_UP);
        assertEquals(before - 10.0F, Mana.get(player()), 0.001F);
        assertTrue(dash.isOnCooldown());
        // with no cooldown speed the cooldown is the full base cooldown
        assertEquals(100, dash.getCooldown().orElseThrow().getMaxTicks());

        // on cooldown: a second press costs nothing
        key(ServerboundAbilityKeyMessage.Action.KEY_DOWN);
        key(ServerboundAbilityKeyMessage.Action.KEY_UP);
        assertEquals(before - 10.0F, Mana.get(player()), 0.001F);
    }

    // Job 26: without enough mana the cast is refused and no cooldown starts.
    @Test
    void castWithoutManaIsRefused() {
        DashAbility dash = new DashAbility(0, 1, 1, 100, 10.0F, 1);
        abilities().setAbilities(player(), treeWith("test_dash", dash));
        stats().addSkillPoints(player(), 1);
        learn("test_dash");

        Mana.set(player(), ManaAction.PLAYER_ACTION, 5.0F);
        key(ServerboundAbilityKeyMessage.Action.KEY_DOWN);
        key(ServerboundAbilityKeyMessage.Action.KEY_UP);
        assertEquals(5.0F, Mana.get(player()), 0.001F);
        assertFalse(dash.isOnCooldown());
    }

    // Job 27: Life Tap drains a share of the caster's health and never below one heart-half.
    @Test
    void lifeTapDrainsTheCastersHealth() {
        LifeTapAbility tap = new LifeTapAbility(0, 1, 1, 100, 4.0F, 0.25F, 2.0D);
        abilities().setAbilities(player(), treeWith("test_tap", tap));
        stats().addSkillPoints(player(), 1);
        learn("test_tap");

        player().m_21153_(20.0F);
        key(ServerboundAbilityKeyMessage.Action.KEY_DOWN);
        key(ServerboundAbilityKeyMessage.Action.KEY_UP);
        assertEquals(15.0F, player().m_21223_(), 0.001F);
        assertTrue(tap.isOnCooldown());
    }

    // Job 26: with two learned abilities the key casts the selected one, and scrolling moves the selection to the other.
    @Test
    void scrollingPicksWhichAbilityTheKeyCasts() {
        DashAbility dash = new DashAbility(0, 1, 1, 100, 10.0F, 1);
        LifeTapAbility tap = new LifeTapAbility(0, 1, 1, 100, 4.0F, 0.25F, 2.0D);
        AbilityTree tree = treeWith("test_dash", dash);
        treeWith("test_tap", tap).skills.forEach(tree::add);
        abilities().setAbilities(player(), tree);
        stats().addSkillPoints(player(), 2);
        learn("test_dash");
        learn("test_tap");

        String first = tree.getSelectedAbility().map(ability -> ability.getId()).orElse(null);
        key(ServerboundAbilityKeyMessage.Action.SCROLL_DOWN);
        String second = tree.getSelectedAbility().map(ability -> ability.getId()).orElseThrow();
        assertFalse(second.equals(first));

        player().m_21153_(20.0F);
        key(ServerboundAbilityKeyMessage.Action.KEY_DOWN);
        key(ServerboundAbilityKeyMessage.Action.KEY_UP);
        assertEquals(second.equals("test_tap_1"), tap.isOnCooldown());
        assertEquals(second.equals("test_dash_1"), dash.isOnCooldown());
    }

    // Job 26: the learn message honours the skill gates of the config: a family locked by a learned one is refused.
    @Test
    void learnMessageHonoursSkillGates() throws java.io.IOException {
        java.io.File gatesFile = new selnenor.vault.config.SkillGatesConfig().getConfigFile();
        selnenor.vault.config.SkillGatesConfig shipped = selnenor.vault.init.ModConfigs.SKILL_GATES;
        try {
            java.nio.file.Files.writeString(gatesFile.toPath(), "{\"gates\": {\"lockedBy\": {\"test_tap\": [\"test_dash\"]}}}");
            selnenor.vault.init.ModConfigs.SKILL_GATES = new selnenor.vault.config.SkillGatesConfig().readConfig();

            DashAbility dash = new DashAbility(0, 1, 1, 100, 10.0F, 1);
            LifeTapAbility tap = new LifeTapAbility(0, 1, 1, 100, 4.0F, 0.25F, 2.0D);
            AbilityTree tree = treeWith("test_dash", dash);
            treeWith("test_tap", tap).skills.forEach(tree::add);
            abilities().setAbilities(player(), tree);
            stats().addSkillPoints(player(), 2);

            learn("test_dash");
            learn("test_tap");
            assertTrue(dash.isUnlocked());
            assertFalse(tap.isUnlocked());
            assertEquals(1, stats().getVaultStats(player()).getUnspentSkillPoints());
        } finally {
            java.nio.file.Files.writeString(gatesFile.toPath(), selnenor.vault.config.Config.GSON.toJson(shipped));
            selnenor.vault.init.ModConfigs.SKILL_GATES = shipped;
        }
    }

    // Job 28: a mob cursed by the player's learned Necromancy ability gives its souls on death, and enough souls raise
    // an owner-bound skeleton minion.
    @Test
    void cursedMobRisesAsAMinion() {
        var necromancy = new selnenor.vault.skill.ability.effect.NecromancyWarriorAbility(0, 1, 1, 100, 10.0F,
                200, 2, 3, 600, 20, 0xFFFFFF, 0.5F, 1.5F, 10.0F, 1.0F, 0.3F, 1.0F, 2.0F, 0.5F, 1.0F, 0.1F);
        abilities().setAbilities(player(), treeWith("test_necromancy", necromancy));
        stats().addSkillPoints(player(), 1);
        learn("test_necromancy");
        assertTrue(necromancy.isUnlocked());

        var level = player().m_183503_();
        // souls count only for kills more than 5 ticks after the last minion hit (none here)
        for (int tick = 0; tick < 6; tick++) {
            TestHost.get().tick();
        }
        // ground around the player for the minion to stand on
        var floor = new java.util.HashMap<net.minecraft.core.BlockPos, net.minecraft.world.level.block.state.BlockState>();
        var feet = player().m_142538_();
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                var pos = feet.m_142082_(x, -1, z);
                floor.put(pos, level.m_8055_(pos));
                level.m_7731_(pos, net.minecraft.world.level.block.Blocks.f_50069_.m_49966_(), 3);
            }
        }
        var zombie = net.minecraft.world.entity.EntityType.f_20501_.m_20615_(level);
        zombie.m_6034_(player().m_20185_() + 2, player().m_20186_(), player().m_20189_());
        level.m_7967_(zombie);
        var near = new net.minecraft.world.phys.AABB(player().m_142538_()).m_82400_(8.0);
        try {
            selnenor.vault.skill.ability.effect.NecromancyAbility.applyCurse(zombie, player(), necromancy.getKind(), 200);
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                    new net.minecraftforge.event.entity.living.LivingDeathEvent(zombie, net.minecraft.world.damagesource.DamageSource.m_19344_(player())));
            var minions = level.m_6443_(selnenor.vault.entity.entity.necromancy.NecromancySkeletonEntity.class, near, minion -> true);
            // a horde mob is worth the two souls one minion needs
            assertEquals(1, minions.size());
            assertEquals(player().m_142081_(), minions.get(0).getOwnerId());
        } finally {
            zombie.m_146870_();
            level.m_6443_(selnenor.vault.entity.entity.necromancy.NecromancySkeletonEntity.class, near, minion -> true)
                    .forEach(minion -> minion.m_146870_());
            floor.forEach((pos, state) -> level.m_7731_(pos, state, 3));
        }
    }
}

/*
 * Gives each unique with the /the_vault give unique command and finds it in slots 0 to 35 by its
 * UNIQUE_ITEM_KEY. The gear is used from MAIN_HAND through f_8941_.m_6261_, equipped in the
 * requested slot, and two ticks pass. The tests then check effects on zombies spawned beside the
 * player or on the player. cast selects an ability, sets mana to its maximum and sends a key down
 * and up; cooldown reads an ability's remaining ticks. takeOff runs after each test and clears
 * every equipment slot and nearby zombies, because the tests share one player.
 */
package selnenor.vault.gear;

import com.mojang.datafixers.util.Pair;

import selnenor.vault.TestHost;
import selnenor.vault.VaultMod;
import selnenor.vault.config.gear.VaultGearTierConfig;
import selnenor.vault.entity.entity.VaultStormEntity;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.block.entity.TotemTileEntity;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.mana.Mana;
import selnenor.vault.mana.ManaAction;
import selnenor.vault.network.message.AbilityLevelMessage;
import selnenor.vault.network.message.ServerboundAbilityKeyMessage;
import selnenor.vault.network.message.ServerboundAbilitySelectMessage;
import selnenor.vault.skill.tree.AbilityTree;
import selnenor.vault.world.data.PlayerAbilitiesData;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.List;
import java.util.Random;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A unique given by command, identified in hand and worn or held, shows its effect in a fight. */
class UniqueFightTest {

    private final ServerPlayer player = TestHost.get().getPlayer();

    private void wear(String unique, EquipmentSlot slot) {
        TestHost.run("/the_vault give unique " + unique + " 0");
        var inventory = this.player.m_150109_();
        // The search matches the key against VaultMod.id(unique), so other gear in the inventory
        // is passed over, and orElseThrow fails the test if the command put no such unique there.
        int i = IntStream.range(0, 36).filter(n -> VaultGearData.read(inventory.m_8020_(n))
                .getFirstValue(ModGearAttributes.UNIQUE_ITEM_KEY).filter(VaultMod.id(unique)::equals).isPresent()).findFirst().orElseThrow();
        ItemStack gear = inventory.m_8020_(i);
        // The slot is emptied before the stack goes in hand, so a later wear call cannot find this
        // copy again.
        inventory.m_6836_(i, ItemStack.f_41583_);
        this.player.m_21008_(InteractionHand.MAIN_HAND, gear);
        // m_21205_ is read again on the next line, so the stack equipped is whatever this use left
        // in hand.
        this.player.f_8941_.m_6261_(this.player, this.player.m_183503_(), gear, InteractionHand.MAIN_HAND);
        this.player.m_8061_(slot, this.player.m_21205_());
        // For any slot but MAINHAND the hand is reset, so the same stack is not both held and
        // worn.
        if (slot != EquipmentSlot.MAINHAND) {
            this.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
        ticks(2);
    }

    private Zombie zombie(double dx) {
        Zombie zombie = EntityType.f_20501_.m_20615_(this.player.m_183503_());
        // Zombies stand dx along x and 0.5 along z from the player: dx 1 is the one struck, and dx
        // 1.5 is a neighbour for the burst checks.
        zombie.m_6027_(this.player.m_20185_() + dx, this.player.m_20186_(), this.player.m_20189_() + 0.5);
        this.player.m_183503_().m_7967_(zombie);
        return zombie;
    }

    private static void ticks(int count) {
        for (int i = 0; i < count; i++) TestHost.get().tick();
    }

    private void cast(String ability) {
        ModNetwork.sendToServer(new ServerboundAbilitySelectMessage(ability));
        // Mana is set to its maximum between selecting and pressing, so mana cost cannot stop the
        // cast.
        Mana.set(this.player, ManaAction.PLAYER_ACTION, Mana.getMax(this.player));
        ModNetwork.sendToServer(new ServerboundAbilityKeyMessage(ServerboundAbilityKeyMessage.Action.KEY_DOWN));
        ModNetwork.sendToServer(new ServerboundAbilityKeyMessage(ServerboundAbilityKeyMessage.Action.KEY_UP));
        ticks(1);
    }

    private int cooldown(String ability) {
        AbilityTree tree = PlayerAbilitiesData.get(this.player.m_183503_()).getAbilities(this.player);
        // An ability with no cooldown counts as 0; orElseThrow fails if the tree has no ability
        // with that id.
        return AbilityTree.getAbility(tree.getForId(ability).orElseThrow()).getCooldown().map(c -> c.getRemainingTicks()).orElse(0);
    }

    @AfterEach
    void takeOff() {
        for (EquipmentSlot slot : EquipmentSlot.values()) this.player.m_8061_(slot, ItemStack.f_41583_);
        this.player.m_21153_(this.player.m_21233_());
        // Every zombie in the m_82400_(8) box around the player is removed, including ones a
        // failed test left behind.
        this.player.m_183503_().m_6443_(Zombie.class, new net.minecraft.world.phys.AABB(this.player.m_142538_()).m_82400_(8), z -> true).forEach(Zombie::m_146870_);
    }

    // Firebrand burns the mob it strikes; Iskallium's crystal grows on each hit and its fifth hit bursts on the mobs
    // around; Bully's killed baby bursts on the mobs around.
    @Test
    void uniqueWeaponsShowTheirEffectsOnMeleeHits() {
        wear("firebrand", EquipmentSlot.MAINHAND);
        Zombie struck = zombie(1);
        this.player.m_5706_(struck);
        // Firebrand: one attack must leave BURNING on the struck zombie.
        assertNotNull(struck.m_21124_(ModEffects.BURNING));

        wear("iskallium", EquipmentSlot.MAINHAND);
        struck = zombie(1);
        Zombie near = zombie(1.5);
        for (int hit = 1; hit <= 5; hit++) {
            struck.f_19802_ = 0;
            this.player.m_5706_(struck);
            // f_19802_ is zeroed before each attack, as in the other hit loops. hit < 5 makes the
            // expected pattern true for hits 1 to 4 and false for hit 5, when the crystal bursts.
            assertEquals(hit < 5, struck.m_21124_(ModEffects.ISKALLIUM) != null);
        }
        // Two ticks pass before near is checked, so a burst handled on a later tick still counts.
        ticks(2);
        assertTrue(near.m_21223_() < near.m_21233_());

        wear("bully", EquipmentSlot.MAINHAND);
        Zombie baby = zombie(1);
        baby.m_6863_(true);
        // The baby zombie is set to 0.1 so the single attack kills it; the check is then on the
        // neighbour, near.
        baby.m_21153_(0.1F);
        near = zombie(1.5);
        this.player.m_5706_(baby);
        ticks(2);
        assertTrue(near.m_21223_() < near.m_21233_());
    }

    // Well Fed fills the wearer's food; Skydive's banked glide bursts on the mobs around on landing; Crystal Plate's
    // Glass Cannon builds stacks and makes the wearer take more from a mob's blow.
    @Test
    void uniqueArmourShowsItsEffectsInAFight() {
        wear("well_fed", EquipmentSlot.LEGS);
        this.player.m_36324_().m_38705_(4);
        ticks(20);
        // Food is set to 4 with m_38705_, and twenty ticks later it must be exactly 20.
        assertEquals(20, this.player.m_36324_().m_38702_());

        wear("skydive", EquipmentSlot.CHEST);
        Zombie near = zombie(1);
        this.player.setFallFlying(true);
        // The glide is held for 45 ticks to bank it. It is then ended and m_6853_(true) is
        // applied, and three ticks later the neighbour must be hurt by the landing burst.
        ticks(45);
        this.player.setFallFlying(false);
        this.player.m_6853_(true);
        ticks(3);
        assertTrue(near.m_21223_() < near.m_21233_());
        // This zombie is removed so the Crystal Plate check spawns its own attacker.
        near.m_146870_();

        wear("crystalplate", EquipmentSlot.CHEST);
        // Two hundred ticks let Glass Cannon build up before the blow.
        ticks(200);
        near = zombie(1);
        assertNotNull(this.player.m_21124_(ModEffects.GLASS_CANNON));
        this.player.f_19802_ = 0;
        this.player.m_6469_(DamageSource.m_19370_(near), 4.0F);
        // A 4 damage blow from near must take more than 4, which holds only if Glass Cannon raises
        // the damage the wearer takes.
        assertTrue(this.player.m_21233_() - this.player.m_21223_() > 4.0F);
    }

    // Stormcrown speeds another ability's cooldown while the wearer's storm is up; Beckon brings the wearer's totem
    // to him when he walks off.
    @Test
    void uniqueHelmetsShowTheirEffectsWithAbilities() {
        BlockPos feet = this.player.m_142538_();
        // A 13 by 13 layer one block below the feet, from -6 to 6, is filled with Blocks.f_50069_
        // before any ability is cast.
        BlockPos.m_121940_(feet.m_142082_(-6, -1, -6), feet.m_142082_(6, -1, 6))
                .forEach(pos -> this.player.m_183503_().m_7731_(pos, Blocks.f_50069_.m_49966_(), 3));
        // Three skill points are added, one for each of the three AbilityLevelMessage sends with
        // true.
        PlayerVaultStatsData.get(this.player.m_183503_()).addSkillPoints(this.player, 3);
        List<String> abilities = List.of("Hunter", "Storm_Arrow", "Totem");
        abilities.forEach(ability -> ModNetwork.sendToServer(new AbilityLevelMessage(ability, true)));
        try {
            wear("stormcrown", EquipmentSlot.HEAD);
            this.player.m_146926_(80F);
            cast("Storm_Arrow");
            this.player.m_146926_(0F);
            ticks(40);
            // The storm must still be live after forty ticks, so Hunter is cast while it is up.
            assertTrue(VaultStormEntity.ownsLiveStorm(this.player));
            cast("Hunter");
            // Hunter's remaining cooldown must come out under 90 ticks, and the message prints the
            // value read.
            assertTrue(cooldown("Hunter") < 90, "cooldown " + cooldown("Hunter"));

            wear("beckon", EquipmentSlot.HEAD);
            cast("Totem");
            assertNotNull(this.player.m_183503_().m_7702_(feet));
            this.player.m_6021_(this.player.m_20185_() + 5, this.player.m_20186_(), this.player.m_20189_());
            // The totem's block entity must first be at the feet. After the player moves 5 along x
            // and 110 ticks pass, one must stand at the player's new block position.
            ticks(110);
            assertNotNull(this.player.m_183503_().m_7702_(this.player.m_142538_()));
        } finally {
            // the totem would go on pulsing Strength at the next tests that stand here
            BlockPos.m_121940_(feet.m_142082_(-6, 0, -6), feet.m_142082_(6, 0, 6)).forEach(pos -> {
                // Only positions holding a TotemTileEntity, in the 13 by 13 layer at feet height,
                // are removed.
                if (this.player.m_183503_().m_7702_(pos) instanceof TotemTileEntity) this.player.m_183503_().m_7471_(pos, false);
            });
            // STRENGTH is removed as well, since pulses the totem already gave stay on the player
            // after it is gone.
            this.player.m_21195_(ModEffects.STRENGTH);
            this.player.m_6021_(feet.m_123341_() + 0.5, feet.m_123342_(), feet.m_123343_() + 0.5);
            // The false messages undo the three ability levels sent with true at the start, and a
            // tick follows so they are handled before the next test.
            abilities.forEach(ability -> ModNetwork.sendToServer(new AbilityLevelMessage(ability, false)));
            ticks(1);
        }
    }

    // After a restart the unique tier config is read back from its file, and Iskallium's pair still rolls.
    @Test
    void aPairEffectRollsFromTheReadBackTierConfig() {
        // readConfig loads the unique tier config back, and generateModifier for u_iskallium at
        // level 0 must give a Pair as its value.
        VaultGearTierConfig read = new VaultGearTierConfig(VaultGearTierConfig.UNIQUE_ITEM).readConfig();
        assertInstanceOf(Pair.class, read.generateModifier(VaultMod.id("u_iskallium"), 0, new Random()).getValue());
    }
}

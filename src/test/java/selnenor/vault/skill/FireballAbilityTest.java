/*
 * Checks that a learnt Fireball hurts a zombie it is cast at from four blocks away. With the
 * Inferno unique held in the off hand, the blasted zombie must also burn and keep losing health.
 * castAtZombie does all the setup and the cast and asserts the hit, so each test adds only its own
 * conditions. forget waits out the cooldown before unlearning, resets greed and empties the off
 * hand after every test.
 */
package selnenor.vault.skill;

import selnenor.vault.TestHost;
import selnenor.vault.VaultMod;
import selnenor.vault.effect.Burning;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.mana.Mana;
import selnenor.vault.mana.ManaAction;
import selnenor.vault.network.message.AbilityLevelMessage;
import selnenor.vault.network.message.ServerboundAbilityKeyMessage;
import selnenor.vault.network.message.ServerboundAbilitySelectMessage;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.stream.IntStream;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A learnt Fireball blasts the mob it is cast at; with Inferno held the blasted mob burns. */
class FireballAbilityTest {

    private final ServerPlayer player = TestHost.get().getPlayer();

    private static void ticks(int count) {
        for (int i = 0; i < count; i++) TestHost.get().tick();
    }

    /** Learns the Fireball and the greed nodes up to the one giving flat ability power, casts at a zombie 4 blocks ahead. */
    private Zombie castAtZombie() {
        // Greed tier 2 is set before the nodes are learnt, and the nodes before the cast.
        TestHost.run("/the_vault greed set_tier @s 2");
        for (String node : new String[]{"offensive_root", "off_t1_atk_ap", "off_t1_crit", "off_t2_flat_atk_ap"})
            TestHost.run("/the_vault greed tree learn @s " + node);
        Zombie zombie = EntityType.f_20501_.m_20615_(this.player.m_183503_());
        zombie.m_6027_(this.player.m_20185_() + 4, this.player.m_20186_(), this.player.m_20189_());
        zombie.m_21557_(true);
        this.player.m_183503_().m_7967_(zombie);
        this.player.m_146922_(-90F); // looking along +X, level
        this.player.m_146926_(0F);
        PlayerVaultStatsData.get(this.player.m_183503_()).addSkillPoints(this.player, 1);
        ModNetwork.sendToServer(new AbilityLevelMessage("Fireball", true));
        ModNetwork.sendToServer(new ServerboundAbilitySelectMessage("Fireball"));
        Mana.set(this.player, ManaAction.PLAYER_ACTION, Mana.getMax(this.player));
        ModNetwork.sendToServer(new ServerboundAbilityKeyMessage(ServerboundAbilityKeyMessage.Action.KEY_DOWN));
        ModNetwork.sendToServer(new ServerboundAbilityKeyMessage(ServerboundAbilityKeyMessage.Action.KEY_UP));
        // Fifteen ticks let the fireball cover the four blocks and burst before the health check.
        ticks(15);
        assertTrue(zombie.m_21223_() < zombie.m_21233_());
        return zombie;
    }

    @AfterEach
    void forget() {
        ticks(100); // the cast's cooldown, which runs while the ability is learnt
        ModNetwork.sendToServer(new AbilityLevelMessage("Fireball", false));
        TestHost.run("/the_vault greed tree reset @s");
        TestHost.run("/the_vault greed set_tier @s 0");
        // Emptying the off hand undoes the wand placed by infernoSetsTheBlastedMobBurning and
        // changes nothing for the plain test.
        this.player.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
    }

    @Test
    void fireballBlastsTheMobItIsCastAt() {
        Zombie zombie = castAtZombie();
        // Without Inferno the blast alone must not leave the zombie burning.
        assertFalse(Burning.isBurning(zombie));
        zombie.m_146870_();
    }

    @Test
    void infernoSetsTheBlastedMobBurning() {
        TestHost.run("/the_vault give unique inferno_reach 0");
        var inventory = this.player.m_150109_();
        // Searches the 36 inventory slots for the stack whose unique key is inferno_reach;
        // orElseThrow fails the test if the give command put none there.
        int i = IntStream.range(0, 36).filter(n -> VaultGearData.read(inventory.m_8020_(n)).getFirstValue(ModGearAttributes.UNIQUE_ITEM_KEY)
                .filter(VaultMod.id("inferno_reach")::equals).isPresent()).findFirst().orElseThrow();
        ItemStack wand = inventory.m_8020_(i);
        // The inventory slot is emptied so the wand exists only in the hand.
        inventory.m_6836_(i, ItemStack.f_41583_);
        this.player.m_21008_(InteractionHand.MAIN_HAND, wand);
        this.player.f_8941_.m_6261_(this.player, this.player.m_183503_(), wand, InteractionHand.MAIN_HAND); // identifies it
        // It is identified in the main hand first, then moved to the off hand.
        this.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        this.player.m_21008_(InteractionHand.OFF_HAND, wand); // a wand is held in the off hand
        ticks(2);
        Zombie zombie = castAtZombie();
        assertTrue(Burning.isBurning(zombie));
        float blasted = zombie.m_21223_();
        ticks(25);
        // Twenty-five ticks later the burn must have taken more health than the blast left.
        assertTrue(zombie.m_21223_() < blasted);
        zombie.m_146870_();
    }
}

/*
 * Tests that freshly identified vault gear rolls base stats that show up in play. A sword must
 * show Attack Damage in its tooltip and hit harder, a chestplate must give armour and cut damage
 * taken, a wand in the off hand must give ability power, and level-50 swords must roll a high
 * enough attack damage. identified builds a gear stack at an item level, puts it in the main hand,
 * runs m_41682_ on it and returns what the main hand then holds. hitDealt and taken each restore
 * full health before a single hit and report the health lost, and takeOff runs after every test
 * over each EquipmentSlot value and heals the player.
 */
package selnenor.vault.gear;

import selnenor.vault.TestHost;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;
import selnenor.vault.util.calc.AbilityPowerHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Level-0 gear identified in hand rolls flat attack damage (sword), armour (chestplate) and ability power (wand) that reach a fight. */
class GearBaseStatsTest {

    private final ServerPlayer player = TestHost.get().getPlayer();
    /**
     * One zombie per test instance serves both as the target of hitDealt and as the damage source
     * in taken.
     */
    private final Zombie zombie = EntityType.f_20501_.m_20615_(this.player.m_183503_());

    /**
     * Level 0 is the item level used by the three stat tests.
     */
    private ItemStack identified(Item item) {
        return identified(item, 0);
    }

    private ItemStack identified(Item item, int level) {
        ItemStack gear = new ItemStack(item);
        VaultGearData data = VaultGearData.read(gear);
        data.setItemLevel(level);
        data.write(gear);
        this.player.m_21008_(InteractionHand.MAIN_HAND, gear);
        gear.m_41682_(this.player.f_19853_, this.player, InteractionHand.MAIN_HAND);
        // The main-hand stack after m_41682_ is returned rather than gear, so callers get whatever
        // stack the identification left in the hand.
        return this.player.m_21120_(InteractionHand.MAIN_HAND);
    }

    private static void ticks(int count) {
        for (int i = 0; i < count; i++) TestHost.get().tick();
    }

    private float hitDealt() {
        // Ten ticks pass before each hit, and the zombie is healed first so the result is the loss
        // from this one blow alone.
        ticks(10);
        this.zombie.m_21153_(this.zombie.m_21233_());
        this.zombie.f_19802_ = 0;
        this.player.m_5706_(this.zombie);
        return this.zombie.m_21233_() - this.zombie.m_21223_();
    }

    private float taken() {
        this.player.m_21153_(this.player.m_21233_());
        this.player.f_19802_ = 0;
        // A fixed 6.0 damage from the zombie, so two calls differ only in what the player is
        // wearing.
        this.player.m_6469_(DamageSource.m_19370_(this.zombie), 6.0F);
        return this.player.m_21233_() - this.player.m_21223_();
    }

    @AfterEach
    void takeOff() {
        for (EquipmentSlot slot : EquipmentSlot.values()) this.player.m_8061_(slot, ItemStack.f_41583_);
        // One tick after the slots are cleared, then full health, so the next test starts from the
        // same player state.
        ticks(1);
        this.player.m_21153_(this.player.m_21233_());
    }

    @Test
    void anIdentifiedSwordShowsAttackDamageAndHitsHarderThanAFist() {
        // The zombie is placed one block along x from the player before both hits, so fist and
        // sword blows are measured at the same spot.
        this.zombie.m_6027_(this.player.m_20185_() + 1, this.player.m_20186_(), this.player.m_20189_());
        // The fist baseline is taken before identified puts the sword in the main hand.
        float fist = hitDealt();
        ItemStack sword = identified(ModItems.SWORD);
        assertTrue(sword.m_41651_(this.player, TooltipFlag.Default.NORMAL).stream().map(Component::getString)
                .anyMatch(line -> line.contains("Attack Damage")));
        // The sword must add more than 3 to the loss; e.g. a fist loss of 1 needs more than 4 with
        // the sword.
        assertTrue(hitDealt() > fist + 3.0F, () -> "fist " + fist);
    }

    @Test
    void aWornIdentifiedChestplateGivesArmourAndCutsDamageTaken() {
        // Damage taken bare is measured before the chestplate goes on.
        float bare = taken();
        this.player.m_8061_(EquipmentSlot.CHEST, identified(ModItems.CHESTPLATE));
        this.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        ticks(2);
        assertTrue(this.player.m_21230_() > 0);
        assertTrue(taken() < bare);
    }

    @Test
    void anIdentifiedWandInTheOffHandGivesAbilityPower() {
        // The player must start this test with no ability power, so the later value comes from the
        // wand alone.
        assertEquals(0.0F, AbilityPowerHelper.getAbilityPower(this.player));
        this.player.m_21008_(InteractionHand.OFF_HAND, identified(ModItems.WAND));
        this.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        ticks(2);
        // Two ticks after equipping, the off-hand wand must give at least 4 ability power.
        assertTrue(AbilityPowerHelper.getAbilityPower(this.player) >= 4.0F);
    }

    @Test
    void levelFiftySwordsRollOnlyTheLevelFiftyTier() {
        // Twelve separate level-50 rolls; each must sum, via floatSum over all ATTACK_DAMAGE
        // modifiers, to at least 6, which the test treats as the floor of the level-50 tier.
        for (int i = 0; i < 12; i++) {
            float damage = VaultGearData.read(identified(ModItems.SWORD, 50)).get(ModGearAttributes.ATTACK_DAMAGE, VaultGearAttributeTypeMerger.floatSum());
            assertTrue(damage >= 6.0F, () -> "rolled " + damage);
        }
    }
}

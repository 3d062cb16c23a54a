/*
 * Checks that a thrown Javelin damages a zombie, and that Firebrand's burning reaches the target
 * only when Spearhead is also worn with its chance set to 1. hold gives a unique by command, finds
 * it in the inventory, identifies it in the main hand and moves it to the wanted slot. throwAt
 * spawns a zombie four blocks ahead, waits out the cooldown and throws. Javelin stays learnt
 * through both throws; the finally block unlearns it and empties every equipment slot.
 */
package selnenor.vault.skill;

import selnenor.vault.TestHost;
import selnenor.vault.VaultMod;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModEffects;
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
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A learnt Javelin strikes the mob ahead; Spearhead makes the hit carry the thrower's Firebrand. */
class JavelinThrowTest {

    private final ServerPlayer player = TestHost.get().getPlayer();

    /** The unique given by command, identified in hand, then held in the slot. */
    private ItemStack hold(String unique, EquipmentSlot slot) {
        TestHost.run("/the_vault give unique " + unique + " 0");
        var inventory = this.player.m_150109_();
        // Searches the 36 inventory slots for the unique with this id; orElseThrow fails the test
        // if the give command placed none.
        int i = IntStream.range(0, 36).filter(n -> VaultGearData.read(inventory.m_8020_(n))
                .getFirstValue(ModGearAttributes.UNIQUE_ITEM_KEY).filter(VaultMod.id(unique)::equals).isPresent()).findFirst().orElseThrow();
        ItemStack gear = inventory.m_8020_(i);
        inventory.m_6836_(i, ItemStack.f_41583_);
        // The current main-hand stack is saved and put back after identifying, so only the
        // requested slot changes.
        ItemStack held = this.player.m_21205_();
        this.player.m_21008_(InteractionHand.MAIN_HAND, gear);
        this.player.f_8941_.m_6261_(this.player, this.player.m_183503_(), gear, InteractionHand.MAIN_HAND);
        // The stack is read again from the hand after identifying, and that stack is the one
        // equipped and returned.
        gear = this.player.m_21205_();
        this.player.m_21008_(InteractionHand.MAIN_HAND, held);
        this.player.m_8061_(slot, gear);
        return gear;
    }

    /** A still zombie four blocks ahead of the player, who throws the Javelin at it; the health it loses. */
    private float throwAt(Zombie zombie) {
        this.player.m_146922_(-90F);
        this.player.m_146926_(0F);
        zombie.m_6027_(this.player.m_20185_() + 4, this.player.m_20186_(), this.player.m_20189_());
        zombie.m_21557_(true);
        this.player.m_183503_().m_7967_(zombie);
        // The wait comes before the throw, so the first throw also waits the full 100 ticks.
        ticks(100); // the last throw's cooldown
        ModNetwork.sendToServer(new ServerboundAbilitySelectMessage("Javelin"));
        Mana.set(this.player, ManaAction.PLAYER_ACTION, Mana.getMax(this.player));
        ModNetwork.sendToServer(new ServerboundAbilityKeyMessage(ServerboundAbilityKeyMessage.Action.KEY_DOWN));
        ModNetwork.sendToServer(new ServerboundAbilityKeyMessage(ServerboundAbilityKeyMessage.Action.KEY_UP));
        ticks(10);
        // The zombie is removed before its health is read; the lost health is still read from the
        // same object.
        zombie.m_146870_();
        // Health lost is maximum minus current, so 0 means the Javelin missed.
        return zombie.m_21233_() - zombie.m_21223_();
    }

    private static void ticks(int count) {
        for (int i = 0; i < count; i++) TestHost.get().tick();
    }

    @Test
    @SuppressWarnings("unchecked")
    void aThrownJavelinCarriesTheThrowersOnHitsOnlyWithSpearhead() {
        PlayerVaultStatsData.get(this.player.m_183503_()).addSkillPoints(this.player, 1);
        ModNetwork.sendToServer(new AbilityLevelMessage("Javelin", true));
        try {
            hold("firebrand", EquipmentSlot.MAINHAND);
            Zombie plain = EntityType.f_20501_.m_20615_(this.player.m_183503_());
            assertTrue(throwAt(plain) > 0.0F);
            // Firebrand in the main hand alone must not make the hit burn.
            assertNull(plain.m_21124_(ModEffects.BURNING));

            ItemStack focus = hold("spearhead", EquipmentSlot.OFFHAND);
            VaultGearData data = VaultGearData.read(focus);
            // Only Spearhead modifiers are changed; every other affix keeps its rolled value.
            data.getAllModifierAffixes().stream().filter(m -> m.getAttribute() == ModGearAttributes.SPEARHEAD)
                    .forEach(m -> ((VaultGearModifier<Float>) m).setValue(1.0F)); // the carry chance made certain
            // Written back into the equipped focus stack so the throw reads the certain carry
            // chance.
            data.write(focus);
            Zombie carried = EntityType.f_20501_.m_20615_(this.player.m_183503_());
            assertTrue(throwAt(carried) > 0.0F);
            assertNotNull(carried.m_21124_(ModEffects.BURNING));
        } finally {
            ModNetwork.sendToServer(new AbilityLevelMessage("Javelin", false));
            // Every equipment slot is emptied, then one tick lets the change settle before the
            // next test.
            for (EquipmentSlot slot : EquipmentSlot.values()) this.player.m_8061_(slot, ItemStack.f_41583_);
            ticks(1);
        }
    }
}

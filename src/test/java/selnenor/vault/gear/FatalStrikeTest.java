/*
 * Checks that a unique jester hat's fatal strike chance makes each melee blow deal either the
 * plain damage or more than double it, and that both outcomes turn up. The hat is given by command
 * and found among the 36 main inventory slots by its unique key. It is then run through m_6261_
 * from the main hand, and a zombie is spawned next to the player. wear rewrites the rolled chance
 * and re-equips the hat, and strike reheals the zombie and measures a single blow. A baseline
 * taken at chance 0 is compared against up to 40 blows at chance 1.
 */
package selnenor.vault.gear;

import selnenor.vault.TestHost;
import selnenor.vault.VaultMod;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModGearAttributes;

import java.util.stream.IntStream;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The jester hat's Fatal Strikes land a melee hit again, and Jester's Coin flips them. */
class FatalStrikeTest {

    private final ServerPlayer player = TestHost.get().getPlayer();

    /** Puts the hat on with its rolled fatal strike chance set to the given value. */
    private void wear(ItemStack hat, float chance) {
        VaultGearData data = VaultGearData.read(hat);
        // Every FATAL_STRIKE_CHANCE modifier of any affix type gets the value, so a hat with
        // several such rolls has each set to this chance; the edit only reaches the stack through
        // write.
        data.getModifiers(ModGearAttributes.FATAL_STRIKE_CHANCE, VaultGearData.Type.ALL).forEach(m -> m.setValue(chance));
        data.write(hat);
        this.player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        this.player.m_8061_(EquipmentSlot.HEAD, hat);
        for (int i = 0; i < 2; i++) TestHost.get().tick();
    }

    /** A charged blow on the healed zombie; the health it loses. */
    private float strike(Zombie zombie) {
        // Twenty ticks pass before every blow so each one is charged, as the method's comment
        // says; shorter waits could weaken blows and spoil the plain versus doubled comparison.
        for (int i = 0; i < 20; i++) TestHost.get().tick();
        zombie.f_19802_ = 0;
        zombie.m_21153_(zombie.m_21233_());
        zombie.m_6027_(this.player.m_20185_() + 1, this.player.m_20186_(), this.player.m_20189_());
        this.player.m_5706_(zombie);
        // The loss is counted from full health because the zombie was just healed; e.g. a max of
        // 20 and 14 left after the blow gives 6.
        return zombie.m_21233_() - zombie.m_21223_();
    }

    @Test
    void jesterHatsFatalStrikesFlipTheCoin() {
        this.player.m_21219_(); // an effect an earlier test left could run out between two blows
        TestHost.run("/the_vault give unique jester 0");
        var inventory = this.player.m_150109_();
        // Scans the 36 main inventory slots for the stack whose UNIQUE_ITEM_KEY equals the jester
        // id; orElseThrow fails the test if the give command left no such stack there.
        int slot = IntStream.range(0, 36).filter(n -> VaultGearData.read(inventory.m_8020_(n))
                .getFirstValue(ModGearAttributes.UNIQUE_ITEM_KEY).filter(VaultMod.id("jester")::equals).isPresent()).findFirst().orElseThrow();
        ItemStack hat = inventory.m_8020_(slot);
        inventory.m_6836_(slot, ItemStack.f_41583_);
        this.player.m_21008_(InteractionHand.MAIN_HAND, hat);
        this.player.f_8941_.m_6261_(this.player, this.player.m_183503_(), hat, InteractionHand.MAIN_HAND);
        this.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        Zombie zombie = EntityType.f_20501_.m_20615_(this.player.m_183503_());
        zombie.m_21557_(true);
        this.player.m_183503_().m_7967_(zombie);
        try {
            // Guards that the hat rolled a fatal strike chance at all, since wear only overwrites
            // existing modifiers and never adds one.
            assertTrue(VaultGearData.read(hat).getFirstValue(ModGearAttributes.FATAL_STRIKE_CHANCE).orElse(0.0F) > 0.0F);
            wear(hat, 0.0F);
            // The baseline is taken with the chance forced to 0, so no blow in it can be a fatal
            // strike.
            float plain = strike(zombie);
            wear(hat, 1.0F);
            boolean heads = false, tails = false;
            // Up to 40 blows at chance 1, stopping early once both a doubled and a plain blow have
            // been seen.
            for (int blow = 0; blow < 40 && !(heads && tails); blow++) {
                float lost = strike(zombie);
                // A blow counts as heads only when the loss exceeds twice the plain loss; e.g. a
                // plain loss of 6 needs more than 12.
                heads |= lost > plain * 2;
                tails |= lost == plain;
                // Any other loss, such as exactly double or something between plain and double,
                // fails with both numbers in the message.
                assertTrue(lost == plain || lost > plain * 2, lost + " vs " + plain);
            }
            assertTrue(heads && tails);
        } finally {
            this.player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
            zombie.m_146870_();
        }
    }
}

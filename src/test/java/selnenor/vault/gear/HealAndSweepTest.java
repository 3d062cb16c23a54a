/*
 * Tests two combat paths on the TestHost player. wield builds a sword at the player's vault level
 * and runs m_41682_ on it in hand. It then sets the given lines as the only prefixes, empties the
 * suffixes and refreshes the attribute snapshot. The first test compares a drink's heal with and
 * without healing effectiveness. The second checks that a swept zombie loses half of what the
 * struck one lost. unequip runs after each test to put the hand, the bottle slot and the player
 * back for the next test.
 */
package selnenor.vault.gear;

import selnenor.vault.TestHost;
import selnenor.vault.client.gui.screen.player.StatisticsElementContainerScreenData;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.item.bottle.BottleItem;
import selnenor.vault.network.message.potion.ServerboundPotionDrinkMessage;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Healing effectiveness on gear raises a player's heals; a sweep's hits are not raised by the melee boosts again. */
class HealAndSweepTest {

    private final ServerPlayer player = TestHost.get().getPlayer();

    /** Holds an identified sword carrying only the given lines. */
    private void wield(VaultGearModifier<?>... lines) {
        ItemStack sword = new ItemStack(ModItems.SWORD);
        VaultGearData data = VaultGearData.read(sword);
        // The item level is copied from the player's vault level in PlayerVaultStatsData rather
        // than fixed.
        data.setItemLevel(PlayerVaultStatsData.get(this.player.m_183503_()).getVaultStats(this.player).getVaultLevel());
        data.write(sword);
        this.player.m_21008_(InteractionHand.MAIN_HAND, sword);
        sword.m_41682_(this.player.m_183503_(), this.player, InteractionHand.MAIN_HAND); // identifies it
        // The stack is read back from MAIN_HAND after m_41682_, and its data is read again. The
        // lines set below therefore go on the stack that call left in hand, replacing whatever was
        // rolled.
        sword = this.player.m_21120_(InteractionHand.MAIN_HAND);
        data = VaultGearData.read(sword);
        data.setModifiers(VaultGearModifier.AffixType.PREFIX, List.of(lines));
        // Suffixes are emptied too, so the given lines are the only ones on the sword and no
        // rolled line changes the measured numbers.
        data.setModifiers(VaultGearModifier.AffixType.SUFFIX, List.of());
        data.write(sword);
        // The snapshot is refreshed after write, so the snapshot sum read by the first test
        // includes the new lines.
        AttributeSnapshotHelper.getInstance().refreshSnapshot(this.player);
    }

    /**
     * Runs after each test, so the sword, the bottle in BottleItem.SLOT and the potion state from
     * one test do not change the next test's numbers.
     */
    @AfterEach
    void unequip() {
        this.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        IntegrationCurios.setCurioItemStack(this.player, ItemStack.f_41583_, BottleItem.SLOT, 0);
        this.player.m_36335_().m_41527_(ModItems.VAULT_POTION);
        AttributeSnapshotHelper.getInstance().refreshSnapshot(this.player);
        this.player.m_21153_(this.player.m_21233_());
    }

    /** Presses the drink key at 8 health; the health the drink gave back. */
    private float drink() {
        this.player.m_36335_().m_41527_(ModItems.VAULT_POTION);
        // Health is set to 8 before the message is handled and read right after handle returns.
        // The result is the heal from this one drink and must land inside the handler.
        this.player.m_21153_(8.0F);
        // The message is handled directly with a context built around the player, with null for
        // the connection, instead of going over the network.
        NetworkEvent.Context context = new NetworkEvent.Context(null, NetworkDirection.PLAY_TO_SERVER, this.player);
        ServerboundPotionDrinkMessage.handle(new ServerboundPotionDrinkMessage(), () -> context);
        return this.player.m_21223_() - 8.0F;
    }

    @Test
    void healingEffectivenessRaisesADrinksHeal() {
        // The bottle goes in first, so both drinks use the same bottle. plain is the heal with no
        // healing effectiveness.
        IntegrationCurios.setCurioItemStack(this.player, BottleItem.create(), BottleItem.SLOT, 0);
        float plain = drink();
        wield(new VaultGearModifier<>(ModGearAttributes.HEALING_EFFECTIVENESS, 0.5F));
        double shown = StatisticsElementContainerScreenData.snapshotSum(AttributeSnapshotHelper.getInstance().getSnapshot(this.player), ModGearAttributes.HEALING_EFFECTIVENESS);
        // plain must be positive, or the 1.5 comparison below would pass at zero. shown checks
        // that the stats screen sum picks up the 0.5 line.
        assertTrue(plain > 0.0F && shown == 0.5, plain + " " + shown);
        // A 0.5 effectiveness means half again. For example, a plain heal of 4 must become 6,
        // within 0.001.
        assertEquals(plain * 1.5F, drink(), 0.001F);
    }

    @Test
    void aSweptNeighbourTakesOnlyTheSweepsShareOfTheBoostedHit() {
        // Damage increase of 1.0 is what the boosted hit check relies on: a 4 damage blow must
        // take more than 7 from hit.
        wield(new VaultGearModifier<>(ModGearAttributes.DAMAGE_INCREASE, 1.0F), new VaultGearModifier<>(ModGearAttributes.SWEEPING_HIT_CHANCE, 1.0F));
        Zombie hit = EntityType.f_20501_.m_20615_(this.player.m_183503_());
        Zombie swept = EntityType.f_20501_.m_20615_(this.player.m_183503_());
        hit.m_6034_(this.player.m_20185_() + 1, this.player.m_20186_(), this.player.m_20189_());
        // swept stands one block from hit along z and is never struck directly, so any damage it
        // takes comes from the sweep.
        swept.m_6034_(this.player.m_20185_() + 1, this.player.m_20186_(), this.player.m_20189_() + 1);
        this.player.m_183503_().m_7967_(hit);
        this.player.m_183503_().m_7967_(swept);
        try {
            hit.m_6469_(DamageSource.m_19344_(this.player), 4.0F);
            // struck is the health hit lost from the one 4 damage blow.
            float struck = hit.m_21233_() - hit.m_21223_();
            assertTrue(struck > 7.0F, "boosted hit " + struck);
            // swept must lose half of struck, within 0.01. For example, if hit loses 8 then swept
            // must lose 4; a sweep that applied the melee boost again would take more.
            assertEquals(struck / 2, swept.m_21233_() - swept.m_21223_(), 0.01F);
        } finally {
            // The removals sit in finally, so neither zombie stays in the world for later tests
            // even when an assertion fails.
            hit.m_146870_();
            swept.m_146870_();
        }
    }
}

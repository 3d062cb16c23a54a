/*
 * Spawns a zombie beside the player, wields a sword whose only line is LUCKY_HIT_CHANCE, and
 * strikes the zombie again and again. With chance 0, each of twenty blows must equal the first;
 * with chance 1, each of twenty must be 1.5 times it. wield builds the sword and ends by calling
 * chance, which rewrites the held sword's lines and refreshes the attribute snapshot. strike
 * restores the zombie's health before every blow, so each loss is measured from full. The finally
 * block resets MAIN_HAND, refreshes the snapshot and removes the zombie, so later tests start
 * without them.
 */
package selnenor.vault.gear;

import selnenor.vault.TestHost;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A melee hit rolls the player's lucky hit chance; a lucky hit deals 1.5 times its damage. */
class LuckyHitTest {

    private final ServerPlayer player = TestHost.get().getPlayer();

    /** Holds an identified sword whose only line is a lucky hit chance. */
    private void wield() {
        ItemStack sword = new ItemStack(ModItems.SWORD);
        VaultGearData data = VaultGearData.read(sword);
        data.setItemLevel(PlayerVaultStatsData.get(this.player.m_183503_()).getVaultStats(this.player).getVaultLevel());
        data.write(sword);
        this.player.m_21008_(InteractionHand.MAIN_HAND, sword);
        sword.m_41682_(this.player.m_183503_(), this.player, InteractionHand.MAIN_HAND); // identifies it
        // chance(0.0F) replaces the lines rolled by m_41682_, so the baseline blow carries no
        // other modifier.
        chance(0.0F);
    }

    /** Sets the held sword's lucky hit chance. */
    private void chance(float chance) {
        ItemStack sword = this.player.m_21120_(InteractionHand.MAIN_HAND);
        VaultGearData data = VaultGearData.read(sword);
        data.setModifiers(VaultGearModifier.AffixType.PREFIX, List.of(new VaultGearModifier<>(ModGearAttributes.LUCKY_HIT_CHANCE, chance)));
        data.setModifiers(VaultGearModifier.AffixType.SUFFIX, List.of());
        data.write(sword);
        AttributeSnapshotHelper.getInstance().refreshSnapshot(this.player);
    }

    /** A 4-damage blow on the healed zombie; the health it loses. */
    private float strike(Zombie zombie) {
        zombie.f_19802_ = 0;
        // Health goes back to full first, so each return value is one blow's loss from full and
        // losses never add up across calls.
        zombie.m_21153_(zombie.m_21233_());
        zombie.m_6469_(DamageSource.m_19344_(this.player), 4.0F);
        return zombie.m_21233_() - zombie.m_21223_();
    }

    @Test
    void aPlayersLuckyHitChanceMakesHisMeleeHitsLucky() {
        Zombie zombie = EntityType.f_20501_.m_20615_(this.player.m_183503_());
        zombie.m_6034_(this.player.m_20185_() + 1, this.player.m_20186_(), this.player.m_20189_());
        this.player.m_183503_().m_7967_(zombie);
        try {
            wield();
            // plain is measured after wield, so the sword's own damage is part of the reference.
            float plain = strike(zombie);
            // Twenty blows at chance 0 must each match plain, within 0.001, so no lucky multiplier
            // ever appears.
            for (int i = 0; i < 20; i++) assertEquals(plain, strike(zombie), 0.001F, "without the chance no hit is lucky");
            chance(1.0F);
            // With chance 1.0 each of twenty blows must be plain times 1.5, within 0.01. For
            // example, a plain loss of 6 must become 9.
            for (int i = 0; i < 20; i++) assertEquals(plain * 1.5F, strike(zombie), 0.01F, "every hit is lucky");
        } finally {
            // Runs even when an assertion fails, so the lucky sword and the zombie never carry
            // into other tests.
            this.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            AttributeSnapshotHelper.getInstance().refreshSnapshot(this.player);
            zombie.m_146870_();
        }
    }
}

/*
 * Arms the host player with a vault sword that carries a THIRD_ATTACK modifier of 0.5. It then
 * posts LivingHurtEvents for the player's hits on a zombie straight to the Forge bus and reads the
 * multiplier ClientDamageData holds. After three hits the value must be 1.5, and after a fourth it
 * must be 1.0 again. The finally block empties the main hand and refreshes the attribute snapshot,
 * so later tests see no leftover bonus.
 */
package selnenor.vault.gear;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.client.data.ClientDamageData;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.world.data.PlayerVaultStatsData;

/** The third-hit damage bonus is shown on the client (status effects' damage entry) while it is up. */
class DamageMultiplierSyncTest {

    @Test
    void thirdHitBonusReachesTheClient() {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel level = player.m_183503_();
        // A change to gear without the bonus starts the hit count afresh, as in play.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42416_));
        // Two host ticks pass with that item held before the sword goes in.
        TestHost.get().tick();
        TestHost.get().tick();
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        // The zombie stands one block along x from the player.
        zombie.m_6034_(player.m_20185_() + 1, player.m_20186_(), player.m_20189_());
        level.m_7967_(zombie);
        try {
            ItemStack sword = new ItemStack(ModItems.SWORD);
            VaultGearData data = VaultGearData.read(sword);
            // The sword's item level is copied from the player's vault level.
            data.setItemLevel(PlayerVaultStatsData.get(level).getVaultStats(player).getVaultLevel());
            data.write(sword);
            player.m_21008_(InteractionHand.MAIN_HAND, sword);
            // m_41682_ runs on the sword before the modifier exists. The stack is then read back
            // from the hand, and the modifier is written to that held stack, not to the local
            // sword.
            sword.m_41682_(level, player, InteractionHand.MAIN_HAND);
            ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
            data = VaultGearData.read(held);
            data.addModifier(VaultGearModifier.AffixType.PREFIX, new VaultGearModifier<>(ModGearAttributes.THIRD_ATTACK, 0.5F), true);
            data.write(held);
            // The snapshot is refreshed after the write, so the new modifier counts for the hits
            // that follow.
            AttributeSnapshotHelper.getInstance().refreshSnapshot(player);
            // The client value is set to 1.0 first, so only the hits below can move it.
            ClientDamageData.updateDamageMultiplier(1.0F);

            // After hit 3 of 3, the value is 1.0 plus the 0.5 modifier, which gives 1.5.
            for (int hit = 1; hit <= 3; hit++) {
                MinecraftForge.EVENT_BUS.post(new LivingHurtEvent(zombie, DamageSource.m_19344_(player), 1.0F));
            }
            assertEquals(1.5F, ClientDamageData.getCurrentDamageMultiplier(), 0.001F);

            // A fourth hit must start the count over, so the multiplier drops back to 1.0.
            MinecraftForge.EVENT_BUS.post(new LivingHurtEvent(zombie, DamageSource.m_19344_(player), 1.0F));
            assertEquals(1.0F, ClientDamageData.getCurrentDamageMultiplier(), 0.001F);
        } finally {
            zombie.m_146870_();
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            AttributeSnapshotHelper.getInstance().refreshSnapshot(player);
        }
    }
}

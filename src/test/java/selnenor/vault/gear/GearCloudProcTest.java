/*
 * Checks that a melee hit by a player whose sword carries a healing on-hit cloud chance of 1
 * leaves an EffectCloudEntity owned by that player near the target. The sword is made at the
 * player's vault level and identified in hand. A prefix for the HEALING cloud's ON_HIT chance
 * attribute is then added and written back. The attribute snapshot is refreshed after that edit
 * and again in finally, so the player's stats match the held gear both at the hit and after
 * cleanup.
 */
package selnenor.vault.gear;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.entity.entity.EffectCloudEntity;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.cloud.GearCloudKind;
import selnenor.vault.gear.cloud.GearCloudTrigger;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModItems;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;

/** Job 22: a melee hit by a player whose gear has an on-hit cloud chance of 1 spawns that gear cloud. */
class GearCloudProcTest {

    @Test
    void meleeHitWithCloudChanceGearSpawnsCloud() {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel level = TestHost.get().getServer().m_129783_();
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        zombie.m_6034_(player.m_20185_() + 1, player.m_20186_(), player.m_20189_());
        level.m_7967_(zombie);
        try {
            ItemStack sword = new ItemStack(ModItems.SWORD);
            VaultGearData data = VaultGearData.read(sword);
            // The item level is taken from the player's own vault level, so the sword is never
            // above the player.
            data.setItemLevel(PlayerVaultStatsData.get(level).getVaultStats(player).getVaultLevel());
            data.write(sword);
            player.m_21008_(InteractionHand.MAIN_HAND, sword);
            sword.m_41682_(level, player, InteractionHand.MAIN_HAND); // identifies it
            // The stack is read back from the main hand, because the modifier must go on the stack
            // the identification left there.
            sword = player.m_21120_(InteractionHand.MAIN_HAND);
            data = VaultGearData.read(sword);
            data.addModifier(VaultGearModifier.AffixType.PREFIX,
                    new VaultGearModifier<>(GearCloudKind.HEALING.chanceAttribute(GearCloudTrigger.ON_HIT), 1.0F), true);
            data.write(sword);
            // The snapshot is rebuilt after the stack edit so the hit sees the new chance.
            AttributeSnapshotHelper.getInstance().refreshSnapshot(player);

            // The damage source is built from the player, so the hit counts as the player's melee
            // hit.
            zombie.m_6469_(DamageSource.m_19344_(player), 2.0F);

            // Only clouds whose owner is this player count, so other clouds near the zombie cannot
            // satisfy the check.
            List<EffectCloudEntity> clouds = level.m_6443_(EffectCloudEntity.class, zombie.m_142469_().m_82400_(8.0),
                    cloud -> cloud.getOwner() == player);
            assertFalse(clouds.isEmpty());
            clouds.forEach(EffectCloudEntity::m_146870_);
        } finally {
            zombie.m_146870_();
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            AttributeSnapshotHelper.getInstance().refreshSnapshot(player);
        }
    }
}

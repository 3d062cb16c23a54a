/*
 * Registers static Forge event handlers at highest priority. The first cancels any attack whose
 * direct source entity carries the tag that markVisualOnly adds. The second rescales damage that a
 * player deals to an entity implementing RangedFalloffBoss, using that boss's falloff share at the
 * current horizontal distance. isBossMoveDamage is a plain type check for other code to call.
 */
package selnenor.vault.entity.boss.fight;

import selnenor.vault.util.damage.BossMoveHitDamageSource;
import selnenor.vault.util.damage.VesselMechanicDamageSource;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Boss fight damage rules in one place: hits whose direct source is tagged with {@link #VISUAL_ONLY_TAG}
 * are cancelled, damage dealt by players to a {@link RangedFalloffBoss} is scaled by their horizontal
 * distance, and {@link #isBossMoveDamage} identifies boss move damage sources.
 */
@Mod.EventBusSubscriber
public final class BossDamageRules {

    public static final String VISUAL_ONLY_TAG = "the_vault_boss_visual_only";

    private BossDamageRules() {
    }

    /**
     * The entity must carry the tag before its attack events fire, or those hits land normally.
     */
    public static void markVisualOnly(Entity entity) {
        entity.m_20049_(VISUAL_ONLY_TAG);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void cancelVisualOnlyHits(LivingAttackEvent event) {
        Entity direct = event.getSource().m_7640_();

        // Sources with no direct entity are never cancelled here.
        if (direct != null && direct.m_19880_().contains(VISUAL_ONLY_TAG))
            event.setCanceled(true);
    }

    /**
     * Damage a player deals to a ranged-falloff boss is scaled by the boss's falloff curve, using the
     * horizontal distance between player and boss at hit time.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void applyRangedFalloff(LivingDamageEvent event) {
        if (!(event.getEntityLiving() instanceof RangedFalloffBoss falloff))
            return;

        BossRangedFalloff curve = falloff.getRangedFalloff();
        Entity attacker = event.getSource().m_7639_();

        // A null curve, or an m_7639_ entity that is not a player, leaves the amount unchanged.
        if (curve == null || !(attacker instanceof Player))
            return;

        double dx = attacker.m_20185_() - event.getEntityLiving().m_20185_();
        double dz = attacker.m_20189_() - event.getEntityLiving().m_20189_();
        // Height is ignored. For example, dx=3 and dz=4 give a distance of 5, and a share of 0.5
        // at that distance turns 10 damage into 5.
        event.setAmount((float) (event.getAmount() * curve.damageShare(Math.sqrt(dx * dx + dz * dz))));
    }

    public static boolean isBossMoveDamage(DamageSource source) {
        // True for either of the two source subclasses, and false for every other source.
        return source instanceof BossMoveHitDamageSource || source instanceof VesselMechanicDamageSource;
    }
}

/*
 * Deals an area hit around a server player: every living entity other than a server player inside
 * NOVA_RADIUS takes damage scaled from the player's attribute value and gets a timed mob effect.
 * Afterwards a message with the player's id and the radius goes to the player and to those
 * tracking them, for the visual. The damage loop runs through
 * ActiveFlags.IS_AOE_ATTACKING.runIfNotSet, so the hits land only when that call lets them.
 */
package selnenor.vault.util;

import selnenor.vault.event.ActiveFlags;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.BroodmotherWebNovaMessage;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.phys.AABB;

public class BroodmotherWebHelper {
    private static final float NOVA_RADIUS = 5f;
    private static final int SLOWNESS_DURATION = 60; // 3s
    private static final int SLOWNESS_AMPLIFIER = 1;

    /**
     * percentAttackDamage multiplies the attribute value: an attack of 10 at 0.5 gives 5 damage to
     * each target.
     */
    public static void triggerWebNova(ServerPlayer player, float percentAttackDamage) {
        float attackDamage = (float) player.m_21133_(Attributes.f_22281_);
        float novaDamage = attackDamage * percentAttackDamage;

        AABB area = AABBHelper.create(player.m_20182_(), NOVA_RADIUS);
        // The predicate drops every ServerPlayer, so other players inside the box are never hit.
        List<LivingEntity> targets = player.f_19853_.m_45971_(LivingEntity.class,
                TargetingConditions.m_148352_().m_26883_(NOVA_RADIUS).m_26888_(e -> !(e instanceof ServerPlayer)),
                player, area);

        DamageSource source = DamageSource.m_19344_(player);

        ActiveFlags.IS_AOE_ATTACKING.runIfNotSet(() -> {
            for (LivingEntity target : targets) {
                target.m_6469_(source, novaDamage);
                // Amplifier 1 is the effect's second level, since amplifiers count from zero.
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, SLOWNESS_DURATION, SLOWNESS_AMPLIFIER, false, true));
            }
        });

        // Visual effect
        ModNetwork.sendTrackingAndSelf(
                new BroodmotherWebNovaMessage(player.m_142049_(), NOVA_RADIUS),
                player
        );
    }
}

/*
 * Spreads part of a hurt event's damage to mobs around the struck entity, then sends clients the
 * sweep's centre, radius and crack end points. Everything runs inside
 * IS_AOE_ATTACKING.runIfNotSet, and the hits run inside IS_CLEAVE_ATTACKING.runIfNotSet, so
 * whether a sweep or its damage happens depends on those flags' state at call time.
 */
package selnenor.vault.event;

import selnenor.vault.entity.IPlayerAttackIgnore;
import selnenor.vault.entity.entity.EternalEntity;
import selnenor.vault.entity.entity.PetEntity;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.LuckyHitSweepingParticleMessage;
import selnenor.vault.util.EntityHelper;
import selnenor.vault.util.calc.AreaOfEffectHelper;

import java.util.Comparator;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.network.PacketDistributor;

public final class CleaveSweep {
    /**
     * Caps how many mob positions go into the particle message; mobs beyond the ten nearest are
     * still hit but get no crack.
     */
    private static final int MAX_CRACKS_SENT = 10;
    private static final int AOE_FLAG_TICKS = 2;
    private static final float DEGREES_TO_RADIANS = (float) (Math.PI / 180.0);

    private CleaveSweep() {
    }

    public static void sweep(LivingEntity attacker, LivingHurtEvent event, float range, float damageShare, float knockbackStrength) {
        LivingEntity attacked = event.getEntityLiving();

        ActiveFlags.IS_AOE_ATTACKING.runIfNotSet(() -> {
            float radius = AreaOfEffectHelper.adjustAreaOfEffect(attacker, null, range);

            // The search is centred on the struck entity, not the attacker, and uses the radius
            // that AreaOfEffectHelper returns.
            List<Mob> nearby = EntityHelper.getNearby(attacker.m_183503_(), attacked.m_142538_(), radius, Mob.class);

            // The struck entity already takes the event's own damage, and the attacker must not
            // hit itself.
            nearby.remove(attacked);
            nearby.remove(attacker);

            // By operator precedence, eternals are spared only when the attacker is an eternal or
            // a player, while pets and mobs that IPlayerAttackIgnore marks for this source are
            // always spared.
            nearby.removeIf(mob -> {
                return ((attacker instanceof EternalEntity) || (attacker instanceof Player)) && (mob instanceof EternalEntity) || mob instanceof PetEntity || IPlayerAttackIgnore.isIgnoredByPlayerAttack(event.getSource(), mob);
            });

            nearby.removeIf(mob -> mob.m_6673_(event.getSource()));

            ActiveFlags.IS_CLEAVE_ATTACKING.runIfNotSet(() -> {
                nearby.forEach(mob -> {
                    Vec3 movement = mob.m_20184_();
                    // Each mob takes the event amount times damageShare, so 10 with a share of
                    // 0.25 gives 2.5. The Vec3 read before the hit is written back after it, then
                    // knockback is applied along the attacker's m_146908_ angle, converted from
                    // degrees.
                    mob.m_6469_(event.getSource(), event.getAmount() * damageShare);
                    mob.m_20256_(movement);
                    mob.m_147240_(knockbackStrength, Mth.m_14031_(attacker.m_146908_() * DEGREES_TO_RADIANS), -Mth.m_14089_(attacker.m_146908_() * DEGREES_TO_RADIANS));
                });
            });

            if (attacker instanceof Player player) {
                PlayerActiveFlags.set(player, PlayerActiveFlags.Flag.ATTACK_AOE, AOE_FLAG_TICKS);
            }

            List<Vec3> crackEnds = nearby.stream()
                    .sorted(Comparator.comparingDouble(mob -> mob.m_20280_(attacked)))
                    .limit(MAX_CRACKS_SENT)
                    .map(Entity::m_20182_)
                    .toList();
            ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> attacked),
                    new LuckyHitSweepingParticleMessage(attacked.m_20182_(), radius, crackEnds));
        });
    }
}

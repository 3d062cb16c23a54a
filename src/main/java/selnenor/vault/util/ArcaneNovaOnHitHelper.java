/*
 * Counts each player's hits on mobs made with unbroken vault gear that carries the
 * arcane-nova-on-hit attribute. When the count reaches the attribute's required hits, it fires a
 * nova at the struck mob. The nova damages nearby mobs less the farther they are from the centre,
 * sends a particle packet to clients and plays a sound. The hit counts live in one static map
 * keyed by player UUID, and an entry is removed on death, on a dimension change, on a gear
 * equipment change, or on a hit with gear that lacks the attribute.
 */
package selnenor.vault.util;

import selnenor.vault.entity.entity.PetEntity;
import selnenor.vault.event.ActiveFlags;
import selnenor.vault.event.event.VaultGearEquipmentChangeEvent;
import selnenor.vault.gear.attribute.custom.ability.ArcaneNovaOnHitAttribute;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModParticles;
import selnenor.vault.init.ModSounds;
import selnenor.vault.network.message.ArcaneNovaParticleMessage;
import selnenor.vault.util.calc.AbilityPowerHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber
public class ArcaneNovaOnHitHelper {
    /**
     * Hits since the last nova per player UUID; a missing entry counts as zero.
     */
    private static final Map<UUID, Integer> HIT_COUNTER = new HashMap<>();

    private ArcaneNovaOnHitHelper() {
    }

    /**
     * Lowest priority lets every other handler act first, so the cancellation check below sees
     * their result.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerHitsMob(LivingHurtEvent event) {
        if (event.isCanceled())
            return;
        Entity attacker = event.getSource().m_7639_();
        if (!(attacker instanceof ServerPlayer player))
            return;

        if (!(event.getEntityLiving() instanceof Mob))
            return;

        // Hits dealt while IS_AP_ATTACKING is set are not counted, and the nova's own damage is
        // wrapped in that flag in triggerNova.
        if (ActiveFlags.IS_AP_ATTACKING.isSet())
            return;

        if (player.m_183503_().m_5776_())
            return;

        ItemStack heldItem = player.m_21205_();
        if (!(heldItem.m_41720_() instanceof VaultGearItem gear))
            return;
        if (gear.isBroken(heldItem))
            return;

        VaultGearData gearData = VaultGearData.read(heldItem);
        Optional<ArcaneNovaOnHitAttribute> optAttribute = gearData.getFirstValue(ModGearAttributes.ARCANE_NOVA_ON_HIT);
        // A hit with gear that lacks the attribute clears any count that earlier gear built up.
        if (optAttribute.isEmpty()) {
            resetCounter(player);
            return;
        }

        // With 3 hits required, the first two hits store 1 and 2, and the third reaches 3, stores
        // 0 and fires; a requirement of 1 or less fires on every hit.
        int currentHits = HIT_COUNTER.getOrDefault(player.m_142081_(), 0) + 1;

        ArcaneNovaOnHitAttribute attribute = optAttribute.get();

        if (currentHits >= attribute.getHitsRequired()) {
            HIT_COUNTER.put(player.m_142081_(), 0);
            triggerNova(player, event.getEntityLiving(), attribute);
        } else {
            HIT_COUNTER.put(player.m_142081_(), currentHits);
        }
    }

    private static void triggerNova(ServerPlayer player, LivingEntity target, ArcaneNovaOnHitAttribute attribute) {
        float radius = attribute.getRadius();
        float abilityPower = AbilityPowerHelper.getAbilityPower(player);
        float percentAbilityPower = attribute.getPercentAbilityPower();
        // For example, 50 ability power at 0.4 percent gives 20 base damage before the distance
        // modifier.
        float baseDamage = abilityPower * percentAbilityPower;

        Vec3 center = target.m_20182_();

        DamageSource source = DamageSource.m_19344_(player);
        // The search is centred on the target's block position, but the damage falloff below is
        // measured from its exact position; pets and mobs immune to this damage source are dropped
        // first.
        List<Mob> mobs = EntityHelper.getNearby(player.f_19853_, target.m_142538_(), radius, Mob.class);
        mobs.removeIf(entity -> entity instanceof PetEntity);
        mobs.removeIf(mob -> mob.m_6673_(source));
        Runnable dealDamage = () -> {
            for (Mob mob : mobs) {
                float distanceFromCenter = (float) mob.m_20182_().m_82554_(center);
                float damageModifier = getDamageModifier(radius, distanceFromCenter);
                mob.m_6469_(source, baseDamage * damageModifier);
            }
        };
        // Each wrapper enters its flag only when it is not already set and otherwise runs straight
        // through, so dealDamage runs once under the effect, ability-power and area flags whatever
        // was set on entry.
        Runnable aoe = () -> {
            if (ActiveFlags.IS_AOE_ATTACKING.isSet())
                dealDamage.run();
            else
                ActiveFlags.IS_AOE_ATTACKING.runIfNotSet(dealDamage::run);
        };
        Runnable ap = () -> {
            if (ActiveFlags.IS_AP_ATTACKING.isSet())
                aoe.run();
            else
                ActiveFlags.IS_AP_ATTACKING.runIfNotSet(aoe::run);
        };
        if (ActiveFlags.IS_EFFECT_ATTACKING.isSet())
            ap.run();
        else
            ActiveFlags.IS_EFFECT_ATTACKING.runIfNotSet(ap::run);

        // The particle packet goes to the player and to every client tracking them, centred on the
        // target and raised by 0.15.
        ModNetwork.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new ArcaneNovaParticleMessage(new Vec3(center.f_82479_, center.f_82480_ + 0.15F, center.f_82481_), radius)
        );

        // The sound plays at the attacking player's position, not at the nova centre.
        player.f_19853_.m_5594_(null, player.m_142538_(), ModSounds.LASER, SoundSource.MASTER, 3.0F, 1.0F);
    }

    /**
     * Splits the radius into five equal bands; with radius 5, distances 0.5, 1.5 and 4.5 give 1.0,
     * 0.8 and 0.2, and anything at or beyond the radius also gets 0.2.
     */
    private static float getDamageModifier(float radius, float distanceFromCenter) {
        if (distanceFromCenter >= 0 && distanceFromCenter < (radius / 5)) {
            return 1.0F;
        } else if (distanceFromCenter < ((radius / 5) * 2)) {
            return 0.8F;
        } else if (distanceFromCenter < ((radius / 5) * 3)) {
            return 0.6F;
        } else if (distanceFromCenter < ((radius / 5) * 4)) {
            return 0.4F;
        } else {
            return 0.2F;
        }
    }

    private static void spawnParticles(ServerLevel level, Vec3 center, float radius) {
        int count = (int) Mth.m_14008_(Math.pow(radius, 2) * (float) Math.PI * 30, 40, 160);
        level.m_8767_(ModParticles.ARCANE.get(), center.f_82479_, center.f_82480_ + 0.15F, center.f_82481_, count, radius * 0.5D, 0.25D, radius * 0.5D, 0.01D);
    }

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntityLiving() instanceof ServerPlayer player))
            return;

        resetCounter(player);
    }

    @SubscribeEvent
    public static void onDimensionChange(EntityTravelToDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        resetCounter(player);
    }

    @SubscribeEvent
    public static void onGearAttributeChange(VaultGearEquipmentChangeEvent event) {
        // Any equipment change clears the count, even if the held gear keeps the attribute.
        resetCounter(event.getPlayer());
    }

    /**
     * Removing the entry rather than storing zero has the same effect, because the next hit counts
     * from 0 + 1.
     */
    private static void resetCounter(ServerPlayer player) {
        HIT_COUNTER.remove(player.m_142081_());
    }
}

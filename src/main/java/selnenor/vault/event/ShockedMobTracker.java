/*
 * Tracks registered mobs and, while one moves faster than a threshold, turns its first contact
 * with another living entity into an area hit around it. Callers register a mob through register
 * or registerShockedByAbility, and both go through track into a per-dimension list. At the END
 * phase of each server level tick, the handler walks that level's list, drops expired or invalid
 * entries, tests for contact, deals damage, sends particles and sound, and removes the entry. The
 * lists are static state shared by all callers: they are cleared when the server stops, and one
 * dimension's list is dropped when its world unloads.
 */
package selnenor.vault.event;

import selnenor.vault.entity.IPlayerAttackIgnore;
import selnenor.vault.entity.entity.EternalEntity;
import selnenor.vault.entity.entity.PetEntity;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModSounds;
import selnenor.vault.network.message.ShockingCollisionParticleMessage;
import selnenor.vault.skill.talent.type.VoltaicImpactTalent;
import selnenor.vault.util.EntityHelper;
import selnenor.vault.util.calc.AreaOfEffectHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class ShockedMobTracker {

    /**
     * One list per dimension key; a mob has at most one entry because track removes any existing
     * one before adding.
     */
    private static final Map<ResourceKey<Level>, List<ShockedMobEntry>> TRACKED_MOBS_BY_LEVEL = new ConcurrentHashMap<>();
    private static final float DAMAGE_PERCENT = 0.5f;
    private static final float BASE_COLLISION_RADIUS = 2.0f;
    /**
     * Entries older than this many ticks since registration are discarded even if they never
     * collided.
     */
    private static final int MAX_DURATION_TICKS = 40;
    private static final float MIN_VELOCITY = 0.15f;
    private static final float BOUNDING_BOX_PADDING = 0.5f;
    /**
     * Default flags for register; an entry's damage is skipped while any of its flags is active.
     */
    private static final List<ActiveFlags> SHOCKING_HIT_COLLISION_FLAGS = List.of(ActiveFlags.IS_AOE_ATTACKING);

    private record ShockedMobEntry(
            Mob projectileMob,
            Player sourcePlayer,
            float collisionDamageWithoutVoltaicImpact,
            float adjustedRadius,
            long startGameTime,
            List<ActiveFlags> collisionDamageFlags
    ) {
    }

    /**
     * Scales BASE_COLLISION_RADIUS through the player's area-of-effect adjustment, for callers to
     * pass back as adjustedRadius.
     */
    public static float collisionRadius(Player player) {
        return AreaOfEffectHelper.adjustAreaOfEffect(player, null, BASE_COLLISION_RADIUS);
    }

    /**
     * Stores half the attack damage as the base, and the tick handler scales it back up, so 10
     * attack damage with no talent bonus yields a 5 damage collision.
     */
    public static void register(Mob projectileMob, Player sourcePlayer, float attackDamage, float adjustedRadius) {
        track(projectileMob, sourcePlayer, attackDamage * DAMAGE_PERCENT, adjustedRadius, SHOCKING_HIT_COLLISION_FLAGS);
    }

    /**
     * The ability damage is stored unscaled, so with no talent bonus the collision deals the full
     * ability hit, and the caller's flags replace the default.
     */
    public static void registerShockedByAbility(Mob projectileMob, Player sourcePlayer, float abilityHitDamage, float adjustedRadius, List<ActiveFlags> abilityDamageFlags) {
        track(projectileMob, sourcePlayer, abilityHitDamage, adjustedRadius, abilityDamageFlags);
    }

    private static void track(Mob projectileMob, Player sourcePlayer, float collisionDamageWithoutVoltaicImpact, float adjustedRadius, List<ActiveFlags> collisionDamageFlags) {
        // Registrations made while a shocking collision's damage is running are ignored, so a
        // collision hit cannot start a new chain of shocked mobs.
        if (ActiveFlags.IS_SHOCKING_COLLISION.isSet()) {
            return;
        }

        List<ShockedMobEntry> levelEntries = TRACKED_MOBS_BY_LEVEL.computeIfAbsent(projectileMob.f_19853_.m_46472_(), dimension -> new ArrayList<>());
        // Re-registering the same mob replaces its entry, which resets the start time, damage,
        // radius and flags.
        levelEntries.removeIf(entry -> entry.projectileMob == projectileMob);
        levelEntries.add(new ShockedMobEntry(projectileMob, sourcePlayer, collisionDamageWithoutVoltaicImpact, adjustedRadius, projectileMob.f_19853_.m_46467_(), collisionDamageFlags));
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        TRACKED_MOBS_BY_LEVEL.clear();
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        // Only server levels hold entries, so only their keys are dropped.
        if (event.getWorld() instanceof ServerLevel level) {
            TRACKED_MOBS_BY_LEVEL.remove(level.m_46472_());
        }
    }

    @SubscribeEvent
    public static void onWorldTick(TickEvent.WorldTickEvent event) {
        // Runs once per server level tick, after the world has updated, and never on the client.
        if (event.phase != TickEvent.Phase.END || !(event.world instanceof ServerLevel level)) {
            return;
        }

        List<ShockedMobEntry> levelEntries = TRACKED_MOBS_BY_LEVEL.get(level.m_46472_());
        if (levelEntries == null || levelEntries.isEmpty()) {
            return;
        }

        long currentGameTime = level.m_46467_();
        Iterator<ShockedMobEntry> iterator = levelEntries.iterator();
        while (iterator.hasNext()) {
            ShockedMobEntry entry = iterator.next();
            Mob projectile = entry.projectileMob;
            Player sourcePlayer = entry.sourcePlayer;
            // An entry is dropped when either the mob or the player fails these state checks, or
            // once more than MAX_DURATION_TICKS have passed; with 40, an entry started at time 100
            // survives through 140 and goes at 141.
            if (!projectile.m_6084_() || projectile.m_146910_() || !sourcePlayer.m_6084_() || sourcePlayer.m_146910_()
                    || (currentGameTime - entry.startGameTime) > MAX_DURATION_TICKS) {
                iterator.remove();
                continue;
            }

            // Slow mobs keep their entry and are checked again next tick until they speed up or
            // expire.
            if (projectile.m_20184_().m_82553_() < MIN_VELOCITY) {
                continue;
            }

            // Contact is tested against the mob's box grown by BOUNDING_BOX_PADDING on every side,
            // excluding the mob itself, the source player, eternals, pets and entities the
            // player's attacks ignore.
            AABB collisionBox = projectile.m_142469_().m_82400_(BOUNDING_BOX_PADDING);
            List<LivingEntity> collisions = projectile.f_19853_.m_6443_(LivingEntity.class, collisionBox,
                    entity -> entity.m_6084_() && entity != projectile && entity != sourcePlayer);
            collisions.removeIf(entity -> entity instanceof EternalEntity || entity instanceof PetEntity || IPlayerAttackIgnore.isIgnoredByPlayerAttack(sourcePlayer, entity));
            if (collisions.isEmpty()) {
                continue;
            }

            // Apply the percent of collision damage and the voltaic impact
            Vec3 collisionPos = projectile.m_20182_();
            // Undoes the halving from register and adds the talent bonus: a base of 5 with a 0.25
            // increase gives 5 × 0.75 / 0.5 = 7.5, while an ability entry with a base of 8 and no
            // bonus gives 8.
            float damage = entry.collisionDamageWithoutVoltaicImpact * (DAMAGE_PERCENT + VoltaicImpactTalent.getCollisionDamageIncrease(sourcePlayer)) / DAMAGE_PERCENT;
            // The damage goes to everything within adjustedRadius of the mob, not only the
            // entities it touched; the mob itself is always included, and the contains check keeps
            // it from being hit twice.
            List<LivingEntity> aoeTargets = EntityHelper.getNearby(projectile.f_19853_, projectile.m_142538_(), entry.adjustedRadius, LivingEntity.class);
            aoeTargets.removeIf(entity -> entity == sourcePlayer || entity instanceof EternalEntity || entity instanceof PetEntity || IPlayerAttackIgnore.isIgnoredByPlayerAttack(sourcePlayer, entity));
            if (!aoeTargets.contains(projectile)) {
                aoeTargets.add(projectile);
            }
            // Damage is dealt only when none of the entry's flags are active, marked as a shocking collision
            ActiveFlags.IS_SHOCKING_COLLISION.runIfNotSet(() -> ActiveFlags.runIfNoneSet(entry.collisionDamageFlags, () -> {
                aoeTargets.forEach(target -> target.m_6469_(DamageSource.m_19344_(sourcePlayer), damage));
            }));

            // Particles and sound play whenever contact happens, even when the flags suppressed
            // the damage.
            ModNetwork.sendTrackingAndSelf(new ShockingCollisionParticleMessage(collisionPos, entry.adjustedRadius), projectile);
            level.m_6263_(null, collisionPos.f_82479_, collisionPos.f_82480_, collisionPos.f_82481_, ModSounds.SHOCKING_HIT, SoundSource.PLAYERS, 0.3f, 1.2f);

            // Each entry triggers at most one collision.
            iterator.remove();
        }
    }
}

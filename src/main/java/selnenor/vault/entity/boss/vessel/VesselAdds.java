/*
 * Spawns and tracks the greed adds of one Vessel fight. spawnRing places a faction's mobs evenly
 * around a centre. Each spawn picks a type from the faction, sizes its health from the boss and
 * the fight rules, sets damage and a target only when the fight's target has a player, and records
 * its UUID. anyAlive prunes ids that are gone before answering. discardAll removes every tracked
 * add that the level still finds.
 */
package selnenor.vault.entity.boss.vessel;

import selnenor.vault.entity.EntityScaler;
import selnenor.vault.entity.boss.floor.FloorDamage;
import selnenor.vault.entity.entity.greed.GreedEntity;
import selnenor.vault.init.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Greed-faction adds spawned during the Vessel fight.
 */
public class VesselAdds {
    /** Average number of hits the Vessel takes to die; add health is scaled from it. */
    private static final double AVERAGE_HITS_TO_KILL_THE_VESSEL = 600.0;

    private final VesselFight fight;
    /**
     * UUIDs of spawned adds in spawn order. Dead entries are pruned only when anyAlive runs, not
     * when an add dies.
     */
    private final List<UUID> addIds = new ArrayList<>();

    VesselAdds(VesselFight fight) {
        this.fight = fight;
    }

    public enum Faction {
        HOARDKEEPERS("Hoardkeeper", 7.0, List.of(
                () -> ModEntities.DEATH_KNIGHT,
                () -> ModEntities.DEATH_GUARD,
                () -> ModEntities.DEATH_DANCER)),
        TIMEKEEPERS("Timekeeper", 6.0, List.of(
                () -> ModEntities.ACID_PURSUER,
                () -> ModEntities.ACID_FIEND,
                () -> ModEntities.ACID_HUNTER));

        private final String singularName;
        /**
         * Damage the faction deals, counted in hits; spawn prices it through FloorDamage.hit, the
         * fight's rawDamage and the hit damage multiplier.
         */
        private final double hitPoints;
        /**
         * Suppliers are resolved at spawn time, not when the enum is initialised.
         */
        private final List<Supplier<? extends EntityType<? extends GreedEntity>>> types;

        Faction(String singularName, double hitPoints,
                List<Supplier<? extends EntityType<? extends GreedEntity>>> types) {
            this.singularName = singularName;
            this.hitPoints = hitPoints;
            this.types = types;
        }

        public String getSingularName() {
            return singularName;
        }
    }

    /**
     * Spawn {@code count} mixed enemies of this faction evenly spaced on a ring around the given centre.
     */
    public void spawnRing(Faction faction, int count, double centreX, double centreZ, double radius,
            double firstAngle) {
        for (int index = 0; index < count; index++) {
            // Angles step by a full turn divided by count, so count 4 from angle 0 gives 0, π/2, π
            // and 3π/2. A count of zero or less spawns nothing.
            double angle = firstAngle + index * Math.PI * 2.0D / count;
            this.spawn(faction, centreX + Math.cos(angle) * radius, centreZ + Math.sin(angle) * radius);
        }
    }

    private void spawn(Faction faction, double x, double z) {
        // Picks one type by the index that the fight's randomIndex returns for the list size.
        EntityType<? extends GreedEntity> type = faction.types
                .get(this.fight.randomIndex(faction.types.size())).get();
        GreedEntity add = type.m_20615_(this.fight.getLevel());
        if (add == null) {
            // Never drop a wave silently.
            throw new IllegalStateException("Could not create a " + faction.getSingularName() + " (" + type
                    + ") for the Vessel fight");
        }
        EntityScaler.setScaled(add);
        add.m_20049_("no_champion");
        add.m_21530_();
        // Health is what the add's share of hits would take off the boss's max health.
        double health = this.fight.getRules().getAddHits() * this.fight.getBoss().m_21233_()
                / AVERAGE_HITS_TO_KILL_THE_VESSEL;
        // With 6 add hits and a boss maximum of 1200, health is 6 * 1200 / 600 = 12.
        setBaseValue(add.m_21051_(Attributes.f_22276_), health);
        add.m_21153_((float) health);
        // The faction's damage is declared in hits and priced with the fight's rules.
        ServerPlayer player = this.fight.getTarget().getPlayer();
        // With no player target, the add keeps its default damage value and is given no target.
        if (player != null) {
            setBaseValue(add.m_21051_(Attributes.f_22281_),
                    this.fight.rawDamage(FloorDamage.hit(faction.hitPoints)) * this.fight.getRules().getHitDamageMultiplier());
            add.m_6710_(player);
        }
        // Placed at the fight's floor height, with its yaw turned toward the target's position.
        add.m_7678_(x, this.fight.getFloorY(), z,
                (float) Math.toDegrees(this.fight.yawTowards(x, z, this.fight.getTarget().x(), this.fight.getTarget().z())), 0.0F);
        this.fight.getLevel().m_7967_(add);
        // The id is tracked only after the add has been added to the level.
        this.addIds.add(add.m_142081_());
    }

    /**
     * A null attribute is skipped, so a type without it keeps its defaults.
     */
    private static void setBaseValue(AttributeInstance attribute, double value) {
        if (attribute != null) {
            attribute.m_22100_(value);
        }
    }

    /** True while any add from any wave is still alive. */
    public boolean anyAlive() {
        // Drops ids the level no longer finds or whose entity is not alive, so the list shrinks
        // across calls.
        this.addIds.removeIf(id -> {
            Entity entity = this.fight.getLevel().m_8791_(id);
            return entity == null || !entity.m_6084_();
        });
        return !this.addIds.isEmpty();
    }

    /**
     * Removes each tracked add the level still finds, then clears every id, including the ones it
     * did not find.
     */
    void discardAll() {
        for (UUID id : this.addIds) {
            Entity entity = this.fight.getLevel().m_8791_(id);
            if (entity != null) {
                entity.m_146870_();
            }
        }
        this.addIds.clear();
    }
}

package selnenor.vault.util;

import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;

/**
 * Chance rolls without streaks: each roll of a stat adds its chance to the player's running total
 * for that stat, and the roll succeeds each time the total passes a whole number. A 25% chance so
 * succeeds exactly every fourth roll; the first total starts at a random point so players differ.
 */
public class Entropy {

    private static final Map<UUID, Map<Stat, Float>> TOTALS = new ConcurrentHashMap<>();
    private static final Random RANDOM = new Random();

    public static boolean canExecute(LivingEntity entity, Stat stat, float chance) {
        if (chance <= 0.0F) {
            return false;
        }

        if (chance >= 1.0F) {
            return true;
        }

        Map<Stat, Float> totals = TOTALS.computeIfAbsent(entity.m_142081_(), k -> new ConcurrentHashMap<>());
        float total = totals.computeIfAbsent(stat, k -> RANDOM.nextFloat()) + chance;

        if (total >= 1.0F) {
            totals.put(stat, total - 1.0F);
            return true;
        }

        totals.put(stat, total);
        return false;
    }

    /**
     * A kind of roll; rolls of different stats keep separate totals.
     */
    public static final class Stat {
        public static final Stat ABILITY_COOLDOWN_REFUND = new Stat("ability_cooldown_refund");
        public static final Stat GREED_CHEST_DOUBLE = new Stat("greed_chest_double");
        public static final Stat JAVELIN_CARRIES_ON_HITS = new Stat("javelin_carries_on_hits");

        private final String id;

        private Stat(String id) {
            this.id = id;
        }

        public static Stat gearCloud(String name) {
            return new Stat("gear_cloud_" + name);
        }

        public String getId() {
            return this.id;
        }

        @Override
        public boolean equals(Object o) {
            return this == o || o instanceof Stat other && Objects.equals(this.id, other.id);
        }

        @Override
        public int hashCode() {
            return this.id.hashCode();
        }
    }
}

package selnenor.vault.util.damage;

import selnenor.vault.event.ActiveFlags;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Damage dealt over time: a pool of damage spread over a number of ticks and dealt once a second
 * (the rest on the last tick). Poisons are pools from a player's abilities, told apart by a spell
 * id; a target carries at most the given number of poisons of one spell from one player, and a
 * new one beyond that replaces the oldest. A player's poisons on a target can be detonated: a
 * share of what they still hold is dealt at once.
 */
@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class DamageOverTimeHelper {

    private static final int INTERVAL_TICKS = 20;
    private static final Map<LivingEntity, List<Entry>> ENTRIES = new WeakHashMap<>();

    /**
     * A poison's whole damage.
     */
    public record PoisonDamage(float total) {
        /**
         * The damage scaled by the caster's pool multiplier.
         */
        public static PoisonDamage pooled(float damage, float poolMultiplier) {
            return new PoisonDamage(damage * poolMultiplier);
        }
    }

    private static final class Entry {
        @Nullable
        private final UUID sourceId;
        private final String spellId;
        private final boolean poison;
        private final DamageSource damageSource;
        @Nullable
        private final ActiveFlags flag;
        private float remaining;
        private int ticksLeft;
        private int sinceHit;

        private Entry(@Nullable UUID sourceId, String spellId, boolean poison, DamageSource damageSource, @Nullable ActiveFlags flag, float remaining, int ticksLeft) {
            this.sourceId = sourceId;
            this.spellId = spellId;
            this.poison = poison;
            this.damageSource = damageSource;
            this.flag = flag;
            this.remaining = remaining;
            this.ticksLeft = Math.max(1, ticksLeft);
        }
    }

    /**
     * Puts the player's poison of the spell on the target.
     */
    public static void applyPoison(LivingEntity target, ServerPlayer player, PoisonDamage damage, int ticks, String spellId, int maxStacks) {
        if (damage.total() <= 0.0F || ticks <= 0) {
            return;
        }

        List<Entry> entries = ENTRIES.computeIfAbsent(target, k -> new ArrayList<>());
        List<Entry> same = entries.stream().filter(e -> e.poison && player.m_142081_().equals(e.sourceId) && e.spellId.equals(spellId)).toList();

        if (same.size() >= Math.max(1, maxStacks)) {
            entries.remove(same.get(0));
        }

        entries.add(new Entry(player.m_142081_(), spellId, true, DamageSource.m_19367_(player, player), ActiveFlags.IS_EFFECT_ATTACKING, damage.total(), ticks));
    }

    /**
     * Deals the damage to the target over the ticks, each hit under the flag.
     */
    public static void applyDamageOverTime(LivingEntity target, DamageSource source, float damage, int ticks, @Nullable ActiveFlags flag, String spellId) {
        if (damage <= 0.0F || ticks <= 0) {
            return;
        }

        UUID sourceId = source.m_7639_() == null ? null : source.m_7639_().m_142081_();
        ENTRIES.computeIfAbsent(target, k -> new ArrayList<>()).add(new Entry(sourceId, spellId, false, source, flag, damage, ticks));
    }

    public static boolean hasAnyPoisonFrom(LivingEntity target, ServerPlayer player) {
        return ENTRIES.getOrDefault(target, List.of()).stream().anyMatch(e -> e.poison && player.m_142081_().equals(e.sourceId));
    }

    public static boolean hasPoisonFrom(LivingEntity target, ServerPlayer player, String spellId) {
        return ENTRIES.getOrDefault(target, List.of()).stream().anyMatch(e -> e.poison && player.m_142081_().equals(e.sourceId) && e.spellId.equals(spellId));
    }

    /**
     * Deals the share of what the player's poisons on the target still hold at once, taking it
     * out of them. Returns the damage dealt.
     */
    public static float detonatePoisonsFrom(LivingEntity target, ServerPlayer player, float share) {
        List<Entry> entries = ENTRIES.get(target);

        if (entries == null || share <= 0.0F) {
            return 0.0F;
        }

        float spent = 0.0F;

        for (Entry entry : entries) {
            if (entry.poison && player.m_142081_().equals(entry.sourceId)) {
                float part = entry.remaining * Math.min(1.0F, share);
                entry.remaining -= part;
                spent += part;
            }
        }

        entries.removeIf(e -> e.remaining <= 0.0F);

        if (spent > 0.0F) {
            hit(target, DamageSource.m_19367_(player, player), ActiveFlags.IS_EFFECT_ATTACKING, spent);
        }

        return spent;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ENTRIES.isEmpty()) {
            return;
        }

        List<Runnable> hits = new ArrayList<>();
        Iterator<Map.Entry<LivingEntity, List<Entry>>> it = ENTRIES.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<LivingEntity, List<Entry>> mapEntry = it.next();
            LivingEntity target = mapEntry.getKey();

            if (target == null || !target.m_6084_()) {
                it.remove();
                continue;
            }

            Iterator<Entry> entries = mapEntry.getValue().iterator();

            while (entries.hasNext()) {
                Entry entry = entries.next();
                entry.ticksLeft--;
                entry.sinceHit++;

                if (entry.sinceHit >= INTERVAL_TICKS || entry.ticksLeft <= 0) {
                    int hitsLeft = Math.max(1, (entry.ticksLeft + INTERVAL_TICKS - 1) / INTERVAL_TICKS + 1);
                    float damage = entry.ticksLeft <= 0 ? entry.remaining : entry.remaining / hitsLeft;
                    entry.remaining -= damage;
                    entry.sinceHit = 0;

                    if (damage > 0.0F) {
                        hits.add(() -> hit(target, entry.damageSource, entry.flag, damage));
                    }
                }

                if (entry.ticksLeft <= 0 || entry.remaining <= 0.0F) {
                    entries.remove();
                }
            }

            if (mapEntry.getValue().isEmpty()) {
                it.remove();
            }
        }

        hits.forEach(Runnable::run);
    }

    private static void hit(LivingEntity target, DamageSource source, @Nullable ActiveFlags flag, float damage) {
        Runnable attack = () -> DamageUtil.shotgunAttack(target, t -> t.m_6469_(source, damage));

        if (flag == null) {
            attack.run();
        } else {
            flag.runIfNotSet(attack);
        }
    }
}

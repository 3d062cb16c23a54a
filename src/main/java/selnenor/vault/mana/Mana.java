/*
 * Each player's mana amount is stored by UUID in a concurrent map. A player with no entry reads as
 * full, and every read is capped by the current max. Writes go through set, which clamps the value
 * and fires the change event only when the amount actually moves. of gives callers a ManaPlayer
 * view: a player that already is one is returned as it is, and any other player gets a stateless
 * wrapper over these static methods. Regeneration runs on the server once per player tick.
 */
package selnenor.vault.mana;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.init.ModAttributes;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.snapshot.AttributeSnapshotHelper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Players' mana. Max mana is a base of 100 raised by gear (flat, then percent); the amount is kept
 * between 0 and the max and every change fires {@link CommonEvents#MANA_MODIFY}. Each server tick a
 * living player regains {@link #BASE_REGEN_PER_TICK} times the mana regen attribute, raised by gear percent.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Mana {

    public static final float BASE_MAX_MANA = 100.0F;
    public static final float BASE_REGEN_PER_TICK = 0.1F;

    /**
     * Only set writes to this map, so an absent UUID means the player has never been set and get
     * treats them as full.
     */
    private static final Map<UUID, Float> AMOUNTS = new ConcurrentHashMap<>();

    private Mana() {
    }

    /**
     * The wrapper keeps no amount of its own, so a new one per call sees the same map entry as any
     * other.
     */
    public static ManaPlayer of(Player player) {
        if (player instanceof ManaPlayer manaPlayer) {
            return manaPlayer;
        }

        return new PlayerMana(player);
    }

    public static float get(Player player) {
        // The stored value is read through the current max but not rewritten: after the max drops
        // to 80, a stored 120 reads as 80 while 120 stays in the map.
        return Math.min(AMOUNTS.getOrDefault(player.m_142081_(), getMax(player)), getMax(player));
    }

    public static float getMax(Player player) {
        float flat = AttributeSnapshotHelper.getInstance().getSnapshot(player).getAttributeValue(ModGearAttributes.MANA_ADDITIVE, VaultGearAttributeTypeMerger.floatSum());
        float percent = AttributeSnapshotHelper.getInstance().getSnapshot(player).getAttributeValue(ModGearAttributes.MANA_ADDITIVE_PERCENTILE, VaultGearAttributeTypeMerger.floatSum());
        // Percent is a fraction. Flat 20 and percent 0.5 give (100+20)*1.5 = 180, and percent -2
        // with flat 0 gives -100, clamped to 0.
        return Math.max(0.0F, (BASE_MAX_MANA + flat) * (1.0F + percent));
    }

    public static float set(Player player, ManaAction action, float amount) {
        // Old is the capped reading, so the event compares against what callers saw, not the raw
        // stored value.
        float old = get(player);
        // With a max of 100, an amount of 130 becomes 100 and -5 becomes 0.
        float value = Math.max(0.0F, Math.min(getMax(player), amount));
        AMOUNTS.put(player.m_142081_(), value);

        if (value != old) {
            CommonEvents.MANA_MODIFY.invoke(of(player), action, old, value);
        }

        return value;
    }

    public static float increase(Player player, ManaAction action, float amount) {
        // Both increase and decrease go through set, so the clamp and the change event apply to
        // them too, and they return the new clamped amount.
        return set(player, action, get(player) + amount);
    }

    public static float decrease(Player player, ManaAction action, float amount) {
        return set(player, action, get(player) - amount);
    }

    public static float getRegenPerTick(Player player) {
        float percent = AttributeSnapshotHelper.getInstance().getSnapshot(player).getAttributeValue(ModGearAttributes.MANA_REGEN_ADDITIVE_PERCENTILE, VaultGearAttributeTypeMerger.floatSum());
        // With the attribute at 1.0 and percent at 0.2, the regen is 0.1*1.0*1.2 = 0.12 mana per
        // tick.
        return Math.max(0.0F, BASE_REGEN_PER_TICK * (float) player.m_21133_(ModAttributes.MANA_REGEN) * (1.0F + percent));
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // The END phase alone runs once per tick, and client-side players are skipped. Dead or
        // already full players get no increase and so no map write.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player && player.m_6084_() && get(player) < getMax(player)) {
            increase(player, ManaAction.POSITIVE_GAME_MECHANIC, getRegenPerTick(player));
        }
    }

    /**
     * A player's mana seen as a {@link ManaPlayer}.
     */
    private record PlayerMana(Player player) implements ManaPlayer {
        /**
         * Each method delegates to the static methods, so this view always reads and writes the
         * shared map.
         */
        @Override
        public float getMana() {
            return Mana.get(this.player);
        }

        @Override
        public float getMaxMana() {
            return Mana.getMax(this.player);
        }

        @Override
        public float setMana(ManaAction action, float amount) {
            return Mana.set(this.player, action, amount);
        }
    }
}

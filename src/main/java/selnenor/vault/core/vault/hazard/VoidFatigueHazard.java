/*
 * Tracks how long each server player in one world stays off the ground, and when a long enough
 * airtime ends, opens a timed window in which some damage to that player is scaled up. A
 * player-tick listener at the END phase updates a per-UUID state map. A damage listener only reads
 * that map. Both listeners are registered under the vault in initServer. The three tunable values
 * go through JSON, NBT and a bit buffer, with each reader matching its writer's keys or order.
 */
package selnenor.vault.core.vault.hazard;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;

public class VoidFatigueHazard extends Hazard {

    /**
     * Minimum consecutive non-grounded ticks needed for landing to start fatigue; readJson and
     * readNbt clamp it to at least 1, but readBits takes the value as sent.
     */
    private int airborneThresholdTicks = 60;
    /**
     * Ticks of fatigue granted on landing; clamped to at least 0 on JSON and NBT reads only.
     */
    private int fatigueDurationTicks = 100;
    /**
     * Extra fraction added on top of 1 when scaling damage, so 0.4 means a factor of 1.4; no read
     * path clamps it, so a negative value lowers damage instead.
     */
    private float fallDamageMultiplier = 0.4F;

    /**
     * Per-player counters keyed by UUID; a concurrent map because the tick and damage listeners
     * both touch it.
     */
    private final ConcurrentHashMap<UUID, VoidFatigueState> state = new ConcurrentHashMap<>();

    @Override
    public void initServer(VirtualWorld world, Vault vault) {
        CommonEvents.PLAYER_TICK.at(TickEvent.Phase.END).register(vault, event -> {
            // Players whose level is not this vault's world are ignored, so state only builds up
            // while inside it.
            if (event.player.f_19853_ != world)
                return;

            Player tickPlayer = event.player;
            if (tickPlayer instanceof ServerPlayer player) {
                // getOrDefault returns a fresh object that is not yet in the map, which is why the
                // put at the end of the tick is required.
                VoidFatigueState data = this.state.getOrDefault(player.m_142081_(), new VoidFatigueState());
                // Any one of these four checks counts as grounded and ends the current airtime.
                boolean grounded = player.m_20096_() || player.m_20072_() || player.m_20077_() || player.m_20159_();

                if (grounded) {
                    // Example with threshold 60: 60 airborne ticks then a grounded tick sets
                    // fatigue; 59 airborne ticks give nothing, and airTicks still resets to 0, so
                    // short hops never accumulate.
                    if (data.airTicks >= this.airborneThresholdTicks) {
                        data.fatigueTicks = this.fatigueDurationTicks;
                    }
                    data.airTicks = 0;
                }
                else {
                    data.airTicks++;
                }

                // This runs on the same tick fatigue is set, so a duration of 100 leaves 99 at the
                // end of the landing tick, and a duration of 1 leaves 0.
                if (data.fatigueTicks > 0) {
                    data.fatigueTicks--;
                }

                // Writes back the possibly new state object so the next tick and the damage
                // listener see it.
                this.state.put(player.m_142081_(), data);
            }
        });

        CommonEvents.ENTITY_DAMAGE.register(vault, event -> {
            if (event.getEntity().f_19853_ != world)
                return;

            LivingEntity damaged = event.getEntityLiving();
            if (damaged instanceof ServerPlayer player) {
                // Uses get, not getOrDefault, so a player with no recorded tick yet takes
                // unchanged damage.
                VoidFatigueState data = this.state.get(player.m_142081_());
                if (data != null && data.fatigueTicks > 0) {
                    DamageSource source = event.getSource();
                    // Sources failing this check pass through unscaled even during fatigue.
                    if (!source.m_146707_()) {
                        return;
                    }

                    // Example: 10 damage with multiplier 0.4 becomes 10 × 1.4 = 14.
                    float multiplier = 1.0F + this.fallDamageMultiplier;
                    event.setAmount(event.getAmount() * multiplier);
                }
            }
        });
    }

    @Override
    public Optional<JsonObject> writeJson() {
        // When the parent produces no JSON, the Optional stays empty and none of these keys are
        // written; the key names must match readJson.
        return super.writeJson().map(json -> {
            Adapters.INT.writeJson(this.airborneThresholdTicks).ifPresent(e -> json.add("airborne_threshold_ticks", e));
            Adapters.INT.writeJson(this.fatigueDurationTicks).ifPresent(e -> json.add("fatigue_duration_ticks", e));
            Adapters.FLOAT.writeJson(this.fallDamageMultiplier).ifPresent(e -> json.add("fall_damage_multiplier", e));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // A missing or unreadable key keeps the current field value; the result is then clamped to
        // at least 1.
        this.airborneThresholdTicks = Math.max(1, Adapters.INT.readJson(json.get("airborne_threshold_ticks")).orElse(Integer.valueOf(this.airborneThresholdTicks)));
        this.fatigueDurationTicks = Math.max(0, Adapters.INT.readJson(json.get("fatigue_duration_ticks")).orElse(Integer.valueOf(this.fatigueDurationTicks)));
        this.fallDamageMultiplier = Adapters.FLOAT.readJson(json.get("fall_damage_multiplier")).orElse(Float.valueOf(this.fallDamageMultiplier));
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            // Same keys as the JSON form, so both formats stay interchangeable with their readers.
            Adapters.INT.writeNbt(this.airborneThresholdTicks).ifPresent(e -> nbt.m_128365_("airborne_threshold_ticks", e));
            Adapters.INT.writeNbt(this.fatigueDurationTicks).ifPresent(e -> nbt.m_128365_("fatigue_duration_ticks", e));
            Adapters.FLOAT.writeNbt(this.fallDamageMultiplier).ifPresent(e -> nbt.m_128365_("fall_damage_multiplier", e));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // Clamps mirror readJson: threshold at least 1, duration at least 0, multiplier unclamped.
        this.airborneThresholdTicks = Math.max(1, Adapters.INT.readNbt(nbt.m_128423_("airborne_threshold_ticks")).orElse(Integer.valueOf(this.airborneThresholdTicks)));
        this.fatigueDurationTicks = Math.max(0, Adapters.INT.readNbt(nbt.m_128423_("fatigue_duration_ticks")).orElse(Integer.valueOf(this.fatigueDurationTicks)));
        this.fallDamageMultiplier = Adapters.FLOAT.readNbt(nbt.m_128423_("fall_damage_multiplier")).orElse(Float.valueOf(this.fallDamageMultiplier));
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // Field order here must match readBits exactly, after the parent's own bits.
        buffer.writeInt(this.airborneThresholdTicks);
        buffer.writeInt(this.fatigueDurationTicks);
        buffer.writeFloat(this.fallDamageMultiplier);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.airborneThresholdTicks = buffer.readInt();
        this.fatigueDurationTicks = buffer.readInt();
        this.fallDamageMultiplier = buffer.readFloat();
    }

    /**
     * Mutable per-player counters: airTicks counts the current unbroken airtime, fatigueTicks the
     * remaining window.
     */
    private static class VoidFatigueState {

        private int airTicks;
        private int fatigueTicks;

    }

}

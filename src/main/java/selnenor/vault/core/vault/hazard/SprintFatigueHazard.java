/*
 * Tracks a heat value for each player in this vault's world and punishes long sprints. At the end
 * of each tick for a server player, heat rises by heatPerTick while m_20142_ is true; otherwise it
 * falls by decayPerTick, stopping at 0. When heat reaches heatThreshold, m_36399_ is called with
 * the exhaustion amount, each configured HazardEffect is applied, and heat restarts from 0. The
 * heat map is the only state kept across ticks. The JSON, NBT and bit-buffer methods write and
 * read the same fields in the same order after the superclass data.
 */
package selnenor.vault.core.vault.hazard;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.SerializableAdapter;
import selnenor.vault.core.data.adapter.list.ListAdapter;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;

/**
 * While sprinting, heat accumulates; otherwise it decays.
 * Reaching the threshold adds food exhaustion, applies the configured effects and resets the heat.
 */
public class SprintFatigueHazard extends Hazard {
    /**
     * Wraps single HazardEffect values for the list adapter below, which also builds default
     * elements through the HazardEffect constructor.
     */
    private static final SerializableAdapter<HazardEffect, CompoundTag, JsonObject> EFFECT = new SerializableAdapter<>(HazardEffect::new, false);
    private static final ListAdapter<HazardEffect> EFFECTS = new ListAdapter<>(ArrayList::new, EFFECT, HazardEffect::new, true);

    /**
     * Effects are applied in list order each time the threshold is reached. With an empty list,
     * only the exhaustion is applied.
     */
    private List<HazardEffect> effects = List.of();
    private float heatPerTick = 1.0F;
    private float decayPerTick = 0.5F;
    private float heatThreshold = 100.0F;
    private float exhaustion = 2.0F;

    /**
     * Current heat for each player UUID; an absent entry counts as 0. Every processed tick writes
     * the entry back, so it stays present once a player has ticked in this world.
     */
    private final ConcurrentHashMap<UUID, Float> heat = new ConcurrentHashMap<>();

    @Override
    public void initServer(VirtualWorld world, Vault vault) {
        CommonEvents.PLAYER_TICK.at(TickEvent.Phase.END).register(vault, event -> {
            if (event.player.f_19853_ != world) {
                return;
            }

            Player eventPlayer = event.player;
            if (!(eventPlayer instanceof ServerPlayer player)) {
                return;
            }

            // The read, update and put all happen within one listener call per player tick.
            float playerHeat = heat.getOrDefault(player.m_142081_(), 0.0F);

            if (player.m_20142_()) {
                playerHeat += this.heatPerTick;
            } else {
                // Decay is clamped at 0, so resting cannot store negative heat. Sprinting has no
                // upper clamp; the threshold check below resets it instead.
                playerHeat = Math.max(0.0F, playerHeat - this.decayPerTick);
            }

            // Example with the defaults: 100 sprinting ticks in a row bring heat from 0 to 100,
            // which meets the threshold of 100 on the 100th tick. A player at 60 heat who stops
            // for 20 ticks drops to 50, and then needs 50 more sprinting ticks.
            if (playerHeat >= this.heatThreshold) {
                // Apply exhaustion
                player.m_36399_(this.exhaustion);

                // Apply effects
                this.effects.forEach(effect -> effect.applyTo(player));

                // Heat is set to 0 rather than reduced by the threshold, so any heat above the
                // threshold is dropped and the next trigger needs a full build-up.
                playerHeat = 0.0F;
            }

            // The value is stored after the threshold check, so a player who just triggered keeps
            // 0, not the value that crossed the threshold.
            heat.put(player.m_142081_(), playerHeat);
        });
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            EFFECTS.writeJson(this.effects).ifPresent(e -> json.add("effects", e));
            Adapters.FLOAT.writeJson(this.heatPerTick).ifPresent(e -> json.add("heat_per_tick", e));
            Adapters.FLOAT.writeJson(this.decayPerTick).ifPresent(e -> json.add("decay_per_tick", e));
            Adapters.FLOAT.writeJson(this.heatThreshold).ifPresent(e -> json.add("heat_threshold", e));
            Adapters.FLOAT.writeJson(this.exhaustion).ifPresent(e -> json.add("exhaustion", e));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.effects = EFFECTS.readJson(json.get("effects")).orElse(List.of());
        this.heatPerTick = Adapters.FLOAT.readJson(json.get("heat_per_tick")).orElse(this.heatPerTick);
        this.decayPerTick = Adapters.FLOAT.readJson(json.get("decay_per_tick")).orElse(this.decayPerTick);
        // The threshold is clamped to at least 1 here and in readNbt. The per-tick rates and
        // exhaustion are taken as read, and missing keys keep their current values. A missing
        // effects list becomes empty.
        this.heatThreshold = Math.max(1.0F, Adapters.FLOAT.readJson(json.get("heat_threshold")).orElse(this.heatThreshold));
        this.exhaustion = Adapters.FLOAT.readJson(json.get("exhaustion")).orElse(this.exhaustion);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            EFFECTS.writeNbt(this.effects).ifPresent(e -> nbt.m_128365_("effects", e));
            Adapters.FLOAT.writeNbt(this.heatPerTick).ifPresent(e -> nbt.m_128365_("heat_per_tick", e));
            Adapters.FLOAT.writeNbt(this.decayPerTick).ifPresent(e -> nbt.m_128365_("decay_per_tick", e));
            Adapters.FLOAT.writeNbt(this.heatThreshold).ifPresent(e -> nbt.m_128365_("heat_threshold", e));
            Adapters.FLOAT.writeNbt(this.exhaustion).ifPresent(e -> nbt.m_128365_("exhaustion", e));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.effects = EFFECTS.readNbt(nbt.m_128423_("effects")).orElse(List.of());
        this.heatPerTick = Adapters.FLOAT.readNbt(nbt.m_128423_("heat_per_tick")).orElse(this.heatPerTick);
        this.decayPerTick = Adapters.FLOAT.readNbt(nbt.m_128423_("decay_per_tick")).orElse(this.decayPerTick);
        this.heatThreshold = Math.max(1.0F, Adapters.FLOAT.readNbt(nbt.m_128423_("heat_threshold")).orElse(this.heatThreshold));
        this.exhaustion = Adapters.FLOAT.readNbt(nbt.m_128423_("exhaustion")).orElse(this.exhaustion);
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        EFFECTS.writeBits(this.effects, buffer);
        buffer.writeFloat(this.heatPerTick);
        buffer.writeFloat(this.decayPerTick);
        buffer.writeFloat(this.heatThreshold);
        buffer.writeFloat(this.exhaustion);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        // Reads the fields in the order writeBits writes them. The threshold is not clamped on
        // this path.
        super.readBits(buffer);
        this.effects = EFFECTS.readBits(buffer).orElse(List.of());
        this.heatPerTick = buffer.readFloat();
        this.decayPerTick = buffer.readFloat();
        this.heatThreshold = buffer.readFloat();
        this.exhaustion = buffer.readFloat();
    }
}

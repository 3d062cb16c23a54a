/*
 * Keeps a status effect on the players inside the room this risk is attached to. Entering adds the
 * player's id to affectedPlayers and applies the effect. Leaving removes the id and takes the
 * effect off. Each tick re-applies the effect to any tracked player whose check on the effect
 * returns false, and onRemove strips the effect from tracked players it can still find before
 * emptying the set. The effect and amplifier are saved as NBT, JSON or bits, always after the
 * parent's fields.
 */
package selnenor.vault.core.vault.greed.risk;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.Vault;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

public class GreedRiskEffect extends GreedRisk {
    /**
     * The longest duration an int allows, so the effect never runs out on its own; it only ends
     * through onPlayerLeave or onRemove.
     */
    private static final int EFFECT_DURATION = Integer.MAX_VALUE;

    @Getter private MobEffect effect;
    @Getter private int amplifier;
    /**
     * Holds the ids of players counted as inside; it is not saved by any of the write methods, so
     * it starts empty after a read.
     */
    @Getter private final Set<UUID> affectedPlayers = new HashSet<>();

    /**
     * Leaves the effect null until one of the read methods fills it; until then the apply and
     * remove helpers do nothing.
     */
    protected GreedRiskEffect() {
        super("", 0);
    }

    public GreedRiskEffect(String name, int colour, MobEffect effect, int amplifier) {
        super(name, colour);
        this.effect = effect;
        this.amplifier = amplifier;
    }

    @Override
    public void onApply(ServerLevel level, Vault vault, UUID attachedRoom) {
        // No special init needed
    }

    @Override
    public void onRemove(ServerLevel level, Vault vault, UUID attachedRoom) {
        // Remove effect from all affected players
        for (UUID playerId : new HashSet<>(this.affectedPlayers)) {
            ServerPlayer player = level.m_142572_().m_6846_().m_11259_(playerId);
            if (player != null) {
                this.removeEffectFromPlayer(player);
            }
        }
        this.affectedPlayers.clear();
    }

    @Override
    public void onPlayerEnter(ServerLevel level, Vault vault, UUID attachedRoom, ServerPlayer player) {
        // The id is recorded before the effect is applied, so onTick keeps restoring the effect
        // for as long as the player stays in the set.
        this.affectedPlayers.add(player.m_142081_());
        this.applyEffectToPlayer(player);
    }

    @Override
    public void onPlayerLeave(ServerLevel level, Vault vault, UUID attachedRoom, ServerPlayer player) {
        this.affectedPlayers.remove(player.m_142081_());
        this.removeEffectFromPlayer(player);
    }

    @Override
    public void onTick(ServerLevel level, Vault vault, UUID attachedRoom) {
        // Re-apply the effect to affected players who no longer have it
        for (UUID playerId : this.affectedPlayers) {
            // A null lookup result is skipped but the id stays tracked, so the effect is applied
            // again once the lookup finds that player.
            ServerPlayer player = level.m_142572_().m_6846_().m_11259_(playerId);
            if (player != null && !player.m_21023_(this.effect)) {
                this.applyEffectToPlayer(player);
            }
        }
    }

    private void applyEffectToPlayer(ServerPlayer player) {
        // A null effect, for example after a read with no "effect" entry, turns applying into a
        // no-op.
        if (this.effect == null) return;
        MobEffectInstance instance = new MobEffectInstance(
            this.effect,
            EFFECT_DURATION,
            this.amplifier,
            false, // ambient
            true,  // visible
            true   // showIcon
        );
        player.m_7292_(instance);
    }

    private void removeEffectFromPlayer(ServerPlayer player) {
        if (this.effect == null) return;
        player.m_21195_(this.effect);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            // The parent's tag is extended with "effect" and "amplifier"; if an adapter yields
            // nothing that key is left out, and if the parent yields nothing no tag is produced.
            Adapters.EFFECT.writeNbt(this.effect).ifPresent(tag -> nbt.m_128365_("effect", tag));
            Adapters.INT.writeNbt(this.amplifier).ifPresent(tag -> nbt.m_128365_("amplifier", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // Missing keys fall back to a null effect and an amplifier of 0.
        this.effect = Adapters.EFFECT.readNbt(nbt.m_128423_("effect")).orElse(null);
        this.amplifier = Adapters.INT.readNbt(nbt.m_128423_("amplifier")).orElse(0);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.EFFECT.writeJson(this.effect).ifPresent(element -> json.add("effect", element));
            Adapters.INT.writeJson(this.amplifier).ifPresent(element -> json.add("amplifier", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.effect = Adapters.EFFECT.readJson(json.get("effect")).orElse(null);
        this.amplifier = Adapters.INT.readJson(json.get("amplifier")).orElse(0);
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // The effect must be written before the amplifier, because readBits reads them in this
        // same order.
        Adapters.EFFECT.writeBits(this.effect, buffer);
        Adapters.INT.writeBits(this.amplifier, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.effect = Adapters.EFFECT.readBits(buffer).orElse(null);
        // Unlike the effect, a missing amplifier throws here instead of falling back to a default.
        this.amplifier = Adapters.INT.readBits(buffer).orElseThrow();
    }
}

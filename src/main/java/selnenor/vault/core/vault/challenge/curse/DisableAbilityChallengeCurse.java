/*
 * Curse that locks one ability for each player in the challenge and keeps a curse effect on them
 * while the challenge manager reports active. The ability id is copied from the config on the
 * first populate, and player UUIDs are tracked as players enter and leave. The lock itself lives
 * in ChallengeCurseHelper, so every lock placed by onPlayerEnter or onTick has to be lifted by
 * onPlayerLeave or onDetach. The ability id and the tracked list are saved in all three formats,
 * after the base curse data.
 */
package selnenor.vault.core.vault.challenge.curse;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.list.ListAdapter;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.challenge.base.ChallengeManager;
import selnenor.vault.init.ModEffects;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;

/**
 * Challenge curse that:
 * - Applies an ability disabled effect from the Challenge Room per player continuously
 * - Sets the ability lock for the specified player
 */
public class DisableAbilityChallengeCurse extends ChallengeCurse<DisableAbilityChallengeCurse.Config> {
    /**
     * Adapter for the tracked-player list, shared by all three serialization formats.
     */
    private static final ListAdapter<UUID> UUID_LIST = Adapters.ofArrayList(Adapters.UUID);
    
    /**
     * Runtime copy of the config's ability id, null until the first populate; while it is null, no
     * hook locks the ability or applies the effect.
     */
    private String abilityId;
    /**
     * Stored as UUIDs and resolved through the server each time they are used; onPlayerEnter keeps
     * the list free of duplicates.
     */
    private final List<UUID> players = new ArrayList<>();

    /**
     * No-argument form used by the type adapter's registration.
     */
    public DisableAbilityChallengeCurse() {
        super(new Config());
    }

    public DisableAbilityChallengeCurse(Config config) {
        super(config);
    }

    @Override
    public boolean onPopulate(RandomSource random, int vaultLevel) {
        // The base returns false only on the first call, so this setup runs once; a later populate
        // keeps the existing id and players and returns true.
        if (!super.onPopulate(random, vaultLevel)) {
            this.abilityId = this.getConfig().abilityId;
            this.players.clear();
            return false;
        }

        return true;
    }

    @Override
    public void onPlayerEnter(ServerLevel world, ChallengeManager manager, ServerPlayer player) {
        // The player is tracked even while the challenge is inactive, so onTick can apply the
        // curse once the challenge becomes active.
        if (!this.players.contains(player.m_142081_())) {
            this.players.add(player.m_142081_());
        }

        // Only apply the curse while the challenge is active
        if (this.abilityId != null && manager.isActive()) {
            ChallengeCurseHelper.disableAbility(player.m_142081_(), this.abilityId);
            // The effect has a 200-tick duration and amplifier 0; onTick renews it every tick
            // while the challenge is active, so it only runs down after that stops.
            player.m_7292_(new MobEffectInstance(ModEffects.CHALLENGE_ROOM_CURSE, 200, 0, true, false, true));
        }
    }

    @Override
    public void onPlayerLeave(ServerLevel world, ChallengeManager manager, ServerPlayer player) {
        // The effect is removed, and the lock is lifted whenever an ability id is set, even if the
        // challenge is inactive or the player was never tracked.
        this.players.remove(player.m_142081_());

        if (this.abilityId != null) {
            ChallengeCurseHelper.enableAbility(player.m_142081_(), this.abilityId);
        }
        player.m_21195_(ModEffects.CHALLENGE_ROOM_CURSE);
    }

    @Override
    public void onTick(ServerLevel world, ChallengeManager manager) {
        if (this.abilityId == null) {
            return; // No ability to disable, exit immediately
        }

        // Only apply the curse while the challenge is active
        if (!manager.isActive()) {
            // Returning here leaves existing locks in place; only onPlayerLeave or onDetach lifts
            // them.
            return;
        }

        // Keep refreshing the curse effect on all tracked players
        for (UUID uuid : this.players) {
            // Resolves each UUID through the server; a null result skips that player for this tick
            // but keeps the UUID tracked.
            ServerPlayer player = world.m_142572_().m_6846_().m_11259_(uuid);
            if (player == null) {
                continue;
            }
            
            // Both the ability lock and the effect are renewed here.
            ChallengeCurseHelper.disableAbility(player.m_142081_(), this.abilityId);
            player.m_7292_(new MobEffectInstance(ModEffects.CHALLENGE_ROOM_CURSE, 200, 0, true, false, true));
        }
    }

    @Override
    public void onDetach(ServerLevel world, ChallengeManager manager) {
        super.onDetach(world, manager);

        // Lifts the lock and removes the effect for each tracked player the server resolves.
        this.players.stream()
                .map(uuid -> world.m_142572_().m_6846_().m_11259_(uuid))
                .filter(Objects::nonNull)
                .forEach(player -> {
                    if (this.abilityId != null) {
                        ChallengeCurseHelper.enableAbility(player.m_142081_(), this.abilityId);
                    }
                    player.m_21195_(ModEffects.CHALLENGE_ROOM_CURSE);
                });
        // The list is emptied even for UUIDs that resolved to null.
        this.players.clear();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // Uses the same layout as writeJson below.
        return super.writeNbt().map(nbt -> {
            Adapters.UTF_8.writeNbt(this.abilityId).ifPresent(n -> nbt.m_128365_("abilityId", n));
            UUID_LIST.writeNbt(this.players).ifPresent(n -> nbt.m_128365_("players", n));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // In the flat unpopulated layout, super.readNbt has already read the config from this same
        // top-level tag, so the config and this field take their ability id from the same
        // "abilityId" entry.
        this.abilityId = Adapters.UTF_8.readNbt(nbt.m_128423_("abilityId")).orElse(null);
        // Clears the list first so a reload replaces it instead of appending; a missing "players"
        // entry gives an empty list.
        this.players.clear();
        this.players.addAll(UUID_LIST.readNbt(nbt.m_128423_("players")).orElseGet(ArrayList::new));
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            // JsonObject.add replaces an existing member, so in the flat unpopulated layout this
            // value takes the config's "abilityId" slot whenever the adapter yields one.
            Adapters.UTF_8.writeJson(this.abilityId).ifPresent(n -> json.add("abilityId", n));
            UUID_LIST.writeJson(this.players).ifPresent(n -> json.add("players", n));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.abilityId = Adapters.UTF_8.readJson(json.get("abilityId")).orElse(null);
        this.players.clear();
        this.players.addAll(UUID_LIST.readJson(json.get("players")).orElseGet(ArrayList::new));
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        // Wire order is the base data, then abilityId, then players; readBits reads them in the
        // same order.
        super.writeBits(buffer);
        Adapters.UTF_8.writeBits(this.abilityId, buffer);
        UUID_LIST.writeBits(this.players, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.abilityId = Adapters.UTF_8.readBits(buffer).orElse(null);
        this.players.clear();
        this.players.addAll(UUID_LIST.readBits(buffer).orElseGet(ArrayList::new));
    }

    /**
     * Holds the ability to lock, which is copied into the curse on the first populate.
     */
    public static class Config extends ChallengeCurse.Config {
        private String abilityId;

        public Config() {
            super();
        }

        /**
         * Sets the ability id directly; displayName stays null.
         */
        public Config(String abilityId) {
            super();
            this.abilityId = abilityId;
        }

        @Override
        public Optional<JsonObject> writeJson() {
            return super.writeJson().map(json -> {
                Adapters.UTF_8.writeJson(this.abilityId).ifPresent(n -> json.add("abilityId", n));
                return json;
            });
        }

        @Override
        public void readJson(JsonObject json) {
            super.readJson(json);
            this.abilityId = Adapters.UTF_8.readJson(json.get("abilityId")).orElse(null);
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            return super.writeNbt().map(nbt -> {
                Adapters.UTF_8.writeNbt(this.abilityId).ifPresent(n -> nbt.m_128365_("abilityId", n));
                return nbt;
            });
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            super.readNbt(nbt);
            this.abilityId = Adapters.UTF_8.readNbt(nbt.m_128423_("abilityId")).orElse(null);
        }

        @Override
        public void writeBits(BitBuffer buffer) {
            super.writeBits(buffer);
            // Written after displayName, in the same order readBits reads it back.
            Adapters.UTF_8.writeBits(this.abilityId, buffer);
        }

        @Override
        public void readBits(BitBuffer buffer) {
            super.readBits(buffer);
            this.abilityId = Adapters.UTF_8.readBits(buffer).orElse(null);
        }
    }
}

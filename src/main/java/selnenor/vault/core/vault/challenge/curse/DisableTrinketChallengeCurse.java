/*
 * Disables one configured trinket for every player tracked in the challenge room and marks them
 * with the room-curse effect. onPopulate copies the trinket id from the config. onPlayerEnter
 * records each player's UUID in a shared list, and while the manager is active onTick re-disables
 * the trinket and renews a 200-tick marker for each listed player who resolves to a ServerPlayer.
 * onPlayerLeave and onDetach call ChallengeCurseHelper.enableTrinket, pass the marker effect to
 * m_21195_, and drop those players from the list. The trinket id and the player list are saved and
 * loaded through NBT, JSON and a bit buffer.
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;

public class DisableTrinketChallengeCurse extends ChallengeCurse<DisableTrinketChallengeCurse.Config> {

    /**
     * One shared adapter serves every read and write of "players", so NBT, JSON and bits all store
     * the list the same way.
     */
    private static final ListAdapter<UUID> UUID_LIST = Adapters.ofArrayList(Adapters.UUID);

    /**
     * Null means no trinket: the disable and enable steps are then skipped, and the curse only
     * tracks players and clears their marker. It is set by onPopulate or by any read.
     */
    private ResourceLocation trinketId;
    /**
     * UUIDs of players currently in the room. onPlayerEnter keeps it free of duplicates and
     * onDetach empties it; it is final, so reads refill it in place.
     */
    private final List<UUID> players = new ArrayList<>();

    public DisableTrinketChallengeCurse() {
        super(new Config());
    }

    public DisableTrinketChallengeCurse(Config config) {
        super(config);
    }

    @Override
    public boolean onPopulate(RandomSource random, int vaultLevel) {
        // The config is copied only when the base onPopulate returns false. When it returns true,
        // the current trinket id and players stay as they are. The false result is passed on
        // unchanged.
        if (!super.onPopulate(random, vaultLevel)) {
            this.trinketId = this.getConfig().trinketId;
            // Clearing drops players from any earlier state, so the copied id starts with nobody
            // tracked.
            this.players.clear();
            return false;
        }

        return true;
    }

    @Override
    public void onPlayerEnter(ServerLevel world, ChallengeManager manager, ServerPlayer player) {
        // The contains check stops a repeat entry from adding a second copy, so onTick visits each
        // player once and a single remove in onPlayerLeave is enough.
        if (!this.players.contains(player.m_142081_())) {
            this.players.add(player.m_142081_());
        }

        // The player is recorded even with no trinket or an inactive manager, so leaving or
        // detaching still clears their marker. Applying here affects them at once instead of from
        // the next tick.
        if (this.trinketId != null && manager.isActive()) {
            ChallengeCurseHelper.disableTrinket(player.m_142081_(), this.trinketId);
            // Marker settings are 200 ticks, amplifier 0, ambient, particles hidden and icon
            // shown. onTick renews it, so it runs out only after renewal stops.
            player.m_7292_(new MobEffectInstance(
                    ModEffects.CHALLENGE_ROOM_CURSE, 200, 0, true, false, true
            ));
        }
    }

    @Override
    public void onPlayerLeave(ServerLevel world, ChallengeManager manager, ServerPlayer player) {
        // Once the player is removed, onTick no longer re-disables their trinket.
        this.players.remove(player.m_142081_());

        if (this.trinketId != null) {
            ChallengeCurseHelper.enableTrinket(player.m_142081_(), this.trinketId);
        }

        // The marker is passed to m_21195_ even with no trinket set, matching onPlayerEnter, which
        // records every player.
        player.m_21195_(ModEffects.CHALLENGE_ROOM_CURSE);
    }

    @Override
    public void onTick(ServerLevel world, ChallengeManager manager) {
        // With no trinket the marker is never renewed. Like onPlayerEnter, this loop runs only
        // while the manager is active.
        if (this.trinketId == null || !manager.isActive()) {
            return;
        }

        // UUIDs that m_11259_ cannot resolve are skipped but kept, so a player who comes back is
        // handled again on a later tick.
        for (UUID uuid : this.players) {
            ServerPlayer player = world.m_142572_().m_6846_().m_11259_(uuid);

            if (player == null) {
                continue;
            }

            // This repeats on every active tick, so the 200-tick marker is renewed long before it
            // can run out.
            ChallengeCurseHelper.disableTrinket(player.m_142081_(), this.trinketId);
            player.m_7292_(new MobEffectInstance(
                    ModEffects.CHALLENGE_ROOM_CURSE, 200, 0, true, false, true
            ));
        }
    }

    @Override
    public void onDetach(ServerLevel world, ChallengeManager manager) {
        // The base detach runs before the players are released.
        super.onDetach(world, manager);

        // Players who resolve to null get neither enableTrinket nor the marker call, but the clear
        // below still drops their UUIDs.
        this.players.stream()
                .map(world.m_142572_().m_6846_()::m_11259_)
                .filter(Objects::nonNull)
                .forEach(player -> {
                    if (this.trinketId != null) {
                        ChallengeCurseHelper.enableTrinket(player.m_142081_(), this.trinketId);
                    }

                    player.m_21195_(ModEffects.CHALLENGE_ROOM_CURSE);
                });

        this.players.clear();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // If the base writeNbt is empty, nothing from this class is written. The keys here are the
        // ones readNbt looks up.
        return super.writeNbt().map(nbt -> {
            Adapters.IDENTIFIER.writeNbt(this.trinketId).ifPresent(tag -> nbt.m_128365_("trinketId", tag));
            UUID_LIST.writeNbt(this.players).ifPresent(tag -> nbt.m_128365_("players", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // If the adapter yields nothing, trinketId becomes null and the curse stops disabling
        // trinkets.
        this.trinketId = Adapters.IDENTIFIER.readNbt(nbt.m_128423_("trinketId")).orElse(null);
        this.players.clear();
        // The read replaces the list rather than merging into it. An absent or unreadable list
        // leaves it empty.
        this.players.addAll(UUID_LIST.readNbt(nbt.m_128423_("players")).orElseGet(ArrayList::new));
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.IDENTIFIER.writeJson(this.trinketId).ifPresent(element -> json.add("trinketId", element));
            UUID_LIST.writeJson(this.players).ifPresent(element -> json.add("players", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.trinketId = Adapters.IDENTIFIER.readJson(json.get("trinketId")).orElse(null);
        this.players.clear();
        this.players.addAll(UUID_LIST.readJson(json.get("players")).orElseGet(ArrayList::new));
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // The buffer carries no keys, so the order super, trinket id, players must match readBits
        // exactly.
        Adapters.IDENTIFIER.writeBits(this.trinketId, buffer);
        UUID_LIST.writeBits(this.players, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.trinketId = Adapters.IDENTIFIER.readBits(buffer).orElse(null);
        this.players.clear();
        this.players.addAll(UUID_LIST.readBits(buffer).orElseGet(ArrayList::new));
    }

    /**
     * The config holds only the trinket id. The no-argument constructor leaves it null, so a curse
     * populated from it never disables anything.
     */
    public static class Config extends ChallengeCurse.Config {

        private ResourceLocation trinketId;

        public Config() {
        }

        public Config(ResourceLocation trinketId) {
            this.trinketId = trinketId;
        }

        @Override
        public Optional<JsonObject> writeJson() {
            return super.writeJson().map(json -> {
                Adapters.IDENTIFIER.writeJson(this.trinketId).ifPresent(element -> json.add("trinketId", element));
                return json;
            });
        }

        @Override
        public void readJson(JsonObject json) {
            super.readJson(json);
            // A missing key resets the id to null instead of keeping the previous one.
            this.trinketId = Adapters.IDENTIFIER.readJson(json.get("trinketId")).orElse(null);
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            return super.writeNbt().map(nbt -> {
                Adapters.IDENTIFIER.writeNbt(this.trinketId).ifPresent(tag -> nbt.m_128365_("trinketId", tag));
                return nbt;
            });
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            super.readNbt(nbt);
            this.trinketId = Adapters.IDENTIFIER.readNbt(nbt.m_128423_("trinketId")).orElse(null);
        }

        @Override
        public void writeBits(BitBuffer buffer) {
            super.writeBits(buffer);
            Adapters.IDENTIFIER.writeBits(this.trinketId, buffer);
        }

        @Override
        public void readBits(BitBuffer buffer) {
            super.readBits(buffer);
            this.trinketId = Adapters.IDENTIFIER.readBits(buffer).orElse(null);
        }

    }

}

/*
 * Makes a challenge curse that adds a rolled amount to one player stat for the players it tracks.
 * Populating copies the stat from its Config and rolls the amount from the Config's FloatRoll.
 * Attaching registers a stat listener under the manager's UUID, and detaching releases that same
 * key, so the two must pair. Entering and leaving players add and remove their UUIDs in a list
 * that the listener reads on every event. The stat, amount and list are saved and restored through
 * NBT, JSON and bit buffers after the base class's own fields.
 */
package selnenor.vault.core.vault.challenge.curse;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.data.adapter.list.ListAdapter;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.challenge.base.ChallengeManager;
import selnenor.vault.core.world.roll.FloatRoll;
import selnenor.vault.util.calc.PlayerStat;
import selnenor.vault.world.data.ServerVaults;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class PlayerStatChallengeCurse extends ChallengeCurse<PlayerStatChallengeCurse.Config> {
    public static final EnumAdapter<PlayerStat> PLAYER_STAT_ADAPTER = Adapters.ofEnum(PlayerStat.class, EnumAdapter.Mode.NAME);
    public static final ListAdapter<UUID> UUID_LIST = Adapters.ofArrayList(Adapters.UUID);

    /**
     * Rolled state, filled by onPopulate or by any of the read methods. The attached listener
     * reads these fields at each event, so a later read changes what the listener sees without
     * registering again.
     */
    private PlayerStat stat;
    private float value;
    /**
     * UUIDs of players who entered and have not left. onPlayerEnter keeps the list free of
     * duplicates, so a single remove in onPlayerLeave clears a player.
     */
    private List<UUID> players = new ArrayList<>();

    public PlayerStatChallengeCurse() {
        super(new Config());
    }

    public PlayerStatChallengeCurse(Config config) {
        super(config);
    }

    @Override
    public boolean onPopulate(RandomSource random, int vaultLevel) {
        // The fields are set only when the base populate reports false, and that false is passed
        // on; a true result leaves stat, value and players as they were.
        if (!super.onPopulate(random, vaultLevel)) {
            this.stat = this.getConfig().stat;
            // There is one roll per populate, shared by every tracked player; for example, a roll
            // of 0.5 turns a stat value of 2.0 into 2.5 in the listener.
            this.value = this.getConfig().value.get(random);
            this.players = new ArrayList<>();

            return false;
        }

        return true;
    }

    @Override
    public void onAttach(ServerLevel world, ChallengeManager manager) {
        // Without a vault for this world no listener is registered, while onDetach still releases
        // the key.
        Vault vault = ServerVaults.get(world).orElse(null);

        if (vault == null) {
            return;
        }

        // A player's stat changes only if the event is for this curse's stat and carries an
        // entity, and that entity's UUID is both among the vault's listeners and in players.
        CommonEvents.PLAYER_STAT.register(manager.getUuid(), data -> {
            if (data.getStat() != this.stat) {
                return;
            }

            if (data.getEntity() == null) {
                return;
            }

            if (!vault.get(Vault.LISTENERS).contains(data.getEntity().m_142081_())) {
                return;
            }

            if (!this.players.contains(data.getEntity().m_142081_())) {
                return;
            }

            data.setValue(data.getValue() + this.value);
        });
    }

    @Override
    public void onDetach(ServerLevel world, ChallengeManager manager) {
        CommonEvents.PLAYER_STAT.release(manager.getUuid());
    }

    @Override
    public void onPlayerEnter(ServerLevel world, ChallengeManager manager, ServerPlayer player) {
        // The contains check stops a player who enters again from being added twice, which would
        // leave one copy after a single leave.
        if (!this.players.contains(player.m_142081_())) {
            this.players.add(player.m_142081_());
        }
    }

    @Override
    public void onPlayerLeave(ServerLevel world, ChallengeManager manager, ServerPlayer player) {
        this.players.remove(player.m_142081_());
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            PLAYER_STAT_ADAPTER.writeNbt(this.stat).ifPresent(tag -> nbt.m_128365_("stat", tag));
            Adapters.FLOAT.writeNbt(this.value).ifPresent(tag -> nbt.m_128365_("value", tag));
            UUID_LIST.writeNbt(this.players).ifPresent(tag -> nbt.m_128365_("players", tag));

            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);

        // Stat and value must be present or orElseThrow throws; a missing player list becomes
        // empty.
        this.stat = PLAYER_STAT_ADAPTER.readNbt(nbt.m_128423_("stat")).orElseThrow();
        this.value = Adapters.FLOAT.readNbt(nbt.m_128423_("value")).orElseThrow();
        this.players = UUID_LIST.readNbt(nbt.m_128423_("players")).orElse(new ArrayList<>());
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            // An unpopulated curse is its flat config: its rolled fields would overwrite the
            // config's "stat" and "value".
            if (!this.isPopulated()) {
                return json;
            }

            PLAYER_STAT_ADAPTER.writeJson(this.stat).ifPresent(tag -> json.add("stat", tag));
            Adapters.FLOAT.writeJson(this.value).ifPresent(tag -> json.add("value", tag));
            UUID_LIST.writeJson(this.players).ifPresent(tag -> json.add("players", tag));

            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);

        // This mirrors writeJson: an unpopulated curse's JSON holds only config fields, so the
        // rolled fields are not read from it.
        if (!this.isPopulated()) {
            return;
        }

        this.stat = PLAYER_STAT_ADAPTER.readJson(json.get("stat")).orElseThrow();
        this.value = Adapters.FLOAT.readJson(json.get("value")).orElseThrow();
        this.players = UUID_LIST.readJson(json.get("players")).orElse(new ArrayList<>());
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);

        // These are written after the base fields in the order stat, value, players, and readBits
        // must read them in this same order.
        PLAYER_STAT_ADAPTER.writeBits(this.stat, buffer);
        Adapters.FLOAT.writeBits(this.value, buffer);
        UUID_LIST.writeBits(this.players, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);

        this.stat = PLAYER_STAT_ADAPTER.readBits(buffer).orElseThrow();
        this.value = Adapters.FLOAT.readBits(buffer).orElseThrow();
        this.players = UUID_LIST.readBits(buffer).orElse(new ArrayList<>());
    }

    /**
     * The template for the curse is a fixed stat plus a FloatRoll from which each populate draws
     * the amount. Its serializers store the roll itself, not a rolled number.
     */
    public static class Config extends ChallengeCurse.Config {
        public PlayerStat stat;
        public FloatRoll value;

        public Config() {

        }

        public Config(PlayerStat stat, FloatRoll value) {
            this.stat = stat;
            this.value = value;
        }

        @Override
        public Optional<JsonObject> writeJson() {
            return super.writeJson().map(json -> {
                PLAYER_STAT_ADAPTER.writeJson(this.stat).ifPresent(tag -> json.add("stat", tag));
                Adapters.FLOAT_ROLL.writeJson(this.value).ifPresent(tag -> json.add("value", tag));

                return json;
            });
        }

        @Override
        public void readJson(JsonObject json) {
            super.readJson(json);

            // Both keys are required; a missing or unreadable one throws.
            this.stat = PLAYER_STAT_ADAPTER.readJson(json.get("stat")).orElseThrow();
            this.value = Adapters.FLOAT_ROLL.readJson(json.get("value")).orElseThrow();
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            return super.writeNbt().map(nbt -> {
                PLAYER_STAT_ADAPTER.writeNbt(this.stat).ifPresent(tag -> nbt.m_128365_("stat", tag));
                Adapters.FLOAT_ROLL.writeNbt(this.value).ifPresent(tag -> nbt.m_128365_("value", tag));

                return nbt;
            });
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            super.readNbt(nbt);

            this.stat = PLAYER_STAT_ADAPTER.readNbt(nbt.m_128423_("stat")).orElseThrow();
            this.value = Adapters.FLOAT_ROLL.readNbt(nbt.m_128423_("value")).orElseThrow();
        }

        @Override
        public void writeBits(BitBuffer buffer) {
            super.writeBits(buffer);

            PLAYER_STAT_ADAPTER.writeBits(this.stat, buffer);
            Adapters.FLOAT_ROLL.writeBits(this.value, buffer);
        }

        @Override
        public void readBits(BitBuffer buffer) {
            super.readBits(buffer);

            this.stat = PLAYER_STAT_ADAPTER.readBits(buffer).orElseThrow();
            this.value = Adapters.FLOAT_ROLL.readBits(buffer).orElseThrow();
        }
    }
}

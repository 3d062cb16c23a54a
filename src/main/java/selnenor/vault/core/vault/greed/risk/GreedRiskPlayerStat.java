/*
 * Adds a fixed amount to one player stat for players inside the attached room. onApply registers a
 * listener on the player stat event under a fresh random id. The listener changes the value only
 * when the stat matches, an entity is present, and that entity's id is in affectedPlayers.
 * Entering and leaving keep that set up to date, and onRemove releases the listener and empties
 * the set. The stat and addend are saved in three formats, while the event id and the player set
 * are not.
 */
package selnenor.vault.core.vault.greed.risk;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.util.calc.PlayerStat;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class GreedRiskPlayerStat extends GreedRisk {
    @Getter private PlayerStat stat;
    @Getter private float addend;
    /**
     * Stays null before onApply and after onRemove, and is the key needed to release the listener.
     */
    @Getter private UUID eventId;
    @Getter private final Set<UUID> affectedPlayers = new HashSet<>();

    /**
     * Stores the stat through an enum adapter in NAME mode.
     */
    private static final EnumAdapter<PlayerStat> PLAYER_STAT_ADAPTER = Adapters.ofEnum(PlayerStat.class, EnumAdapter.Mode.NAME);

    protected GreedRiskPlayerStat() {
        super("", 0);
    }

    public GreedRiskPlayerStat(String name, int colour, PlayerStat stat, float addend) {
        super(name, colour);
        this.stat = stat;
        this.addend = addend;
    }

    @Override
    public void onApply(ServerLevel level, Vault vault, UUID attachedRoom) {
        // onApply and onRemove must come in pairs, since each apply overwrites eventId and
        // onRemove releases only the listener stored under the current id.
        this.eventId = UUID.randomUUID();
        CommonEvents.PLAYER_STAT.register(this.eventId, data -> {
            if (data.getStat() != this.stat) return;
            if (data.getEntity() == null) return;
            if (!this.affectedPlayers.contains(data.getEntity().m_142081_())) return;
            // For example, with an addend of 2.5 a stat value of 10 becomes 12.5, and a negative
            // addend lowers the value instead.
            data.setValue(data.getValue() + this.addend);
        });
    }

    @Override
    public void onRemove(ServerLevel level, Vault vault, UUID attachedRoom) {
        // The null check means that calling onRemove again, or without a prior onApply, releases
        // nothing.
        if (this.eventId != null) {
            CommonEvents.PLAYER_STAT.release(this.eventId);
            this.eventId = null;
        }
        this.affectedPlayers.clear();
    }

    @Override
    public void onPlayerEnter(ServerLevel level, Vault vault, UUID attachedRoom, ServerPlayer player) {
        // Only records membership; the bonus itself appears when the stat event fires for this
        // player.
        this.affectedPlayers.add(player.m_142081_());
    }

    @Override
    public void onPlayerLeave(ServerLevel level, Vault vault, UUID attachedRoom, ServerPlayer player) {
        this.affectedPlayers.remove(player.m_142081_());
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            PLAYER_STAT_ADAPTER.writeNbt(this.stat).ifPresent(tag -> nbt.m_128365_("stat", tag));
            Adapters.FLOAT.writeNbt(this.addend).ifPresent(tag -> nbt.m_128365_("addend", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // Missing keys default to a null stat and an addend of 0, and an addend of 0 leaves
        // matched values unchanged.
        this.stat = PLAYER_STAT_ADAPTER.readNbt(nbt.m_128423_("stat")).orElse(null);
        this.addend = Adapters.FLOAT.readNbt(nbt.m_128423_("addend")).orElse(0f);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            PLAYER_STAT_ADAPTER.writeJson(this.stat).ifPresent(element -> json.add("stat", element));
            Adapters.FLOAT.writeJson(this.addend).ifPresent(element -> json.add("addend", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.stat = PLAYER_STAT_ADAPTER.readJson(json.get("stat")).orElse(null);
        this.addend = Adapters.FLOAT.readJson(json.get("addend")).orElse(0f);
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // The stat must be written before the addend, matching the order readBits uses.
        PLAYER_STAT_ADAPTER.writeBits(this.stat, buffer);
        Adapters.FLOAT.writeBits(this.addend, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.stat = PLAYER_STAT_ADAPTER.readBits(buffer).orElse(null);
        // A missing addend throws here, whereas a missing stat falls back to null.
        this.addend = Adapters.FLOAT.readBits(buffer).orElseThrow();
    }
}

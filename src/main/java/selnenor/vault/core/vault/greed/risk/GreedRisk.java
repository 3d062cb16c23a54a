/*
 * Defines the abstract base for a greed risk that is attached to a room of a vault and reacts to
 * that room's events through hooks that take the level, the vault and the room id. Subclasses must
 * supply onApply and onRemove. The tick, player and room-complete hooks do nothing by default, and
 * canBeRemoved returns true. Name, colour and time go through NBT, JSON and a bit buffer, and
 * subclasses extend each of these methods by calling super first. ADAPTER turns a type key into
 * one of four concrete subclasses.
 */
package selnenor.vault.core.vault.greed.risk;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.TypeSupplierAdapter;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.greed.risk.time.GreedRiskTime;

import java.util.Optional;
import java.util.UUID;

import lombok.Getter;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

@Getter
public abstract class GreedRisk implements ISerializable<CompoundTag, JsonObject> {
    private String name;
    private int colour;
    /**
     * Only the read methods here assign this field, so a risk made through the constructor holds
     * null until one of them runs.
     */
    private GreedRiskTime<?> time;

    public GreedRisk(String name, int colour) {
        this.name = name;
        this.colour = colour;
    }

    /**
     * Subclasses must implement both onApply and onRemove; the other hooks below may be left as
     * they are.
     */
    public abstract void onApply(ServerLevel level, Vault vault, UUID attachedRoom);

    public abstract void onRemove(ServerLevel level, Vault vault, UUID attachedRoom);

    public void onTick(ServerLevel level, Vault vault, UUID attachedRoom) {}

    public void onPlayerEnter(ServerLevel level, Vault vault, UUID attachedRoom, ServerPlayer player) {}

    public void onPlayerLeave(ServerLevel level, Vault vault, UUID attachedRoom, ServerPlayer player) {}

    public void onPlayerDeath(ServerLevel level, Vault vault, UUID attachedRoom, ServerPlayer player) {}

    public void onRoomComplete(ServerLevel level, Vault vault, UUID attachedRoom) {}

    /**
     * Whether this risk may be removed from its attached room.
     * Defaults to true.
     */
    public boolean canBeRemoved(ServerLevel level, Vault vault, UUID attachedRoom) {
        return true;
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag tag = new CompoundTag();
        // Each adapter returns an Optional, so a key is put into the tag only when the adapter
        // yields a value.
        Adapters.UTF_8.writeNbt(this.name).ifPresent(nbt -> tag.m_128365_("name", nbt));
        Adapters.INT.writeNbt(this.colour).ifPresent(nbt -> tag.m_128365_("colour", nbt));
        GreedRiskTime.ADAPTER.writeNbt(this.time).ifPresent(nbt -> tag.m_128365_("time", nbt));
        return Optional.of(tag);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        // Missing or unreadable entries fall back to an empty name, colour -1 and a null time.
        this.name = Adapters.UTF_8.readNbt(nbt.m_128423_("name")).orElse("");
        this.colour = Adapters.INT.readNbt(nbt.m_128423_("colour")).orElse(-1);
        this.time = GreedRiskTime.ADAPTER.readNbt(nbt.m_128423_("time")).orElse(null);
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        // Field order is the wire format: readBits consumes name, colour and time in this order,
        // and subclass fields follow after these.
        Adapters.UTF_8.writeBits(this.name, buffer);
        Adapters.INT.writeBits(this.colour, buffer);
        GreedRiskTime.ADAPTER.writeBits(this.time, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        this.name = Adapters.UTF_8.readBits(buffer).orElse("");
        this.colour = Adapters.INT.readBits(buffer).orElse(-1);
        this.time = GreedRiskTime.ADAPTER.readBits(buffer).orElse(null);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject json = new JsonObject();
        Adapters.UTF_8.writeJson(this.name).ifPresent(nbt -> json.add("name", nbt));
        Adapters.INT.writeJson(this.colour).ifPresent(nbt -> json.add("colour", nbt));
        GreedRiskTime.ADAPTER.writeJson(this.time).ifPresent(nbt -> json.add("time", nbt));
        return Optional.of(json);
    }

    @Override
    public void readJson(JsonObject json) {
        // The defaults match readNbt, so both sources give the same values for absent fields.
        this.name = Adapters.UTF_8.readJson(json.get("name")).orElse("");
        this.colour = Adapters.INT.readJson(json.get("colour")).orElse(-1);
        this.time = GreedRiskTime.ADAPTER.readJson(json.get("time")).orElse(null);
    }

    /**
     * A single shared instance serves every read and write of a risk whose concrete type must be
     * chosen from its data.
     */
    public static final Adapter ADAPTER = new Adapter();

    public static class Adapter extends TypeSupplierAdapter<GreedRisk> {
        public Adapter() {
            // Serialized risks carry their kind under the "type" key. Each register call ties a
            // key to a class and a no-argument constructor, and the read methods fill that empty
            // instance afterwards.
            super("type", true);
            this.register("modifier", GreedRiskVaultModifier.class, GreedRiskVaultModifier::new);
            this.register("player_stat", GreedRiskPlayerStat.class, GreedRiskPlayerStat::new);
            this.register("attribute", GreedRiskAttribute.class, GreedRiskAttribute::new);
            this.register("effect", GreedRiskEffect.class, GreedRiskEffect::new);
        }
    }
}

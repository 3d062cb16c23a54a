/*
 * Implements a risk that gives each player entering the attached room an attribute modifier and
 * takes it off again when they leave or when the risk is removed. onApply must run first, because
 * it draws the random base id from which each per-player modifier id is derived; onRemove clears
 * that id again. The set of entered players lets onRemove reach those who are still online.
 * Serialization adds the attribute id, amount and operation to the base fields, and NBT also keeps
 * the base id so the same modifier ids are derived after a reload.
 */
package selnenor.vault.core.vault.greed.risk;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.Vault;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.registries.ForgeRegistries;

@Getter
public class GreedRiskAttribute extends GreedRisk {
    // Used by the type adapter before reading serialized data
    protected GreedRiskAttribute() {
        super("", 0);
    }

    public GreedRiskAttribute(String name, int colour, ResourceLocation attributeId, double amount, AttributeModifier.Operation operation) {
        super(name, colour);
        this.attributeId = attributeId;
        this.amount = amount;
        this.operation = operation;
    }

    /**
     * Every hook looks this id up in the Forge attribute registry. If no attribute is registered
     * under it, those hooks return without doing anything.
     */
    private ResourceLocation attributeId;
    private double amount;
    private AttributeModifier.Operation operation;
    /**
     * This set is not written by any serializer below; modifierBaseId is written to NBT only.
     * After a load the set only reflects players who entered since then.
     */
    private final Set<UUID> affectedPlayers = new java.util.HashSet<>();
    /**
     * This is null until onApply and null again after onRemove; getModifierId needs it to be set.
     */
    private UUID modifierBaseId;

    @Override
    public void onApply(ServerLevel level, Vault vault, UUID attachedRoom) {
        // Each application draws a fresh value, so the modifier ids of one application differ from
        // those of the next.
        this.modifierBaseId = UUID.randomUUID();
    }

    @Override
    public void onRemove(ServerLevel level, Vault vault, UUID attachedRoom) {
        Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(this.attributeId);
        // With no registered attribute, the set and the base id are left unchanged.
        if (attribute == null) return;
        // Offline players are skipped and dropped from the set by the clear below; they saved no
        // modifier.
        for (UUID playerId : new HashSet<>(this.affectedPlayers)) {
            // Players for whom this lookup gives null are skipped.
            ServerPlayer player = level.m_142572_().m_6846_().m_11259_(playerId);
            if (player != null) {
                this.removeAttributeFromPlayer(player, attribute);
            }
        }
        this.affectedPlayers.clear();
        // After this reset, the risk needs onApply again before any player enters.
        this.modifierBaseId = null;
    }

    @Override
    public void onPlayerEnter(ServerLevel level, Vault vault, UUID attachedRoom, ServerPlayer player) {
        Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(this.attributeId);
        if (attribute == null) return;
        // The player is recorded even if they have no instance of the attribute and so get no
        // modifier.
        this.affectedPlayers.add(player.m_142081_());
        this.applyAttributeToPlayer(player, attribute);
    }

    @Override
    public void onPlayerLeave(ServerLevel level, Vault vault, UUID attachedRoom, ServerPlayer player) {
        Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(this.attributeId);
        if (attribute == null) return;
        // The removal runs even for players who are not in the set.
        this.affectedPlayers.remove(player.m_142081_());
        this.removeAttributeFromPlayer(player, attribute);
    }

    /**
     * Builds a per-player id. The high 64 bits are the base id's high bits XOR the player's high
     * bits, and the low 64 bits come from a name-based UUID of the attribute id string. For
     * example, base high bits 0x00F0 and player high bits 0x000F give 0x00FF. The result depends
     * only on the base id, the player and the attribute id, so apply and remove compute the same
     * id for one player.
     */
    private UUID getModifierId(UUID playerId) {
        long leastBits = UUID.nameUUIDFromBytes(
                this.attributeId.toString().getBytes(StandardCharsets.UTF_8)
        ).getLeastSignificantBits();
        return new UUID(this.modifierBaseId.getMostSignificantBits() ^ playerId.getMostSignificantBits(), leastBits);
    }

    private void applyAttributeToPlayer(ServerPlayer player, Attribute attribute) {
        // A null instance means the player has no such attribute, and nothing is added.
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null) return;
        UUID modifierId = getModifierId(player.m_142081_());
        // Entering twice does not stack the modifier, because the same id is already present. It
        // is not saved with the player, so one who is offline when the risk ends comes back without it.
        if (instance.m_22111_(modifierId) == null) {
            // The modifier is labelled with the risk's name and uses the configured amount and
            // operation.
            instance.m_22118_(new AttributeModifier(modifierId, this.getName(), this.amount, this.operation));
        }
    }

    private void removeAttributeFromPlayer(ServerPlayer player, Attribute attribute) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null) return;
        UUID modifierId = getModifierId(player.m_142081_());
        instance.m_22120_(modifierId);
    }

    /**
     * Operations are stored by enum constant name.
     */
    private static final EnumAdapter<AttributeModifier.Operation> OPERATION_ADAPTER =
            Adapters.ofEnum(AttributeModifier.Operation.class, EnumAdapter.Mode.NAME);

    @Override
    public Optional<CompoundTag> writeNbt() {
        // The subclass fields go into the tag produced by GreedRisk.writeNbt.
        return super.writeNbt().map(nbt -> {
            Adapters.IDENTIFIER.writeNbt(this.attributeId).ifPresent(tag -> nbt.m_128365_("attributeId", tag));
            Adapters.DOUBLE.writeNbt(this.amount).ifPresent(tag -> nbt.m_128365_("amount", tag));
            OPERATION_ADAPTER.writeNbt(this.operation).ifPresent(tag -> nbt.m_128365_("operation", tag));
            if (this.modifierBaseId != null) {
                // The base id is written only when set; readNbt checks for the key and leaves the
                // field null otherwise.
                nbt.m_128362_("modifierBaseId", this.modifierBaseId);
            }
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.attributeId = Adapters.IDENTIFIER.readNbt(nbt.m_128423_("attributeId")).orElse(null);
        this.amount = Adapters.DOUBLE.readNbt(nbt.m_128423_("amount")).orElse(0.0);
        // Absent values fall back to a null id, 0.0 and ADDITION.
        this.operation = OPERATION_ADAPTER.readNbt(nbt.m_128423_("operation")).orElse(AttributeModifier.Operation.ADDITION);
        this.modifierBaseId = nbt.m_128403_("modifierBaseId") ? nbt.m_128342_("modifierBaseId") : null;
    }

    @Override
    public Optional<JsonObject> writeJson() {
        // JSON carries the three configuration fields on top of the base ones.
        return super.writeJson().map(json -> {
            Adapters.IDENTIFIER.writeJson(this.attributeId).ifPresent(element -> json.add("attributeId", element));
            Adapters.DOUBLE.writeJson(this.amount).ifPresent(element -> json.add("amount", element));
            OPERATION_ADAPTER.writeJson(this.operation).ifPresent(element -> json.add("operation", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.attributeId = Adapters.IDENTIFIER.readJson(json.get("attributeId")).orElse(null);
        this.amount = Adapters.DOUBLE.readJson(json.get("amount")).orElse(0.0);
        this.operation = OPERATION_ADAPTER.readJson(json.get("operation")).orElse(AttributeModifier.Operation.ADDITION);
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        Adapters.IDENTIFIER.writeBits(this.attributeId, buffer);
        Adapters.DOUBLE.writeBits(this.amount, buffer);
        // readBits reads back this same order, after the base fields.
        OPERATION_ADAPTER.writeBits(this.operation, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // Unlike the NBT and JSON readers, there are no defaults here: an empty result throws
        // NoSuchElementException.
        this.attributeId = Adapters.IDENTIFIER.readBits(buffer).orElseThrow();
        this.amount = Adapters.DOUBLE.readBits(buffer).orElseThrow();
        this.operation = OPERATION_ADAPTER.readBits(buffer).orElseThrow();
    }
}

/*
 * Holds a greed node that names an ability, a kind of upgrade and a numeric amount, and carries
 * those three fields through the bit-buffer, NBT and JSON forms after the parent GreedNode's own
 * data. Unlocking and removing the node do nothing here. Each reader falls back to the same
 * defaults as the field initialisers (null id, BONUS_TIER, 1.0) when the adapter yields no value.
 */
package selnenor.vault.greed.node;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.greed.GreedNode;

import java.util.Optional;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public class AbilityUpgradeGreedNode extends GreedNode {

    /**
     * Null means no ability is named; the bit form writes the id as nullable, while the NBT and
     * JSON writers add the key only when the adapter yields a value.
     */
    @Setter @Getter
    protected String abilityId = null;

    @Setter @Getter
    protected UpgradeType upgradeType = UpgradeType.BONUS_TIER;

    @Setter @Getter
    protected double value = 1.0;

    @Override
    public void onUnlock(ServerPlayer player) {
    }

    @Override
    public void onRemove(ServerPlayer player) {
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        // The parent's fields go first, then id, type and value; readBits reads in exactly this
        // order, so the two sequences must change together.
        super.writeBits(buffer);
        Adapters.UTF_8.asNullable().writeBits(this.abilityId, buffer);
        // The bit form encodes the enum by ordinal, so reordering the UpgradeType constants
        // changes how a written buffer decodes; NBT and JSON use the constant name instead.
        Adapters.ofEnum(UpgradeType.class, EnumAdapter.Mode.ORDINAL).writeBits(this.upgradeType, buffer);
        Adapters.DOUBLE.writeBits(this.value, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.abilityId = Adapters.UTF_8.asNullable().readBits(buffer).orElse(null);
        // Each field that cannot be read takes its initialiser default, e.g. a missing type
        // becomes BONUS_TIER and a missing value becomes 1.0.
        this.upgradeType = Adapters.ofEnum(UpgradeType.class, EnumAdapter.Mode.ORDINAL).readBits(buffer).orElse(UpgradeType.BONUS_TIER);
        this.value = Adapters.DOUBLE.readBits(buffer).orElse(1.0);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.UTF_8.writeNbt(this.abilityId).ifPresent(tag -> nbt.m_128365_("abilityId", tag));
            // Stored by name, so renaming a constant makes older NBT fall back to BONUS_TIER on
            // read.
            Adapters.ofEnum(UpgradeType.class, EnumAdapter.Mode.NAME).writeNbt(this.upgradeType).ifPresent(tag -> nbt.m_128365_("upgradeType", tag));
            Adapters.DOUBLE.writeNbt(this.value).ifPresent(tag -> nbt.m_128365_("value", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.abilityId = Adapters.UTF_8.readNbt(nbt.m_128423_("abilityId")).orElse(null);
        this.upgradeType = Adapters.ofEnum(UpgradeType.class, EnumAdapter.Mode.NAME).readNbt(nbt.m_128423_("upgradeType")).orElse(UpgradeType.BONUS_TIER);
        this.value = Adapters.DOUBLE.readNbt(nbt.m_128423_("value")).orElse(1.0);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.UTF_8.writeJson(this.abilityId).ifPresent(element -> json.add("abilityId", element));
            Adapters.ofEnum(UpgradeType.class, EnumAdapter.Mode.NAME).writeJson(this.upgradeType).ifPresent(element -> json.add("upgradeType", element));
            Adapters.DOUBLE.writeJson(this.value).ifPresent(element -> json.add("value", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.abilityId = Adapters.UTF_8.readJson(json.get("abilityId")).orElse(null);
        this.upgradeType = Adapters.ofEnum(UpgradeType.class, EnumAdapter.Mode.NAME).readJson(json.get("upgradeType")).orElse(UpgradeType.BONUS_TIER);
        this.value = Adapters.DOUBLE.readJson(json.get("value")).orElse(1.0);
    }

    /**
     * Declaration order fixes the ordinals used by the bit encoding.
     */
    public enum UpgradeType {
        BONUS_TIER,
        COOLDOWN_REDUCTION,
        MANA_COST_REDUCTION;
    }
}

/*
 * Ties a Greed risk to a vault modifier by registry id: applying the risk adds one instance of
 * that modifier, and removing it expires the first entry found for it. The id is the only state
 * this class adds to GreedRisk. It is carried through NBT, JSON and bit-buffer forms after the
 * parent's fields, so each reader must follow its writer's order. The protected no-argument
 * constructor gives an empty-named instance whose id is filled in by one of the read methods.
 */
package selnenor.vault.core.vault.greed.risk;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.vault.Modifiers;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;

import java.util.Optional;
import java.util.UUID;

import lombok.Getter;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

/**
 * A Greed risk that adds a vault modifier when applied and expires it when removed.
 */
public class GreedRiskVaultModifier extends GreedRisk {

    @Getter
    private ResourceLocation modifierId;

    protected GreedRiskVaultModifier() {
        super("", 0);
    }

    public GreedRiskVaultModifier(String name, int colour, ResourceLocation modifierId) {
        super(name, colour);

        this.modifierId = modifierId;
    }

    @Override
    public void onApply(ServerLevel level, Vault vault, UUID attachedRoom) {
        // Does nothing if the id is not registered or the vault has no Modifiers component; the
        // random source is built from the vault's seed.
        VaultModifierRegistry.getOpt(this.modifierId).ifPresent(modifier -> vault.ifPresent(
                Vault.MODIFIERS, modifiers -> modifiers.addModifier(modifier, 1, true, JavaRandom.ofInternal(vault.get(Vault.SEED)))
        ));
    }

    @Override
    public void onRemove(ServerLevel level, Vault vault, UUID attachedRoom) {
        Modifiers modifiers = vault.get(Vault.MODIFIERS);

        // An unregistered id or no entries leaves the modifiers untouched; only one entry is
        // expired per removal, even if the risk was applied more than once.
        VaultModifierRegistry.getOpt(this.modifierId)
                .flatMap(modifier -> modifiers.getEntriesOf(modifier).stream().findFirst())
                .ifPresent(modifiers::expire);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            // The id is written under modifierId only when the adapter yields a tag, and is
            // skipped entirely when the parent returns empty.
            Adapters.IDENTIFIER.writeNbt(this.modifierId).ifPresent(tag -> nbt.m_128365_("modifierId", tag));

            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);

        // A missing or unreadable modifierId key leaves the field null.
        this.modifierId = Adapters.IDENTIFIER.readNbt(nbt.m_128423_("modifierId")).orElse(null);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            // Same rule as the NBT form: no tag from the adapter means no modifierId key.
            Adapters.IDENTIFIER.writeJson(this.modifierId).ifPresent(tag -> json.add("modifierId", tag));

            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);

        this.modifierId = Adapters.IDENTIFIER.readJson(json.get("modifierId")).orElse(null);
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);

        // Written right after the parent's bits, matching the order readBits reads them in.
        Adapters.IDENTIFIER.writeBits(this.modifierId, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);

        // Throws NoSuchElementException when the adapter yields no id.
        this.modifierId = Adapters.IDENTIFIER.readBits(buffer).orElseThrow();
    }
}

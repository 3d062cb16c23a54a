/*
 * Passes a template-pool check when the generator of the vault's world has a layout whose key id
 * equals a configured layout id. The test walks from context to vault to world manager to
 * generator, returning false at the first missing step. It then asks the generator for its layout
 * entry. The layout id is the only state, stored under "layoutId" in JSON and NBT and as a
 * nullable identifier in bits.
 */
package selnenor.vault.core.world.template.data.condition;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.core.world.generator.VaultGenerator;
import selnenor.vault.core.world.template.context.TemplatePoolContext;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class MatchesLayoutCondition extends TemplatePoolCondition {
    /**
     * Null until it is set, and test returns false while it is null.
     */
    private ResourceLocation layoutId;

    public MatchesLayoutCondition() {
    }

    public MatchesLayoutCondition(ResourceLocation layoutId) {
        this.layoutId = layoutId;
    }

    public ResourceLocation getLayoutId() {
        return layoutId;
    }

    @Override
    public boolean test(@Nullable TemplatePoolContext context) {
        if(context == null) return false;

        Vault vault = context.getVault();

        if(vault == null) return false;
        if(this.layoutId == null) return false;
        // has is checked before each get, so absent world or generator data yields false and get
        // is never reached.
        if(!vault.has(Vault.WORLD)) return false;

        WorldManager world = vault.get(Vault.WORLD);

        if(!world.has(WorldManager.GENERATOR)) return false;
        VaultGenerator generator = world.get(WorldManager.GENERATOR);

        // The layout is matched by the id of its key, and false is given to map as the fallback
        // result.
        return generator.map(
                GridGenerator.LAYOUT,
                layout -> layout.getKey().getId().equals(this.layoutId),
                false
        );
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject json = new JsonObject();

        Adapters.IDENTIFIER.asNullable().writeJson(this.layoutId)
                .ifPresent(j -> json.add("layoutId", j));

        return Optional.of(json);
    }

    @Override
    public void readJson(JsonObject json) {
        // Reading always overwrites the id, and sets it to null when the adapter returns nothing.
        this.layoutId = Adapters.IDENTIFIER.asNullable()
                .readJson(json.get("layoutId"))
                .orElse(null);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag tag = new CompoundTag();

        Adapters.IDENTIFIER.asNullable().writeNbt(this.layoutId)
                .ifPresent(t -> tag.m_128365_("layoutId", t));

        return Optional.of(tag);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        this.layoutId = Adapters.IDENTIFIER.asNullable()
                .readNbt(nbt.m_128423_("layoutId"))
                .orElse(null);
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        Adapters.IDENTIFIER.asNullable().writeBits(this.layoutId, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        // Reads the same nullable encoding that writeBits produces, so the two must change
        // together.
        this.layoutId = Adapters.IDENTIFIER.asNullable().readBits(buffer)
                .orElse(null);
    }

    @Override
    public TemplatePoolCondition copy() {
        return new MatchesLayoutCondition(this.layoutId);
    }
}

/*
 * Passes a template-pool check only when the context's vault holds modifier data and that data
 * includes one configured modifier id. The id is the only state: it is set through the constructor
 * or by one of the three read methods, and each write method emits it under the key "modifier".
 * Any missing piece (context, vault, id or modifier data) makes the test return false instead of
 * throwing.
 */
package selnenor.vault.core.world.template.data.condition;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.template.context.TemplatePoolContext;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class HasModifierCondition extends TemplatePoolCondition {
    /**
     * Null until it is set, and a null id makes test return false before the vault is read.
     */
    private ResourceLocation modifierId;

    public HasModifierCondition() {
    }

    public HasModifierCondition(ResourceLocation modifier) {
        this.modifierId = modifier;
    }

    public ResourceLocation getModifierId() {
        return modifierId;
    }

    @Override
    public boolean test(@Nullable TemplatePoolContext context) {
        if(context == null) return false;

        Vault vault = context.getVault();

        if(vault == null) return false;
        if(this.modifierId == null) return false;
        // The has check comes before get, so get is only reached once modifier data is known to
        // exist.
        if(!vault.has(Vault.MODIFIERS)) return false;

        return vault.get(Vault.MODIFIERS).hasModifier(this.modifierId);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject json = new JsonObject();

        // The key is added only when the adapter produces a value, so the written object can end
        // up empty.
        Adapters.IDENTIFIER.asNullable().writeJson(this.modifierId)
                .ifPresent(j -> json.add("modifier", j));

        return Optional.of(json);
    }

    @Override
    public void readJson(JsonObject json) {
        // Reading always overwrites the id, and sets it to null when the adapter returns nothing.
        this.modifierId = Adapters.IDENTIFIER.asNullable()
                .readJson(json.get("modifier"))
                .orElse(null);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag tag = new CompoundTag();

        Adapters.IDENTIFIER.asNullable().writeNbt(this.modifierId)
                .ifPresent(t -> tag.m_128365_("modifier", t));

        return Optional.of(tag);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        this.modifierId = Adapters.IDENTIFIER.asNullable()
                .readNbt(nbt.m_128423_("modifier"))
                .orElse(null);
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        Adapters.IDENTIFIER.asNullable().writeBits(this.modifierId, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        this.modifierId = Adapters.IDENTIFIER.asNullable().readBits(buffer)
                .orElse(null);
    }

    @Override
    public TemplatePoolCondition copy() {
        return new HasModifierCondition(this.modifierId);
    }
}

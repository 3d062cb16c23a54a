/*
 * Passes a template-pool check when the world data of the context's vault has a theme equal to a
 * configured theme id. Unlike the sibling conditions, it does not call has before reading. Instead
 * it relies on two nested map calls, each given false as its fallback result. The theme id is the
 * only state, and it round-trips under "themeId" through JSON, NBT and bit buffers.
 */
package selnenor.vault.core.world.template.data.condition;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.world.template.context.TemplatePoolContext;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class HasThemeCondition extends TemplatePoolCondition {
    /**
     * Compared with equals against the world's theme. A null id makes test fail before any lookup.
     */
    private ResourceLocation themeId;

    public HasThemeCondition() {
    }

    public HasThemeCondition(ResourceLocation themeId) {
        this.themeId = themeId;
    }

    public ResourceLocation getThemeId() {
        return themeId;
    }

    @Override
    public boolean test(@Nullable TemplatePoolContext context) {
        if(context == null) return false;

        Vault vault = context.getVault();

        if(vault == null) return false;
        if(this.themeId == null) return false;

        // The outer map reaches the world manager, the inner map reaches its theme, and the
        // equality result flows back out. false is supplied as the fallback at both levels.
        return vault.map(
                Vault.WORLD,
                world -> world.map(WorldManager.THEME, theme -> theme.equals(this.themeId), false),
                false
        );
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject json = new JsonObject();

        Adapters.IDENTIFIER.asNullable().writeJson(this.themeId)
                .ifPresent(j -> json.add("themeId", j));

        return Optional.of(json);
    }

    @Override
    public void readJson(JsonObject json) {
        // Reading always overwrites the id, and sets it to null when the adapter returns nothing.
        this.themeId = Adapters.IDENTIFIER.asNullable()
                .readJson(json.get("themeId"))
                .orElse(null);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag tag = new CompoundTag();

        Adapters.IDENTIFIER.asNullable().writeNbt(this.themeId)
                .ifPresent(t -> tag.m_128365_("themeId", t));

        return Optional.of(tag);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        this.themeId = Adapters.IDENTIFIER.asNullable()
                .readNbt(nbt.m_128423_("themeId"))
                .orElse(null);
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        Adapters.IDENTIFIER.asNullable().writeBits(this.themeId, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        // Reads the same nullable encoding that writeBits produces, so the two must change
        // together.
        this.themeId = Adapters.IDENTIFIER.asNullable().readBits(buffer)
                .orElse(null);
    }

    @Override
    public TemplatePoolCondition copy() {
        return new HasThemeCondition(this.themeId);
    }
}

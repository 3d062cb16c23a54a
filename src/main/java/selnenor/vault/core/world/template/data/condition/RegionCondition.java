/*
 * Passes a template-pool check only when the context's region position equals a configured region.
 * The region is the only state. It is written under "region" in JSON and NBT and as a nullable
 * region position in bits, and each reader replaces it, falling back to null. Unlike the
 * vault-based conditions, this test never looks at the vault.
 */
package selnenor.vault.core.world.template.data.condition;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.world.template.context.TemplatePoolContext;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

public class RegionCondition extends TemplatePoolCondition {
    private RegionPos region;

    public RegionCondition() { }

    public RegionCondition(RegionPos region) {
        this.region = region;
    }

    public RegionPos getRegion() {
        return region;
    }

    @Override
    public boolean test(@Nullable TemplatePoolContext context) {
        if(context == null) return false;
        // A null configured region never matches, even when the context has no region either.
        if(this.region == null) return false;

        // The context's region is checked for null first, because equals is called on it and not
        // on the stored region.
        return context.getRegion() != null && context.getRegion().equals(this.region);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject json = new JsonObject();

        Adapters.REGION_POS.asNullable().writeJson(this.region)
                .ifPresent(j -> json.add("region", j));

        return Optional.of(json);
    }

    @Override
    public void readJson(JsonObject json) {
        // Reading always overwrites the region, and sets it to null when the adapter returns
        // nothing.
        this.region = Adapters.REGION_POS.asNullable()
                .readJson(json.get("region"))
                .orElse(null);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag tag = new CompoundTag();

        Adapters.REGION_POS.asNullable().writeNbt(this.region)
                .ifPresent(t -> tag.m_128365_("region", t));

        return Optional.of(tag);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        this.region = Adapters.REGION_POS.asNullable()
                .readNbt(nbt.m_128469_("region"))
                .orElse(null);
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        Adapters.REGION_POS.asNullable().writeBits(this.region, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        // Reads the same nullable encoding that writeBits produces, so the two must stay paired.
        this.region = Adapters.REGION_POS.asNullable().readBits(buffer)
                .orElse(null);
    }

    @Override
    public TemplatePoolCondition copy() {
        return new RegionCondition(this.region);
    }
}

/*
 * Passes a template-pool check when the vault's level lies within an inclusive range, where either
 * end can be left open. The value -1 marks an open end: it is the field default and the fallback
 * on read, and a range with both ends open never matches. Both bounds are always written,
 * including -1, in JSON, NBT and bits, and the bit format stores min before max.
 */
package selnenor.vault.core.world.template.data.condition;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.template.context.TemplatePoolContext;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

public class IsLevelCondition extends TemplatePoolCondition {
    /**
     * Inclusive lower bound, or -1 for none. When it is above maxLevel, no level can satisfy both
     * ends.
     */
    private int minLevel = -1;
    /**
     * Inclusive upper bound, or -1 for none.
     */
    private int maxLevel = -1;

    public IsLevelCondition() {
    }

    public IsLevelCondition(int minLevel, int maxLevel) {
        this.minLevel = minLevel;
        this.maxLevel = maxLevel;
    }

    public int getMinLevel() {
        return minLevel;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    @Override
    public boolean test(@Nullable TemplatePoolContext context) {
        if(context == null) return false;

        Vault vault = context.getVault();

        if(vault == null) return false;
        // -1 marks an unset bound; with neither bound set the condition never matches
        if(this.minLevel == -1 && this.maxLevel == -1) return false;
        // The range is checked before has, so a condition with both ends open fails even when the
        // vault carries a level.
        if(!vault.has(Vault.LEVEL)) return false;

        int level = vault.get(Vault.LEVEL).get();

        // Example: min 5 and max -1 gives true for level 7 and false for level 3. Min 5 and max 10
        // gives true for level 10 and false for level 11.
        return (this.minLevel == -1 || level >= minLevel) && (this.maxLevel == -1 || level <= maxLevel);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject json = new JsonObject();

        Adapters.INT.writeJson(this.minLevel)
                .ifPresent(tag -> json.add("min", tag));
        Adapters.INT.writeJson(this.maxLevel)
                .ifPresent(tag -> json.add("max", tag));
        return Optional.of(json);
    }

    @Override
    public void readJson(JsonObject json) {
        // An empty read result restores -1, which leaves that end open.
        this.minLevel = Adapters.INT.readJson(json.get("min"))
                .orElse(-1);
        this.maxLevel = Adapters.INT.readJson(json.get("max"))
                .orElse(-1);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag tag = new CompoundTag();

        Adapters.INT.writeNbt(this.minLevel)
                .ifPresent(t -> tag.m_128365_("min", t));
        Adapters.INT.writeNbt(this.maxLevel)
                .ifPresent(t -> tag.m_128365_("max", t));

        return Optional.of(tag);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        this.minLevel = Adapters.INT.readNbt(nbt.m_128423_("min"))
                .orElse(-1);
        this.maxLevel = Adapters.INT.readNbt(nbt.m_128423_("max"))
                .orElse(-1);
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        Adapters.INT.writeBits(this.minLevel, buffer);
        Adapters.INT.writeBits(this.maxLevel, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        // Bounds are read in the order writeBits wrote them: min, then max.
        this.minLevel = Adapters.INT.readBits(buffer).orElse(-1);
        this.maxLevel = Adapters.INT.readBits(buffer).orElse(-1);
    }

    @Override
    public TemplatePoolCondition copy() {
        return new IsLevelCondition(this.minLevel, this.maxLevel);
    }
}

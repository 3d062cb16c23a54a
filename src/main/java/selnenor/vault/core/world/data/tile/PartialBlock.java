/*
 * Wraps an optional block id, used both as a filter where no id matches every block and as a way
 * to look up the registered Block.
 */
package selnenor.vault.core.world.data.tile;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * A block named by id; a missing id stands for any block.
 */
public class PartialBlock {

    @Nullable
    private final ResourceLocation id;

    protected PartialBlock(@Nullable ResourceLocation id) {
        this.id = id;
    }

    public static PartialBlock of(@Nullable ResourceLocation id) {
        return new PartialBlock(id);
    }

    public static PartialBlock of(Block block) {
        return new PartialBlock(block.getRegistryName());
    }

    @Nullable
    public ResourceLocation getId() {
        return this.id;
    }

    /**
     * Whether every block this one stands for is also one the other stands for.
     */
    public boolean isSubsetOf(@Nullable PartialBlock other) {
        // A null other or an other without id contains everything; otherwise the ids must be
        // equal, so an any-block is not a subset of "minecraft:stone", since null differs from
        // that id.
        return other == null || other.id == null || Objects.equals(this.id, other.id);
    }

    public Optional<Block> asWhole() {
        // Only ids the block registry contains give a block; no id gives none either.
        if (this.id == null || !ForgeRegistries.BLOCKS.containsKey(this.id)) {
            return Optional.empty();
        }

        return Optional.ofNullable(ForgeRegistries.BLOCKS.getValue(this.id));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PartialBlock other && Objects.equals(this.id, other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.id);
    }

    @Override
    public String toString() {
        // No id prints as the empty string, which PartialBlockState.parse reads back as no id.
        return this.id == null ? "" : this.id.toString();
    }
}

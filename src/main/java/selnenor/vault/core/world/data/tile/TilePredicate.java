/*
 * Turns tile filter text into predicates over a partial block state and its block entity NBT, and
 * tests partial tiles or world positions with them. of(String, boolean) turns each split part into
 * a match-all, block-tag or tile predicate, wraps it in Negated after a leading '!', and gathers
 * the parts into a Parsed that matches when any part does. Parsed keeps the trimmed text, and its
 * toString, equals and hashCode use only that text.
 */
package selnenor.vault.core.world.data.tile;

import selnenor.vault.core.world.data.PredicateText;
import selnenor.vault.core.world.data.entity.PartialCompoundNbt;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A filter on tiles. Text form: {@code namespace:block[name=value]{nbt}} (the tile must hold all
 * of it), {@code #namespace:tag} (the block is in the tag), '!' to negate, '|' between
 * alternatives, and empty or '*' for any tile.
 */
public interface TilePredicate {

    TilePredicate TRUE = new TilePredicate() {
        @Override
        public boolean test(PartialBlockState state, PartialCompoundNbt nbt) {
            return true;
        }

        @Override
        public String toString() {
            return "*";
        }
    };

    TilePredicate FALSE = new TilePredicate() {
        @Override
        public boolean test(PartialBlockState state, PartialCompoundNbt nbt) {
            return false;
        }

        @Override
        public String toString() {
            return "!*";
        }
    };

    boolean test(PartialBlockState state, PartialCompoundNbt nbt);

    default boolean test(PartialTile tile) {
        return this.test(tile.getState(), tile.getEntity());
    }

    /** Tests the block and block entity standing at the position. */
    default boolean test(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return this.test(PartialBlockState.of(level.m_8055_(pos)), PartialCompoundNbt.of(level.m_7702_(pos)));
    }

    static TilePredicate of(Block block) {
        // Builds the filter from the block's registry id text and logs parse errors; if parsing
        // fails it yields FALSE, which matches nothing.
        return of(block.getRegistryName().toString(), true).orElse(FALSE);
    }

    /**
     * Returns empty as soon as any part holds a bad tag id or tile text that PartialTile.parse
     * rejects, so one bad alternative discards the whole filter; logErrors decides whether that
     * failure is logged.
     */
    static Optional<TilePredicate> of(String text, boolean logErrors) {
        List<TilePredicate> alternatives = new ArrayList<>();

        for (String part : PredicateText.split(text)) {
            // Negation binds to a single alternative: "!#a:b|c:d" matches a block outside tag a:b,
            // or a tile matching c:d.
            boolean negate = part.startsWith("!");
            String body = negate ? part.substring(1).trim() : part;
            TilePredicate predicate;

            if (body.isEmpty() || body.equals("*")) {
                predicate = TRUE;
            } else if (body.startsWith("#")) {
                ResourceLocation id;

                try {
                    id = new ResourceLocation(body.substring(1));
                } catch (RuntimeException e) {
                    PredicateText.logError(logErrors, "tile filter", text, e);
                    return Optional.empty();
                }

                TagKey<Block> tag = TagKey.m_203882_(ForgeRegistries.BLOCKS.getRegistryKey(), id);
                // A partial state with no whole block, or a registry with no tag manager, fails
                // the tag test instead of throwing.
                predicate = (state, nbt) -> state.getBlock().asWhole()
                        .map(block -> ForgeRegistries.BLOCKS.tags() != null && ForgeRegistries.BLOCKS.tags().getTag(tag).contains(block))
                        .orElse(false);
            } else {
                Optional<PartialTile> tile = PartialTile.parse(body, logErrors);

                if (tile.isEmpty()) {
                    return Optional.empty();
                }

                PartialTile filter = tile.get();
                // The tested state and NBT must each be a subset of the filter's, as their
                // isSubsetOf calls define it.
                predicate = (state, nbt) -> state.isSubsetOf(filter.getState()) && nbt.isSubsetOf(filter.getEntity());
            }

            alternatives.add(negate ? new Negated(predicate) : predicate);
        }

        // Trimming makes " a:b " and "a:b" give equal Parsed predicates, since equals and hashCode
        // use only this text.
        String source = text.trim();

        return Optional.of(new Parsed(alternatives, source));
    }

    /**
     * A predicate read from text: any of its alternatives matches. A named class, since config
     * JSON leaves out values of anonymous classes.
     */
    final class Parsed implements TilePredicate {
        private final List<TilePredicate> alternatives;
        private final String source;

        Parsed(List<TilePredicate> alternatives, String source) {
            this.alternatives = alternatives;
            this.source = source;
        }

        @Override
        public boolean test(PartialBlockState state, PartialCompoundNbt nbt) {
            // Alternatives are tried in text order and the first match ends the loop; with no
            // alternatives nothing matches.
            for (TilePredicate alternative : this.alternatives) {
                if (alternative.test(state, nbt)) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public boolean equals(Object o) {
            // Only another Parsed can be equal, and only when its text matches, so two filters
            // written differently stay unequal even when they match the same tiles.
            return o instanceof TilePredicate other && o.getClass() == this.getClass() && this.source.equals(other.toString());
        }

        @Override
        public int hashCode() {
            return this.source.hashCode();
        }

        @Override
        public String toString() {
            return this.source;
        }
    }

    record Negated(TilePredicate predicate) implements TilePredicate {
        @Override
        public boolean test(PartialBlockState state, PartialCompoundNbt nbt) {
            return !this.predicate.test(state, nbt);
        }
    }

    class Adapter extends PredicateText.TextAdapter<TilePredicate> {
        public Adapter() {
            super(TilePredicate::of, TilePredicate::toString);
        }
    }
}

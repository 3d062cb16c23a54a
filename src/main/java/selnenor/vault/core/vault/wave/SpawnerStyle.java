/*
 * Defines the spawner style vocabulary (appear, end, spread shape, ambush block) and moves it
 * between JSON config, spawner NBT and typed values. A Layer is read from config with Gson and
 * validated straight away; applyTo then copies its declared strings onto a spawner tag, one layer
 * over another. Settings.read later parses those tags into enums and a TilePredicate, with absent
 * keys falling back to DEFAULT, and Settings.write stores only what differs from DEFAULT. idOf and
 * parse are the single mapping between constants and lowercase ids on both sides.
 */
package selnenor.vault.core.vault.wave;

import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;

import selnenor.vault.config.Config;
import selnenor.vault.core.world.data.tile.TilePredicate;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/**
 * Vocabulary and tag IO for spawner styling: how its mobs appear, how it ends, how far its mobs
 * spread and which block an ambush waits on. Every key is optional — an absent key keeps the
 * default.
 */
public final class SpawnerStyle {
    public static final String APPEAR = "appear";
    public static final String END = "end";
    public static final String SPREAD_SHAPE = "spread_shape";
    public static final String SPREAD_MIN = "spread_min";
    public static final String SPREAD_MAX = "spread_max";
    public static final String AMBUSH_BLOCK = "ambush_block";
    public static final String AMBUSH_RADIUS = "ambush_radius";

    /** How a spawned mob reaches the floor. */
    public enum Appear {

        /** Right where it was placed. */
        INSTANT,

        /** Rises out of the ground at its spot. */
        RISE,

        /** A mark, a beat, then the rise. */
        TELEGRAPH,

        /** Out of a gate on the floor. */
        GATEWAY,

    }

    /** How a spawner ends. */
    public enum End {
        FIZZLE,
        LINGER,
        MUST_BREAK,
    }

    /** Where around a spawner its mobs are placed. */
    public enum SpreadShape {
        SPOTS,
        RING,
        DISC,
    }

    private SpawnerStyle() {
    }

    /** The serialized id of an enum constant — what the JSON files spell. */
    public static String idOf(final Enum<?> value) {
        // Example: SpreadShape.RING becomes "ring" and End.MUST_BREAK becomes "must_break".
        return value.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Resolves a JSON id against the enum, rejecting anything that is not a constant.
     */
    public static <E extends Enum<E>> E parse(final Class<E> type, final String id, final String field) {
        // Matching is exact against the lowercase form, so "RING" is rejected.
        for (E value : type.getEnumConstants()) {
            if (idOf(value).equals(id)) return value;
        }
        // The message lists every valid id; for a spread shape that is [spots, ring, disc].
        throw new IllegalArgumentException("Unknown spawner " + field + " '" + id
                + "', expected one of " + Arrays.stream(type.getEnumConstants())
                .map(SpawnerStyle::idOf).toList());
    }

    /**
     * Everything a spawner's style tags decide, read in one go. {@link #DEFAULT} writes no tag.
     */
    public record Settings(
            Appear appear,
            End end,
            SpreadShape spreadShape,
            int spreadMin,
            int spreadMax,
            @Nullable String ambushBlockId,
            @Nullable TilePredicate ambushBlock,
            int ambushRadius
    ) {
        /**
         * Each field matches what read returns for an empty tag, which is why write can skip any
         * field equal to it.
         */
        public static final Settings DEFAULT = new Settings(
                Appear.INSTANT, End.FIZZLE,
                SpreadShape.SPOTS, 0, 0,
                null, null, 0
        );

        /** Whether the spawner waits on an ambush block. */
        public boolean isAmbush() {
            // Keyed on the parsed predicate, which read builds only when the ambush id is present.
            return this.ambushBlock != null;
        }

        /** Writes only what differs from {@link #DEFAULT}. */
        public void write(final CompoundTag spawner) {
            if (this.appear != Appear.INSTANT) spawner.m_128359_(APPEAR, idOf(this.appear));
            if (this.end != End.FIZZLE) spawner.m_128359_(END, idOf(this.end));
            // Radii are written only with a shape other than SPOTS, so SPOTS with nonzero radii
            // reads back as 0 and 0.
            if (this.spreadShape != SpreadShape.SPOTS) {
                spawner.m_128359_(SPREAD_SHAPE, idOf(this.spreadShape));
                spawner.m_128405_(SPREAD_MIN, this.spreadMin);
                spawner.m_128405_(SPREAD_MAX, this.spreadMax);
            }
            // The radius is written only alongside the id; without it, read gives 0.
            if (this.ambushBlockId != null) {
                spawner.m_128359_(AMBUSH_BLOCK, this.ambushBlockId);
                spawner.m_128405_(AMBUSH_RADIUS, this.ambushRadius);
            }
        }

        /** The placement search a spread shape stands for, or empty when mobs use the spawner's spots. */
        public Optional<SpawnPlacement.Search> spreadSearch(final int above, final int below) {
            // The switch covers every constant with no default branch, so adding a SpreadShape
            // constant requires a case here.
            return switch (this.spreadShape) {
                case SPOTS -> Optional.empty();
                case RING -> Optional.of(new SpawnPlacement.Search(this.spreadMin, this.spreadMax, above, below, null));
                // A disc fills from the centre and ignores spreadMin. With min 3 and max 6, a ring
                // searches 3 to 6 but a disc searches 0 to 6.
                case DISC -> Optional.of(new SpawnPlacement.Search(0, this.spreadMax, above, below, null));
            };
        }

        /**
         * Stored ids go through parse, so a string tag that fails it throws
         * IllegalArgumentException instead of falling back to the default; absent int keys read as
         * 0, as in DEFAULT.
         */
        public static Settings read(final CompoundTag spawner) {
            // 8: string tag
            Appear appear = spawner.m_128425_(APPEAR, 8)
                    ? parse(Appear.class, spawner.m_128461_(APPEAR), APPEAR)
                    : Appear.INSTANT;
            End end = spawner.m_128425_(END, 8)
                    ? parse(End.class, spawner.m_128461_(END), END)
                    : End.FIZZLE;
            SpreadShape spreadShape = spawner.m_128425_(SPREAD_SHAPE, 8)
                    ? parse(SpreadShape.class, spawner.m_128461_(SPREAD_SHAPE), SPREAD_SHAPE)
                    : SpreadShape.SPOTS;
            // The id is kept beside its predicate so it can be written back as it was.
            String ambushBlockId = spawner.m_128425_(AMBUSH_BLOCK, 8)
                    ? spawner.m_128461_(AMBUSH_BLOCK) : null;
            // ambushPredicate throws on a stored id that does not resolve.
            TilePredicate ambushBlock = ambushBlockId == null ? null
                    : ambushPredicate(ambushBlockId);
            return new Settings(
                    appear,
                    end,
                    spreadShape, spawner.m_128451_(SPREAD_MIN), spawner.m_128451_(SPREAD_MAX),
                    ambushBlockId, ambushBlock, spawner.m_128451_(AMBUSH_RADIUS)
            );
        }

    }

    /** A style layer read from config; only the fields it declares are written to a spawner. */
    public static final class Layer {
        /**
         * Each field stays null when the JSON omits it, and applyTo then leaves that key
         * untouched.
         */
        @Expose
        @Nullable
        private String appear;

        @Expose
        @Nullable
        private String end;

        @Expose
        @Nullable
        private Spread spread;

        @Expose
        @Nullable
        private Ambush ambush;

        public static Layer fromJson(final JsonElement json, final String where) {
            // Validation runs right after parsing, so a bad layer fails when the config loads, not
            // when it is applied.
            Layer layer = Config.GSON.fromJson(json, Layer.class);
            layer.validate(where);
            return layer;
        }

        public void validate(final String where) {
            try {
                if (this.appear != null) parse(Appear.class, this.appear, APPEAR);
                if (this.end != null) parse(End.class, this.end, END);
                if (this.spread != null) this.spread.validate();
                if (this.ambush != null) this.ambush.validate();
            } catch (final IllegalArgumentException e) {
                // Rewrapped with where, keeping the cause, so the error names which config entry
                // is bad.
                throw new IllegalArgumentException("Bad spawner style in " + where + ": " + e.getMessage(), e);
            }
        }

        /** Writes the declared fields over whatever the spawner inherited. */
        public void applyTo(final CompoundTag spawner) {
            // The strings are written exactly as they came from JSON; validate has already checked
            // them against the enums.
            if (this.appear != null) spawner.m_128359_(APPEAR, this.appear);
            if (this.end != null) spawner.m_128359_(END, this.end);
            if (this.spread != null) {
                // A spread always writes shape and both radii as a set, even for SPOTS, replacing
                // all three inherited values.
                spawner.m_128359_(SPREAD_SHAPE, this.spread.shape);
                spawner.m_128405_(SPREAD_MIN, this.spread.min);
                spawner.m_128405_(SPREAD_MAX, this.spread.max);
            }
            if (this.ambush != null) {
                // An ambush likewise writes block and radius together.
                spawner.m_128359_(AMBUSH_BLOCK, this.ambush.block);
                spawner.m_128405_(AMBUSH_RADIUS, this.ambush.radius);
            }
        }

    }

    /** Largest spread radius a style may ask for. */
    private static final int MAX_SPREAD = 12;

    /** A {@link SpreadShape} plus its radii. */
    public static final class Spread {
        @Expose
        private String shape;

        @Expose
        private int min;

        @Expose
        private int max;

        private void validate() {
            if (this.shape == null) throw new IllegalArgumentException("spread needs a shape");
            SpreadShape parsed = parse(SpreadShape.class, this.shape, "spread shape");
            // SPOTS uses the spawner's own spots, so its radii are not checked.
            if (parsed == SpreadShape.SPOTS) return;
            // Example: max 12 passes, while 0 or 13 fails.
            if (this.max < 1 || this.max > MAX_SPREAD) {
                throw new IllegalArgumentException("spread max must be 1-" + MAX_SPREAD + ", got " + this.max);
            }
            // Only a ring needs min: with max 6, min 3 passes and min 0 or 7 fails; a disc skips
            // this check.
            if (parsed == SpreadShape.RING && (this.min < 1 || this.min > this.max)) {
                throw new IllegalArgumentException("ring spread min must be 1-" + this.max + ", got " + this.min);
            }
        }

    }

    /** The block an ambush waits on, and how far around it to look. */
    public static final class Ambush {
        @Expose
        private String block;

        @Expose
        private int radius;

        private void validate() {
            if (this.block == null || this.block.isEmpty()) {
                throw new IllegalArgumentException("ambush needs a block (an id, #tag or @group)");
            }
            // Called only for its check, so a block that does not resolve throws here, at load
            // time.
            ambushPredicate(this.block);
            if (this.radius < 1) {
                throw new IllegalArgumentException("ambush radius must be at least 1, got " + this.radius);
            }
        }

    }

    /** A block id, #tag or @group as a predicate, or an error naming the bad block. */
    private static TilePredicate ambushPredicate(final String block) {
        // Used both by Ambush.validate at load and by Settings.read for stored tags, so both
        // reject the same strings with the same message.
        return TilePredicate.of(block, false).orElseThrow(() -> new IllegalArgumentException(
                "ambush block '" + block + "' is not a block id, #tag or @group"));
    }
}

package selnenor.vault.config.customisation;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Cosmetic movement trails, as data. A {@link Trail} is a palette plus any number of {@link Emitter}s,
 * read from trails.json.
 */
public class TrailsConfig extends Config {

    /** The trail ids of the legacy trail variants, in ordinal order. */
    public static final List<String> LEGACY_TRAIL_IDS = List.of(
            "dust", "scrape", "grid_gateway", "heart", "flame", "soul");

    /** Fallback for the per-player cap when the JSON omits it or sets it non-positive. */
    private static final int DEFAULT_PER_PLAYER_CAP = 64;

    /** Fallback for the step length when the JSON omits it or sets it non-positive. */
    private static final float DEFAULT_STEP_LENGTH = 0.7f;

    public enum Shape {
        PIXEL, STAR, HEART, COIN, PRINT, GLYPH, BOLT
    }

    public enum ColorMode {
        TINT,
        FIXED,
        RAINBOW
    }

    public enum Trigger {
        /** Spawn every {@code spacing} blocks of distance travelled. */
        DISTANCE,
        /** Spawn on footfall. */
        STEP,
        /** Spawn on a fixed tick {@code interval}, regardless of movement. */
        TICK
    }

    @Expose private int perPlayerCap;
    @Expose private float stepLength;
    @Expose private Map<String, Trail> trails;

    @Override
    public String getName() {
        return "trails";
    }

    @Override
    protected void reset() {
        this.perPlayerCap = DEFAULT_PER_PLAYER_CAP;
        this.stepLength = DEFAULT_STEP_LENGTH;
        this.trails = new LinkedHashMap<>();

        Trail dust = new Trail();
        dust.name = "Dust";
        dust.colorMode = ColorMode.TINT;
        dust.palette = new ArrayList<>();
        Emitter emitter = new Emitter();
        emitter.shape = Shape.PIXEL;
        emitter.trigger = Trigger.DISTANCE;
        emitter.spacing = 0.22f;
        emitter.count = 1;
        emitter.heightMin = 0.02f;
        emitter.heightMax = 0.12f;
        emitter.spread = 0.25f;
        emitter.behind = 0.2f;
        emitter.sizeMin = 1;
        emitter.sizeMax = 2;
        emitter.lifeMin = 14;
        emitter.lifeMax = 24;
        emitter.riseMin = 0.006f;
        emitter.riseMax = 0.016f;
        emitter.outward = 0.012f;
        emitter.drag = 0.9f;
        emitter.hold = 0.3f;
        emitter.alpha = 0.7f;
        dust.emitters = new ArrayList<>(List.of(emitter));
        trails.put("dust", dust);

        // The trails the stash's drop looks name (StashDropLooks): the dust trail in rainbow colours, and pink hearts.
        Trail aurora = new Trail();
        aurora.name = "Aurora";
        aurora.colorMode = ColorMode.RAINBOW;
        aurora.palette = new ArrayList<>();
        aurora.emitters = new ArrayList<>(List.of(emitter));
        trails.put("aurora", aurora);

        Trail heart = new Trail();
        heart.name = "Heart";
        heart.colorMode = ColorMode.FIXED;
        heart.palette = new ArrayList<>(List.of("#FF5A8C"));
        Emitter hearts = new Emitter();
        hearts.shape = Shape.HEART;
        hearts.trigger = Trigger.DISTANCE;
        hearts.spacing = 0.6f;
        hearts.count = 1;
        hearts.heightMin = 0.1f;
        hearts.heightMax = 0.3f;
        hearts.spread = 0.2f;
        hearts.sizeMin = 2;
        hearts.sizeMax = 3;
        hearts.lifeMin = 20;
        hearts.lifeMax = 30;
        hearts.riseMin = 0.01f;
        hearts.riseMax = 0.02f;
        hearts.drag = 0.9f;
        hearts.alpha = 0.9f;
        heart.emitters = new ArrayList<>(List.of(hearts));
        trails.put("heart", heart);
    }

    @Override
    protected void onLoad(@Nullable Config oldConfigInstance) {
        // A zero or negative cap or step length from JSON falls back to the defaults rather than
        // failing.
        if (perPlayerCap <= 0) {
            perPlayerCap = DEFAULT_PER_PLAYER_CAP;
        }

        if (stepLength <= 0) {
            stepLength = DEFAULT_STEP_LENGTH;
        }

        if (trails == null) {
            trails = new LinkedHashMap<>();
        }

        // Ids are stored lowercased.
        Map<String, Trail> byLowerCaseId = new LinkedHashMap<>();
        trails.forEach((id, trail) -> {
            if (trail == null || !trail.isComplete()) {
                throw new IllegalStateException("trails.json: trail '" + id
                        + "' is missing its name, colour mode, palette or emitters");
            }
            byLowerCaseId.put(id.toLowerCase(Locale.ROOT), trail);
        });
        this.trails = byLowerCaseId;
    }

    public int getPerPlayerCap() {
        return perPlayerCap;
    }

    public float getStepLength() {
        return stepLength;
    }

    @Nullable
    public Trail getTrail(String id) {
        // There is no lowercasing here, so callers must pass the lowercased id or get null.
        return id == null ? null : trails.get(id);
    }

    public Set<String> getTrailIds() {
        // This is a read-only view of the lowercased ids in file order.
        return Collections.unmodifiableSet(trails.keySet());
    }

    /** The trail's configured name, falling back to the raw id when no such trail exists. */
    public String getDisplayName(String id) {
        Trail trail = getTrail(id);
        return trail == null ? id : trail.getName();
    }

    /** Maps a legacy ordinal to its trail id, falling back to the first id when out of range. */
    public static String legacyTrailId(int ordinal) {
        // Stored ordinals index this list, so reordering or inserting ids remaps existing saves.
        // For example, 3 gives "heart", while -1 or 9 gives "dust".
        return ordinal >= 0 && ordinal < LEGACY_TRAIL_IDS.size()
                ? LEGACY_TRAIL_IDS.get(ordinal)
                : LEGACY_TRAIL_IDS.get(0);
    }

    public static class Trail {
        @Expose private String name;
        @Expose private ColorMode colorMode;
        @Expose private List<String> palette;
        @Expose private List<Emitter> emitters;

        public String getName() {
            return name;
        }

        public ColorMode getColorMode() {
            return colorMode;
        }

        public List<Integer> getPalette() {
            // This is parsed afresh on every call and was never validated on load. A malformed
            // entry fails here with NumberFormatException, and the leading character is dropped
            // unchecked.
            List<Integer> colours = new ArrayList<>();
            for (String hex : palette) {
                colours.add(Integer.parseInt(hex.substring(1), 16));
            }
            return colours;
        }

        public List<Emitter> getEmitters() {
            return Collections.unmodifiableList(emitters);
        }

        private boolean isComplete() {
            // Only FIXED requires a non-empty palette. TINT and RAINBOW may have an empty one, as
            // the default dust trail does.
            return name != null && colorMode != null && palette != null && emitters != null
                    && !emitters.isEmpty() && (colorMode != ColorMode.FIXED || !palette.isEmpty());
        }
    }

    /**
     * One particle spawner, read from JSON.
     */
    public static class Emitter {
        /**
         * These fields are public so that PatronAurasConfig can build mote recipes in code.
         */
        @Expose public Shape shape;
        @Expose public Trigger trigger;
        /** DISTANCE only: blocks travelled between spawns. */
        @Expose public float spacing;
        /** TICK only: spawn every N ticks. */
        @Expose public int interval;
        /** Particles per spawn. */
        @Expose public float count;
        @Expose public float heightMin;
        @Expose public float heightMax;
        @Expose public float spread;
        @Expose public float behind;
        @Expose public int sizeMin;
        @Expose public int sizeMax;
        @Expose public int lifeMin;
        @Expose public int lifeMax;
        @Expose public float riseMin;
        @Expose public float riseMax;
        @Expose public float outward;
        @Expose public float kick;
        @Expose public float gravity;
        @Expose public float drag;
        @Expose public float bounce;
        @Expose public float sway;
        @Expose public float twinkle;
        @Expose public float glint;
        @Expose public float hold;
        @Expose public float alpha;
        @Expose public boolean flat;
        @Expose public boolean stick;
        @Expose public boolean align;
        @Expose public float hueStep;
    }
}

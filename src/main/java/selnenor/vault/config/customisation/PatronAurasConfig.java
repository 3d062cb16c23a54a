package selnenor.vault.config.customisation;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.Config;
import selnenor.vault.www.patreon.PatreonTier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The Patreon aura recipes, keyed by tier id and read from {@code patron_auras.json}.
 */
public class PatronAurasConfig extends Config {

    /** How far the light shade is mixed toward white when not given explicitly, as a 0-1 share. */
    private static final float LIGHT_MIX_SHARE = 0.4f;

    /** How far the dark shade is mixed toward black when not given explicitly, as a 0-1 share. */
    private static final float DARK_MIX_SHARE = 0.25f;

    /** A twinkle mote's life, in ticks. */
    private static final int TWINKLE_MOTE_LIFE_TICKS = 10;

    /** The smallest rising-mote life, in ticks. */
    private static final int MIN_RISE_MOTE_LIFE_TICKS = 4;

    /** The hold share of a twinkle mote's life. */
    private static final float TWINKLE_MOTE_HOLD = 0.3f;

    /** The hold share of a rising mote's life. */
    private static final float RISE_MOTE_HOLD = 0.4f;

    /** The drag applied to every mote. */
    private static final float RISE_MOTE_DRAG = 0.98f;

    /** The sideways sway of a rising mote. */
    private static final float RISE_MOTE_SWAY = 0.015f;

    /** The spawn height, in blocks. */
    private static final float MOTE_HEIGHT = 0.03f;

    /** How far a twinkle is lifted toward white, so specks read brighter than the body's own colour. */
    private static final float TWINKLE_WHITE_SHARE = 0.5f;

    public enum DetailKind {
        ORBIT, RUNES, RIPPLE, TWINKLE, RISE
    }

    @Expose private Map<String, Aura> auras;

    @Override
    public String getName() {
        return "patron_auras";
    }

    @Override
    protected void reset() {
        this.auras = new LinkedHashMap<>();

        // The default aura for each tier.
        auras.put(tierId(PatreonTier.DWELLER), aura("#ff5555",
                List.of()));
        auras.put(tierId(PatreonTier.CHEESER), aura("#ffff55",
                List.of(detail(DetailKind.TWINKLE, 0.25f, 0.8f))));
        auras.put(tierId(PatreonTier.GOBLIN), aura("#00ff00",
                List.of(detail(DetailKind.RISE, 0.02f, 0.8f))));
        auras.put(tierId(PatreonTier.CHAMPION), aura("#ffaa00",
                List.of(detail(DetailKind.ORBIT, 0.25f, 0.9f))));
        auras.put(tierId(PatreonTier.LEGEND), aura("#55ffff",
                List.of(detail(DetailKind.RIPPLE, 0.25f, 0.35f), detail(DetailKind.ORBIT, -0.18f, 0.9f))));
    }

    @Override
    protected void onLoad(@Nullable Config oldConfigInstance) {
        if (this.auras == null) {
            this.auras = new LinkedHashMap<>();
        }

        // Keys are rebuilt lowercased because getAura looks tiers up by their lowercased enum
        // name. Two ids that differ only in case collapse to one entry, and the later one in the
        // file wins.
        Map<String, Aura> byLowerCaseId = new LinkedHashMap<>();
        // Every aura is prepared here, so palette, risePalette, twinklePalette and each mote
        // recipe are null until this load has run. A null entry aborts the whole load instead of
        // being skipped.
        this.auras.forEach((tierId, aura) -> {
            if (aura == null) {
                throw new IllegalStateException("patron_auras.json: aura '" + tierId + "' is empty");
            }
            aura.prepare(tierId);
            byLowerCaseId.put(tierId.toLowerCase(Locale.ROOT), aura);
        });
        this.auras = byLowerCaseId;
    }

    /** The aura recipe for a tier, or {@code null} when none is configured for it. */
    @Nullable
    public Aura getAura(@Nullable PatreonTier tier) {
        // This is an exact lookup on the lowercased name, which matches only because onLoad
        // lowercased the keys.
        return tier == null ? null : this.auras.get(tierId(tier));
    }

    /** The stable config id a tier keys its aura by: its lowercased enum name. */
    public static String tierId(PatreonTier tier) {
        return tier.name().toLowerCase(Locale.ROOT);
    }

    /**
     * This is the reverse of tierId. It matches exactly, so an id in any other case, or an unknown
     * id, gives null.
     */
    @Nullable
    public static PatreonTier tierFromId(@Nullable String tierId) {
        if (tierId == null) {
            return null;
        }

        for (PatreonTier tier : PatreonTier.values()) {
            if (tierId(tier).equals(tierId)) {
                return tier;
            }
        }

        return null;
    }

    /**
     * The light and dark shades are left blank so that prepare derives them from the mid colour.
     */
    private static Aura aura(String colour, List<Detail> details) {
        Aura aura = new Aura();
        aura.color = colour;
        aura.colorLight = "";
        aura.colorDark = "";
        aura.radius = 0.7f;
        aura.cellSize = 0.125f;
        aura.fill = 0.1f;
        aura.softness = 0.4f;
        aura.edgeCells = 1;
        aura.edgeAlpha = 0.22f;
        aura.pulseSeconds = 4f;
        aura.pulseDepth = 0.15f;
        aura.twinkle = 0.3f;
        aura.snap = true;
        aura.details = new ArrayList<>(details);
        return aura;
    }

    /**
     * Count and size start at 1 or more, though the getters clamp both to at least 1 anyway.
     */
    private static Detail detail(DetailKind kind, float speed, float alpha) {
        Detail detail = new Detail();
        detail.kind = kind;
        detail.count = 4;
        detail.speed = speed;
        detail.radiusShare = 0.8f;
        detail.height = 0.06f;
        detail.size = 1;
        detail.alpha = alpha;
        detail.rate = 2f;
        detail.period = 3f;
        detail.life = 20;
        return detail;
    }

    public static class Aura {
        /** The mid colour as #rrggbb; it seeds the default light and dark shades. */
        @Expose private String color;
        @Expose private String colorLight; // optional override; blank = derive from the mid hex
        @Expose private String colorDark;  // optional override; blank = derive from the mid hex
        @Expose private float radius;
        @Expose private float cellSize;
        @Expose private float fill;
        @Expose private float softness;
        @Expose private int edgeCells;
        @Expose private float edgeAlpha;
        @Expose private float pulseSeconds;
        @Expose private float pulseDepth;
        @Expose private float twinkle;
        @Expose private boolean snap;
        @Expose private List<Detail> details;

        /** The resolved palette: [light, mid, dark] as RGB ints. */
        private int[] palette;
        /** The resolved motes for rise details, light-to-dark. */
        private List<Integer> risePalette;
        /** The resolved motes for twinkle details. */
        private List<Integer> twinklePalette;

        public float getRadius() {
            return radius;
        }

        public float getCellSize() {
            return cellSize;
        }

        public float getFill() {
            return fill;
        }

        public float getSoftness() {
            return softness;
        }

        public int getEdgeCells() {
            return edgeCells;
        }

        public float getEdgeAlpha() {
            return edgeAlpha;
        }

        public float getPulseSeconds() {
            return pulseSeconds;
        }

        public float getPulseDepth() {
            return pulseDepth;
        }

        public float getTwinkle() {
            return twinkle;
        }

        public boolean isSnapped() {
            return snap;
        }

        public List<Detail> getDetails() {
            return Collections.unmodifiableList(details);
        }

        /** The palette colour at an index. */
        public int paletteColour(int index) {
            return palette[index];
        }

        public int paletteSize() {
            return palette.length;
        }

        /** The colours a mote detail picks from: a near-white twinkle, or the body's ramp. */
        public List<Integer> motePalette(Detail detail) {
            // Every kind except TWINKLE gets the three-shade ramp, ring kinds included.
            return detail.kind == DetailKind.TWINKLE ? twinklePalette : risePalette;
        }

        private void prepare(String tierId) {
            // Radius and cell size must be positive. An empty details list is allowed, and the
            // dweller default has one.
            if (color == null || radius <= 0 || cellSize <= 0 || details == null) {
                throw new IllegalStateException("patron_auras.json: aura '" + tierId + "' is missing its colour, radius, cell size or details");
            }

            int base = parseColour(color);
            // For example, mid #ff5555 gives light (255,153,153), since 85 + 170 * 0.4 = 153. Dark
            // is (191,64,64), since 255 * 0.75 rounds to 191 and 85 * 0.75 rounds to 64.
            int light = isBlank(colorLight) ? mix(base, 0xFFFFFF, LIGHT_MIX_SHARE) : parseColour(colorLight);
            int dark = isBlank(colorDark) ? mix(base, 0x000000, DARK_MIX_SHARE) : parseColour(colorDark);

            // Index 0 is light, 1 is mid and 2 is dark. Callers of paletteColour rely on this
            // order.
            palette = new int[]{ light, base, dark };
            risePalette = List.of(light, base, dark);
            // A twinkle is a near-white speck of the same body, never a stray colour.
            twinklePalette = List.of(mix(light, 0xFFFFFF, TWINKLE_WHITE_SHARE));

            for (Detail detail : details) {
                // A null detail or a missing kind aborts the load. Ring kinds still pass through
                // prepareMote so that their mote ends up null.
                if (detail == null || detail.kind == null) {
                    throw new IllegalStateException("patron_auras.json: aura '" + tierId + "' has a detail without a kind");
                }
                detail.prepareMote();
            }
        }
    }

    public static class Detail {
        @Expose private DetailKind kind;
        @Expose private int count;
        @Expose private float speed;
        @Expose private float radiusShare;
        @Expose private float height;
        @Expose private int size;
        @Expose private float alpha;
        @Expose private float rate;
        @Expose private float period;
        @Expose private int life;

        /** The mote recipe, prepared on load for the two mote kinds only. */
        private TrailsConfig.Emitter mote;

        public DetailKind getKind() {
            return kind;
        }

        public int getCount() {
            // A zero or negative count from JSON reads as 1.
            return Math.max(1, count);
        }

        public float getSpeed() {
            return speed;
        }

        /** As a share of the aura radius. */
        public float getRadiusShare() {
            return radiusShare;
        }

        public float getHeight() {
            return height;
        }

        public int getSize() {
            // A zero or negative size reads as 1.
            return Math.max(1, size);
        }

        public float getAlpha() {
            return alpha;
        }

        public float getRate() {
            return rate;
        }

        public float getPeriod() {
            return period;
        }

        /** Whether this detail is one of the mote kinds, twinkle or rise. */
        public boolean isMote() {
            return kind == DetailKind.TWINKLE || kind == DetailKind.RISE;
        }

        /** The mote recipe, prepared on load, or null for the ring details. */
        @Nullable
        public TrailsConfig.Emitter getMote() {
            return this.mote;
        }

        private void prepareMote() {
            if (!isMote()) {
                this.mote = null;
                return;
            }

            // A twinkle sits still, with no rise or sway, lies flat and lives a fixed 10 ticks. A
            // rise mote climbs at the detail's speed and sways.
            boolean twinkle = kind == DetailKind.TWINKLE;
            TrailsConfig.Emitter mote = new TrailsConfig.Emitter();
            mote.shape = TrailsConfig.Shape.PIXEL;
            mote.trigger = TrailsConfig.Trigger.TICK;
            // Min and max are set equal, so every mote of a detail has the same size and life.
            mote.sizeMin = mote.sizeMax = getSize();
            // The configured life is ignored for twinkles. For rise motes it is floored at 4
            // ticks, so a life of 0 gives 4.
            mote.lifeMin = mote.lifeMax = twinkle ? TWINKLE_MOTE_LIFE_TICKS : Math.max(MIN_RISE_MOTE_LIFE_TICKS, life);
            mote.heightMax = MOTE_HEIGHT;
            mote.heightMin = MOTE_HEIGHT;
            mote.riseMin = mote.riseMax = twinkle ? 0 : speed;
            mote.alpha = alpha;
            mote.hold = twinkle ? TWINKLE_MOTE_HOLD : RISE_MOTE_HOLD;
            mote.drag = RISE_MOTE_DRAG;
            mote.sway = twinkle ? 0 : RISE_MOTE_SWAY;
            mote.flat = twinkle;

            this.mote = mote;
        }
    }

    private static boolean isBlank(@Nullable String value) {
        return value == null || value.isBlank();
    }

    /**
     * Only #rrggbb is accepted. A non-hex digit fails inside Integer.parseInt with
     * NumberFormatException, not with this message.
     */
    private static int parseColour(String hex) {
        if (hex.startsWith("#") && hex.length() == 7) {
            return Integer.parseInt(hex.substring(1), 16);
        }
        throw new IllegalStateException("patron_auras.json: '" + hex + "' is not a #rrggbb colour");
    }

    /**
     * This interpolates each channel linearly: a share of 0 returns from and a share of 1 returns
     * to. With shares between 0 and 1 each channel stays within 0-255 and the result has no alpha
     * byte.
     */
    private static int mix(int from, int to, float share) {
        int red = Math.round(((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * share);
        int green = Math.round(((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * share);
        int blue = Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * share);
        return (red << 16) | (green << 8) | blue;
    }
}

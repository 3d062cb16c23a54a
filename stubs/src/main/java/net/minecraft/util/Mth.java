// Stand-in for Minecraft 1.18.2: net.minecraft.util.Mth (only what the mod uses).
package net.minecraft.util;

import java.util.Random;

public class Mth {
    /** PI, as the callers use it in sin/cos arcs */
    public static final float f_14131_ = (float) Math.PI;
    public static final float f_14133_ = (float) Math.PI;

    private Mth() {
    }

    private static final java.util.Random RANDOM = new java.util.Random();

    /** createInsecureUUID */
    public static java.util.UUID m_14002_() {
        long most = RANDOM.nextLong() & -61441L | 16384L;
        long least = RANDOM.nextLong() & 4611686018427387903L | Long.MIN_VALUE;
        return new java.util.UUID(most, least);
    }

    /** sin */
    public static float m_14031_(float value) {
        // This is the exact Math.sin; Minecraft's Mth.sin reads a 65536-entry lookup table, so its
        // results differ slightly from these.
        return (float) Math.sin(value);
    }

    /** cos */
    public static float m_14089_(float value) {
        // This is the exact Math.cos, unlike Minecraft's cosine, which reads the same lookup table
        // as its sine.
        return (float) Math.cos(value);
    }

    /** sqrt */
    public static float m_14116_(float value) {
        return (float) Math.sqrt(value);
    }

    /** floor(float) */
    public static int m_14143_(float value) {
        int i = (int) value;
        return value < (float) i ? i - 1 : i;
    }

    /** floor(double) */
    public static int m_14107_(double value) {
        int i = (int) value;
        return value < (double) i ? i - 1 : i;
    }

    public static int floor(double value) {
        return m_14107_(value);
    }

    /** abs(float) */
    public static float m_14154_(float value) {
        return Math.abs(value);
    }

    /** ceil(float) */
    public static int m_14167_(float value) {
        int i = (int) value;
        return value > (float) i ? i + 1 : i;
    }

    /** ceil(double) */
    public static int m_14165_(double value) {
        int i = (int) value;
        return value > (double) i ? i + 1 : i;
    }

    /** clamp(int) */
    public static int m_14045_(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }

    /** clamp(long) */
    public static long m_14053_(long value, long min, long max) {
        return value < min ? min : Math.min(value, max);
    }

    /** clamp(float) */
    public static float m_14036_(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    /** clamp(double) */
    public static double m_14008_(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static int clamp(int value, int min, int max) {
        return m_14045_(value, min, max);
    }

    public static float clamp(float value, float min, float max) {
        return m_14036_(value, min, max);
    }

    public static double clamp(double value, double min, double max) {
        return m_14008_(value, min, max);
    }

    /** equal(float, float) */
    public static boolean m_14033_(float a, float b) {
        return Math.abs(b - a) < 1.0E-5F;
    }

    /** positiveModulo(float) */
    public static float m_14091_(float value, float modulus) {
        return (value % modulus + modulus) % modulus;
    }

    /** positiveModulo(double) */
    public static double m_14109_(double value, double modulus) {
        return (value % modulus + modulus) % modulus;
    }

    /** wrapDegrees(float) */
    public static float m_14177_(float value) {
        float f = value % 360.0F;
        if (f >= 180.0F) {
            f -= 360.0F;
        }
        if (f < -180.0F) {
            f += 360.0F;
        }
        return f;
    }

    /** wrapDegrees(double) */
    public static double m_14175_(double value) {
        double d = value % 360.0;
        if (d >= 180.0) {
            d -= 360.0;
        }
        if (d < -180.0) {
            d += 360.0;
        }
        return d;
    }

    /** degreesDifference */
    public static float m_14118_(float a, float b) {
        return m_14177_(b - a);
    }

    /** nextFloat(Random, min, max) */
    public static float m_14068_(Random random, float min, float max) {
        return min >= max ? min : random.nextFloat() * (max - min) + min;
    }

    /** randomBetween(Random, min, max) */
    public static float m_144924_(Random random, float min, float max) {
        return random.nextFloat() * (max - min) + min;
    }

    /** smallestEncompassingPowerOfTwo */
    public static int m_14125_(int value) {
        int i = value - 1;
        i |= i >> 1;
        i |= i >> 2;
        i |= i >> 4;
        i |= i >> 8;
        i |= i >> 16;
        return i + 1;
    }

    /** frac(float) */
    public static float m_14187_(float value) {
        return value - (float) m_14143_(value);
    }

    /** frac(double) */
    public static double m_14185_(double value) {
        return value - (double) m_14134_(value);
    }

    /** lfloor */
    public static long m_14134_(double value) {
        long l = (long) value;
        return value < (double) l ? l - 1L : l;
    }

    /** hsvToRgb */
    public static int m_14169_(float hue, float saturation, float value) {
        int i = (int) (hue * 6.0F) % 6;
        float f = hue * 6.0F - (float) i;
        float p = value * (1.0F - saturation);
        float q = value * (1.0F - f * saturation);
        float t = value * (1.0F - (1.0F - f) * saturation);
        float r;
        float g;
        float b;
        switch (i) {
            case 0 -> {
                r = value;
                g = t;
                b = p;
            }
            case 1 -> {
                r = q;
                g = value;
                b = p;
            }
            case 2 -> {
                r = p;
                g = value;
                b = t;
            }
            case 3 -> {
                r = p;
                g = q;
                b = value;
            }
            case 4 -> {
                r = t;
                g = p;
                b = value;
            }
            case 5 -> {
                r = value;
                g = p;
                b = q;
            }
            default -> throw new RuntimeException("Something went wrong when converting from HSV to RGB. Input was " + hue + ", " + saturation + ", " + value);
        }
        int ri = m_14045_((int) (r * 255.0F), 0, 255);
        int gi = m_14045_((int) (g * 255.0F), 0, 255);
        int bi = m_14045_((int) (b * 255.0F), 0, 255);
        return ri << 16 | gi << 8 | bi;
    }

    /** murmurHash3Mixer */
    public static int m_14183_(int value) {
        value ^= value >>> 16;
        value *= -2048144789;
        value ^= value >>> 13;
        value *= -1028477387;
        return value ^ value >>> 16;
    }

    /** atan2 */
    public static double m_14136_(double y, double x) {
        // This is the plain Math.atan2; Minecraft's Mth.atan2 is a table-based approximation, so
        // angles may differ in the last digits.
        return Math.atan2(y, x);
    }

    /** lerp(float) */
    public static float m_14179_(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    /** lerp(double) */
    public static double m_14139_(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static float lerp(float delta, float start, float end) {
        return m_14179_(delta, start, end);
    }

    public static double lerp(double delta, double start, double end) {
        return m_14139_(delta, start, end);
    }

    /** rotLerp */
    public static float m_14189_(float delta, float start, float end) {
        return start + delta * m_14177_(end - start);
    }

    /** square(double) */
    public static double m_144952_(double value) {
        return value * value;
    }

    /** map(float): value moved from one range onto another */
    public static float m_184637_(float value, float fromMin, float fromMax, float toMin, float toMax) {
        return m_14179_((value - fromMin) / (fromMax - fromMin), toMin, toMax);
    }
}

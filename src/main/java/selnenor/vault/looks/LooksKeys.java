package selnenor.vault.looks;

import selnenor.vault.config.EmblemConfig;

/**
 * Builders for look key strings, each prefixed with its category
 * ({@code prefix:}, {@code suffix:}, {@code emblem:}, {@code trail:}, {@code aura:}).
 */
public final class LooksKeys {

    private LooksKeys() {}

    public static String prefix(final String titleId) {
        return "prefix:" + titleId;
    }

    public static String suffix(final String titleId) {
        return "suffix:" + titleId;
    }

    /**
     * Keyed by the enum constant's name, so renaming an EmblemConfig constant changes every emblem
     * key built here.
     */
    public static String emblem(final EmblemConfig emblem) {
        return "emblem:" + emblem.name();
    }

    public static String trail(final String trailId) {
        return "trail:" + trailId;
    }

    public static String aura(final String tierId) {
        return "aura:" + tierId;
    }
}

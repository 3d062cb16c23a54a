/*
 * Pairs a HudShow with an optional menu label; pieces return a list of these, and the first entry
 * is taken as the default.
 */
package selnenor.vault.client.hud;

import java.util.List;

import javax.annotation.Nullable;

/**
 * One entry of a piece's "show" choices, with an optional label that replaces
 * the {@link HudShow}'s own.
 */
public record HudShowChoice(HudShow show, @Nullable String fixedLabel) {
    /**
     * ALWAYS comes first, so pieces using this list default to always visible.
     */
    public static final List<HudShowChoice> ALWAYS_OR_OFF = List.of(of(HudShow.ALWAYS), of(HudShow.OFF));

    public static HudShowChoice of(HudShow show) {
        return new HudShowChoice(show, null);
    }

    /** A choice whose label differs from the {@link HudShow}'s own label. */
    public static HudShowChoice of(HudShow show, String label) {
        return new HudShowChoice(show, label);
    }

    public String label() {
        return fixedLabel == null ? show.label() : fixedLabel;
    }
}

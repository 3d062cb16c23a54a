package selnenor.vault.ascension;

import selnenor.vault.world.data.PlayerAscensionForgeData;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;

/**
 * Builders and parsers for the Ascension Rank chat-badge component.
 *
 * <p>Badge shape: {@code [<rank>]} where the bracket glyphs and the rank number carry their
 * own tints. The whole thing carries a hover tooltip ("Ascension Rank <rank>").
 */
public final class AscensionRankBadge {

    /** RGB for the {@code [} / {@code ]} brackets. */
    public static final int BRACKET_RGB = 0x0E_6E72;
    /** RGB for the rank number itself. */
    public static final int NUMBER_BASE_RGB = 0x3F_E6EA;
    /** Brighter variant of the rank number tint. */
    public static final int NUMBER_BRIGHT_RGB = 0xE6_FFFF;

    /**
     * Shared by framing and rankOf, trailing space included. Changing it keeps both in step, but
     * badges already built with the old text stop parsing.
     */
    private static final String HOVER_PREFIX = "Ascension Rank ";
    /**
     * Maximum rank digits accepted by {@link #rankOf(Component)}; keeps the parsed value
     * within {@code int} range.
     */
    private static final int MAX_RANK_DIGITS = 9;

    private AscensionRankBadge() {}

    /**
     * Build a framed Ascension Rank badge for the given rank, with the number in the base tint.
     */
    public static MutableComponent of(int rank) {
        // The rank is not checked, so zero or negative ranks still produce a badge; forPlayer is
        // the caller that filters them. Example: of(12) gives "[12]" with hover "Ascension Rank
        // 12".
        return framing(rank, new TextComponent(String.valueOf(rank)).m_130948_(
            Style.f_131099_.m_178520_(NUMBER_BASE_RGB)
        ));
    }

    /**
     * Wrap the supplied <em>number</em> component with the standard {@code [...]} framing
     * and a hover tooltip carrying the raw rank.
     */
    public static MutableComponent framing(int rank, Component number) {
        MutableComponent hover = new TextComponent(HOVER_PREFIX + rank).m_130948_(
            Style.f_131099_.m_178520_(NUMBER_BASE_RGB)
        );
        // The hover sits on the empty root so it covers the brackets and the number together,
        // while each child keeps its own colour.
        return new TextComponent("")
            .m_130948_(Style.f_131099_.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, hover)))
            .m_7220_(new TextComponent("[").m_130948_(Style.f_131099_.m_178520_(BRACKET_RGB)))
            .m_7220_(number)
            .m_7220_(new TextComponent("]").m_130948_(Style.f_131099_.m_178520_(BRACKET_RGB)));
    }

    /**
     * Convenience: fetch {@code player}'s shown rank from {@link PlayerAscensionForgeData}
     * and return a framed badge, or empty when the player is unranked.
     */
    public static Optional<MutableComponent> forPlayer(ServerPlayer player) {
        int rank = PlayerAscensionForgeData.get(player.f_8924_).getShownRank(player.m_142081_());
        // A shown rank of zero or below counts as unranked.
        return rank > 0 ? Optional.of(of(rank)) : Optional.empty();
    }

    /**
     * Reverse-lookup the rank from a badge component's hover text.
     *
     * <p>Matching is loose (any {@link HoverEvent.Action#f_130831_} Component hover whose
     * {@code getString()} starts with {@code "Ascension Rank "}), so anyone able to author
     * such a hover can produce a matching badge; treat the result as untrusted input.
     */
    public static Optional<Integer> rankOf(Component badgeCandidate) {
        HoverEvent hoverEvent = badgeCandidate.m_7383_().m_131186_();
        if (hoverEvent == null || hoverEvent.m_130820_() != HoverEvent.Action.f_130831_) {
            return Optional.empty();
        }
        Component hover = hoverEvent.m_130823_(HoverEvent.Action.f_130831_);
        if (hover == null) return Optional.empty();
        String text = hover.getString();
        if (!text.startsWith(HOVER_PREFIX)) return Optional.empty();
        String digits = text.substring(HOVER_PREFIX.length());
        // Nine digits top out at 999,999,999, under 2,147,483,647. Leading zeros pass, so
        // "Ascension Rank 0042" parses to 42 and "Ascension Rank 0" to 0, a rank forPlayer never
        // builds a badge for.
        if (digits.isEmpty() || digits.length() > MAX_RANK_DIGITS) return Optional.empty();
        // Digit-only check: rejects signs ("-1", "+1") and whitespace ("1 ").
        if (!digits.chars().allMatch(Character::isDigit)) return Optional.empty();
        // At most 9 digits, so the value stays below Integer.MAX_VALUE.
        return Optional.of(Integer.parseInt(digits));
    }
}

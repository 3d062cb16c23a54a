/*
 * Parses the search box into filter tokens, and tests card info against those tokens and against
 * the selected quick tabs. parse splits the query into tokens once, while matches and matchesTabs
 * are checks the cell list runs per entry on every rebuild. Both apply AND across tokens and
 * across tab sections.
 */
package selnenor.vault.client.gui.screen.block.cardbinder;

import selnenor.vault.core.card.CardEntry;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The page's text filter and quick tabs. Filters are space-separated tokens
 * (kind=value,value) plus the tabs, which fall into three sections: colour, type, and group.
 */
final class CardBinderSearch {

	enum Kind {
		COLORS, TIER, TIER_AT_LEAST, TIER_AT_MOST, TYPE, GROUPS, TEXT
	}

	private static final String LINKED = "linked";

	/**
	 * Only the fields for its kind are filled: values for COLORS, TYPE and GROUPS, tier for the
	 * three tier kinds, and text for TEXT.
	 */
	record Token(Kind kind, List<String> values, int tier, String text) {
	}

	enum TabKind {
		COLOUR, TYPE, GROUP
	}

	/**
	 * key is what the selected-tab set holds; COLOUR keys must name a CardEntry.Color constant
	 * once upper-cased, or valueOf in matchesTabs throws.
	 */
	record Tab(String name, String key, TabKind kind) {
	}

	// Tabs within a section OR-combine; the sections AND-combine with each other.
	static final List<Tab> TABS = List.of(
		new Tab("Red Card", "red", TabKind.COLOUR),
		new Tab("Yellow Card", "yellow", TabKind.COLOUR),
		new Tab("Green Card", "green", TabKind.COLOUR),
		new Tab("Blue Card", "blue", TabKind.COLOUR),
		new Tab("Arcane Card", "arcane", TabKind.TYPE),
		new Tab("Resource Card", "resource", TabKind.TYPE),
		new Tab("Stat Card", "stat", TabKind.TYPE),
		new Tab("Linked Card", LINKED, TabKind.GROUP),
		new Tab("Foil Card", "foil", TabKind.GROUP)
	);

	private CardBinderSearch() {
	}

	static List<Token> parse(String query) {
		String trimmed = query.trim();
		// A blank query yields no tokens, which matches every card.
		if (trimmed.isEmpty()) return List.of();

		return Arrays.stream(trimmed.split("\\s+")).map(CardBinderSearch::parseToken).toList();
	}

	private static Token parseToken(String word) {
		String lower = word.toLowerCase(Locale.ROOT);
		try {
			// Example: colors=red,blue yields two values, and a card must have both colours to
			// match.
			if (lower.startsWith("colors=")) return new Token(Kind.COLORS, List.of(lower.substring(7).split(",")), 0, null);
			// tier>= must be tested before tier>, and tier<= before tier<, because the shorter
			// prefix also matches the longer one and would then fail to parse.
			if (lower.startsWith("tier>=")) return new Token(Kind.TIER_AT_LEAST, List.of(), Integer.parseInt(lower.substring(6)), null);
			// Strict bounds become inclusive ones: tier>3 becomes at least 4, and tier<3 becomes
			// at most 2.
			if (lower.startsWith("tier>")) return new Token(Kind.TIER_AT_LEAST, List.of(), Integer.parseInt(lower.substring(5)) + 1, null);
			if (lower.startsWith("tier<=")) return new Token(Kind.TIER_AT_MOST, List.of(), Integer.parseInt(lower.substring(6)), null);
			if (lower.startsWith("tier<")) return new Token(Kind.TIER_AT_MOST, List.of(), Integer.parseInt(lower.substring(5)) - 1, null);
			if (lower.startsWith("tier=")) return new Token(Kind.TIER, List.of(), Integer.parseInt(lower.substring(5)), null);
			// type= keeps its whole value as one entry, commas included.
			if (lower.startsWith("type=")) return new Token(Kind.TYPE, List.of(lower.substring(5)), 0, null);
			if (lower.startsWith("groups=")) return new Token(Kind.GROUPS, List.of(lower.substring(7).split(",")), 0, null);
		}
		catch (NumberFormatException ignored) {
			// A tier token with a non-numeric value falls through to a text search instead.
		}
		// Any word without a known prefix becomes a lower-cased substring search.
		return new Token(Kind.TEXT, List.of(), 0, lower);
	}

	static boolean matches(CardBinderCardInfo card, List<Token> tokens) {
		// Every token must match, so an empty list matches.
		for (Token token : tokens) {
			if (!matches(card, token)) return false;
		}
		return true;
	}

	private static boolean matches(CardBinderCardInfo card, Token token) {
		return switch (token.kind()) {
			// Colour names are compared as lower-cased enum constant names.
			case COLORS -> token.values().stream()
				.allMatch(value -> card.colors().stream()
					.anyMatch(color -> color.name().toLowerCase(Locale.ROOT).equals(value)));
			case TIER -> card.tier() == token.tier();
			case TIER_AT_LEAST -> card.tier() >= token.tier();
			case TIER_AT_MOST -> card.tier() <= token.tier();
			case TYPE, GROUPS -> token.values().stream()
				.allMatch(value -> value.isEmpty() || hasGroup(card, value));
			// searchText is used as given, while the token text was lower-cased in parseToken.
			case TEXT -> card.searchText().contains(token.text());
		};
	}

	/** Tabs of the same section OR together; the colour, type and group sections AND together. */
	static boolean matchesTabs(CardBinderCardInfo card, Set<String> tabs) {
		if (tabs.isEmpty()) return true;

		boolean colourWanted = false;
		boolean colourSeen = false;
		boolean typeWanted = false;
		boolean typeSeen = false;
		boolean groupWanted = false;
		boolean groupSeen = false;

		// Keys in the set that no tab uses are ignored, since the loop walks TABS rather than the
		// set. Example: with red, blue and stat selected, a red arcane card sees a colour but no
		// type, so it fails.
		for (Tab tab : TABS) {
			if (!tabs.contains(tab.key())) continue;
			switch (tab.kind()) {
				case COLOUR -> {
					colourWanted = true;
					colourSeen |= card.colors().contains(CardEntry.Color.valueOf(tab.key().toUpperCase(Locale.ROOT)));
				}
				case TYPE -> {
					typeWanted = true;
					typeSeen |= hasGroup(card, tab.key());
				}
				case GROUP -> {
					groupWanted = true;
					groupSeen |= hasGroup(card, tab.key());
				}
			}
		}
		// A section with no selected tab places no limit.
		return (!colourWanted || colourSeen) && (!typeWanted || typeSeen) && (!groupWanted || groupSeen);
	}

	private static boolean hasGroup(CardBinderCardInfo card, String value) {
		// The linked key is tested with hasScaler instead of the group list, and every other key
		// must appear in groupsLower.
		return LINKED.equals(value) ? card.hasScaler() : card.groupsLower().contains(value);
	}
}

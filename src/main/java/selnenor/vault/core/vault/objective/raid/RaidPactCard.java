/*
 * Holds one choice card's data and turns it into styled display lines and NBT. display walks boon,
 * rule, bane and mob group in that order, pulling names, colours and text from RaidVaultConfig
 * rows and resolving the group's mob icon through RaidMobs.lookOf. bankGrant moves a grant onto a
 * RaidHoard, and write and read round-trip every field. All fields are final, so a card never
 * changes after construction, and the grant fields are stored even when grantKind is null.
 */
package selnenor.vault.core.vault.objective.raid;

import selnenor.vault.VaultMod;
import selnenor.vault.config.raid.RaidVaultConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * One card of a spread: an optional boon face, an optional bane beneath it, and an optional mob
 * group. The boon face is a banked grant ({@link #grantKind}) when it carries one, otherwise a
 * bought pact.
 */
public final class RaidPactCard {

	/**
	 * Plain 0xRRGGBB values handed to coloured; public so other code can match the card's palette.
	 */
	public static final int BANE_TITLE_RGB = 0xFF5544;
	public static final int GROUP_RGB = 0xFFAA66;
	public static final int WHITE_RGB = 0xFFFFFF;
	public static final int NAME_GREY_RGB = 0xC6C6C6;
	public static final int DETAIL_RGB = 0xAAAAAA;

	private static final int LEGENDARY_SIGN_RGB = 0xF1E734;
	private static final String LEGENDARY_SIGN = "\u2726 ";
	private static final String UNIQUE_PREFIX = "Unique ";
	private static final String MOB_HEAD_FOLDER = "gui/mob_heads/";

	/** A number inside a pact's card text: {@code +1}, {@code 50%}, {@code x2}, a bare count. */
	private static final Pattern NUMBER = Pattern.compile("[+\\-x]?\\d+(?:\\.\\d+)?%?");

	private final @Nullable RaidPactKind boon;
	private final @Nullable RaidPactKind bane;
	/**
	 * Index into cfg.getMobGroups(); any out-of-range value, negative included, means no group
	 * rather than an error.
	 */
	private final int groupIndex;

	// The boon face's grant; grantKind is null on a bought pact.
	private final @Nullable RaidHoardKind grantKind;
	/**
	 * A tile grant uses only grantTiles and an item grant only grantItem, yet write stores both
	 * whatever the kind.
	 */
	private final int grantTiles;
	private final ItemStack grantItem;
	/** Display name of the grant. */
	private final String grantName;

	public RaidPactCard(@Nullable RaidPactKind boon, @Nullable RaidPactKind bane, int groupIndex,
			@Nullable RaidHoardKind grantKind, int grantTiles, ItemStack grantItem, String grantName) {
		this.boon = boon;
		this.bane = bane;
		this.groupIndex = groupIndex;
		this.grantKind = grantKind;
		this.grantTiles = grantTiles;
		this.grantItem = grantItem;
		this.grantName = grantName;
	}

	public @Nullable RaidPactKind getBoon() {
		return this.boon;
	}

	public @Nullable RaidPactKind getBane() {
		return this.bane;
	}

	public int getGroupIndex() {
		return this.groupIndex;
	}

	/**
	 * Banks this card's grant, if any, onto the hoard: tiles as a count, anything else as its item.
	 */
	public void bankGrant(RaidHoard hoard) {
		// A card without a grant banks nothing; a tile grant adds grantTiles and ignores the item,
		// and every other kind banks the whole stack.
		if (this.grantKind == null) return;
		if (this.grantKind.isTile()) hoard.addTiles(this.grantKind, this.grantTiles);
		else hoard.addItem(this.grantKind, this.grantItem);
	}

	/**
	 * The card's lines: the boon face first, then a rule in the boon's colour, then the bane, then
	 * the mob group. Numbers are white and the bane's title is red.
	 */
	public List<RaidCardLine> display(RaidVaultConfig cfg) {
		List<RaidCardLine> lines = new ArrayList<>();
		// The divider stays white unless there is a boon, in which case it takes the grant's
		// colour if one exists, else the boon row's colour.
		int footerRuleRgb = WHITE_RGB;

		if (this.boon != null) {
			RaidVaultConfig.PactRow boonRow = cfg.getRow(this.boon);
			// A grant replaces the boon's own name lines, but the boon row's explanation is still
			// added below it.
			if (this.grantKind != null) {
				int rgb = this.grantKind.getRgb();
				footerRuleRgb = rgb;
				this.addGrantLines(lines);
			} else {
				footerRuleRgb = boonRow.rgb();
				addRowLines(lines, boonRow, boonRow.rgb());
			}
			addExplanation(lines, boonRow);
		}

		// Always added, even on a card with neither boon nor bane.
		lines.add(RaidCardLine.rule(footerRuleRgb));

		if (this.bane != null) {
			RaidVaultConfig.PactRow baneRow = cfg.getRow(this.bane);
			// baneRow.rgb() is ignored here; the bane's title always uses BANE_TITLE_RGB.
			addRowLines(lines, baneRow, BANE_TITLE_RGB);
			addExplanation(lines, baneRow);
		}

		RaidVaultConfig.MobGroup group = this.group(cfg);
		if (group != null) {
			// E.g. a group with count 3 prints "+3 " in white followed by the group name in
			// GROUP_RGB.
			MutableComponent groupLabel = coloured("+" + group.count + " ", WHITE_RGB)
					.m_7220_(coloured(group.name, GROUP_RGB));
			// lookOf throws for a group whose action is not a mob_spawn entry, so one bad group
			// breaks the whole card display; a null entity id only drops the icon.
			ResourceLocation entityId = RaidMobs.lookOf(group.action).entityId();
			if (entityId == null) {
				lines.add(RaidCardLine.text(groupLabel));
			} else {
				lines.add(RaidCardLine.withIcon(groupLabel, mobHead(entityId)));
			}
		}

		return lines;
	}

	/**
	 * LEGENDARY_GEAR and RAID_UNIQUE get shimmering lines; every other kind prints a single "+qty
	 * name" line.
	 */
	private void addGrantLines(List<RaidCardLine> lines) {
		if (this.grantKind == RaidHoardKind.LEGENDARY_GEAR) {
			// The sign, then the gear's name, shimmering in the grant's colour.
			MutableComponent body = coloured(LEGENDARY_SIGN, LEGENDARY_SIGN_RGB)
					.m_7220_(coloured(this.grantName, this.grantKind.getRgb()));
			lines.add(RaidCardLine.shimmering(RaidCardLine.Kind.LEGENDARY, body, this.grantKind.getRgb()));
		} else if (this.grantKind == RaidHoardKind.RAID_UNIQUE) {
			lines.addAll(uniqueLines(this.grantName, this.grantItem));
		} else {
			// An item prints its real stack size; a tile prints the count it carries.
			int qty = this.grantKind.isTile() ? this.grantTiles : this.grantItem.m_41613_();
			// E.g. an item grant with a stack of 16 prints "+16 " in white, then the grant name in
			// grey.
			lines.add(RaidCardLine.text(coloured("+" + qty + " ", WHITE_RGB).m_7220_(coloured(this.grantName, NAME_GREY_RGB))));
		}
	}

	/**
	 * A Unique's lines: its name shimmering in the Unique colour, then "Unique" and the base item's
	 * name in grey.
	 */
	public static List<RaidCardLine> uniqueLines(String uniqueName, ItemStack uniqueItem) {
		// Needs no card, only the name and the stack; the stack's item supplies the grey base name
		// as a TranslatableComponent of its m_5524_ key.
		int rgb = RaidHoardKind.RAID_UNIQUE.getRgb();
		return List.of(
				RaidCardLine.shimmering(RaidCardLine.Kind.UNIQUE, coloured(uniqueName, rgb), rgb),
				RaidCardLine.text(coloured(UNIQUE_PREFIX, NAME_GREY_RGB).m_7220_(new TranslatableComponent(
						uniqueItem.m_41720_().m_5524_()).m_6270_(Style.f_131099_.m_131148_(TextColor.m_131266_(NAME_GREY_RGB))))));
	}

	private static void addRowLines(List<RaidCardLine> lines, RaidVaultConfig.PactRow row, int nameRgb) {
		// NAME_EFFECT gives a name line plus an optional grey effect line, EFFECT gives only the
		// card text in the title colour, and COUNT prints "+1 " and the name; for a bane, nameRgb
		// is the red title colour.
		switch (row.displayStyle()) {
			case NAME_EFFECT -> {
				lines.add(RaidCardLine.text(coloured(row.name, nameRgb)));
				if (!row.card.isEmpty()) lines.add(RaidCardLine.text(numbersWhite(row.card, NAME_GREY_RGB)));
			}
			case EFFECT -> lines.add(RaidCardLine.text(numbersWhite(row.card, nameRgb)));
			case COUNT -> lines.add(RaidCardLine.text(coloured("+1 ", WHITE_RGB).m_7220_(coloured(row.name, nameRgb))));
		}
	}

	private static void addExplanation(List<RaidCardLine> lines, RaidVaultConfig.PactRow row) {
		// A detail line is added only when the row opts in with explain and its detail text is
		// non-empty.
		if (row.explain && !row.detail.isEmpty()) {
			lines.add(RaidCardLine.onLook(coloured(row.detail, DETAIL_RGB)));
		}
	}

	/** A mob's head icon texture. */
	public static ResourceLocation mobHead(ResourceLocation entityId) {
		// Joins m_135827_ and m_135815_ of the entity id with a slash under MOB_HEAD_FOLDER and
		// resolves the result through VaultMod.id.
		return VaultMod.id(MOB_HEAD_FOLDER + entityId.m_135827_() + "/" + entityId.m_135815_());
	}

	/**
	 * Renders {@code text} in {@code baseRgb}, with every number inside it in pure white.
	 */
	public static MutableComponent numbersWhite(String text, int baseRgb) {
		MutableComponent result = new TextComponent("");
		Matcher matcher = NUMBER.matcher(text);
		// cursor marks the end of the last match, so text between matches keeps baseRgb, e.g.
		// "Deal +50% damage x2" gives "Deal " base, "+50%" white, " damage " base, "x2" white.
		int cursor = 0;
		while (matcher.find()) {
			if (matcher.start() > cursor) {
				result.m_7220_(coloured(text.substring(cursor, matcher.start()), baseRgb));
			}
			result.m_7220_(coloured(matcher.group(), WHITE_RGB));
			cursor = matcher.end();
		}
		// Appends any tail after the last number; empty text yields a component with no children.
		if (cursor < text.length()) {
			result.m_7220_(coloured(text.substring(cursor), baseRgb));
		}
		return result;
	}

	/** The mob group this card adds, or null when its index is out of range. */
	public @Nullable RaidVaultConfig.MobGroup group(RaidVaultConfig cfg) {
		// Both bounds are checked, so a negative index read from NBT returns null instead of
		// throwing.
		if (this.groupIndex < 0 || this.groupIndex >= cfg.getMobGroups().size()) return null;
		return cfg.getMobGroups().get(this.groupIndex);
	}

	/** A text component in a single colour. */
	public static MutableComponent coloured(String text, int rgb) {
		return new TextComponent(text).m_6270_(
				Style.f_131099_.m_131148_(TextColor.m_131266_(rgb)));
	}

	public CompoundTag write() {
		CompoundTag nbt = new CompoundTag();
		// An absent boon, bane or grantKind is simply omitted; read passes each stored string to
		// fromId, whose map lookup gives null for any string that is no kind's id.
		if (this.boon != null) nbt.m_128359_("boon", this.boon.getId());
		if (this.bane != null) nbt.m_128359_("bane", this.bane.getId());
		nbt.m_128405_("group", this.groupIndex);
		if (this.grantKind != null) nbt.m_128359_("grant_kind", this.grantKind.getId());
		nbt.m_128405_("grant_tiles", this.grantTiles);
		nbt.m_128365_("grant_item", this.grantItem.m_41739_(new CompoundTag()));
		nbt.m_128359_("grant_name", this.grantName);
		return nbt;
	}

	/**
	 * No validation is done, so the group index and grant count come back exactly as stored, and
	 * group and display handle an out-of-range index.
	 */
	public static RaidPactCard read(CompoundTag nbt) {
		return new RaidPactCard(
				RaidPactKind.fromId(nbt.m_128461_("boon")),
				RaidPactKind.fromId(nbt.m_128461_("bane")),
				nbt.m_128451_("group"),
				RaidHoardKind.fromId(nbt.m_128461_("grant_kind")),
				nbt.m_128451_("grant_tiles"),
				ItemStack.m_41712_(nbt.m_128469_("grant_item")),
				nbt.m_128461_("grant_name"));
	}
}

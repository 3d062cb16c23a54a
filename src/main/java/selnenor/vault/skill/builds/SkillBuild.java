package selnenor.vault.skill.builds;

import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.SpecializedSkill;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.tree.AbilityTree;
import selnenor.vault.skill.tree.TalentTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * One saved skill build: a named snapshot of ability picks, talent picks and the greed route.
 * <p>
 * This is pure data with no knowledge of point costs, config lookups or validation —
 * that all lives in {@link SkillBuildCatalogue}.
 *
 * @param id the build's key ({@link #CURRENT_BUILD_ID} is used for the player's live picks)
 * @param name display name, clipped to {@link #NAME_MAX_LENGTH}
 * @param icon the build's icon
 * @param abilities the captured ability-tier picks (specialization id -> tier)
 * @param talents the captured talent-tier picks (talent id -> tier)
 * @param greedNodeIds the learned greed-tree node ids
 */
public record SkillBuild(String id, String name, SkillBuildIcon icon,
                         List<AbilityPick> abilities, List<TalentPick> talents,
                         List<String> greedNodeIds) {

    /** Display names are clipped to this many characters. */
    public static final int NAME_MAX_LENGTH = 20;

    /** Id of the build captured from what the player has right now. */
    public static final String CURRENT_BUILD_ID = "current";

    /**
     * The constructor does not clip ids, so an id longer than this fails when the build is written
     * or read over the network.
     */
    private static final int ID_MAX_LENGTH = 16;
    private static final int SKILL_ID_MAX_LENGTH = 64;
    /**
     * Bound for network-read lists. A client could send an enormous length prefix and make
     * `readCapped` pre-allocate it, so every list read is capped before anything is allocated.
     */
    private static final int MAX_PICKS_PER_LIST = 256;

    /**
     * Null id, name or icon become empty or NONE, but the three lists must be non-null with no
     * null entries, since List.copyOf throws on either. The copies also make the record's lists
     * unmodifiable.
     */
    public SkillBuild {
        id = id == null ? "" : id;
        name = clipName(name);
        icon = icon == null ? SkillBuildIcon.NONE : icon;
        abilities = List.copyOf(abilities);
        talents = List.copyOf(talents);
        greedNodeIds = List.copyOf(greedNodeIds);
    }

    /** Clips a display name to {@link #NAME_MAX_LENGTH} characters (and strips edge whitespace). */
    public static String clipName(String name) {
        // Stripping happens before clipping, so "  Tank build  " becomes "Tank build" and only
        // then is measured.
        String stripped = name == null ? "" : name.strip();
        return stripped.length() > NAME_MAX_LENGTH ? stripped.substring(0, NAME_MAX_LENGTH) : stripped;
    }

    // === Capture ===

    /**
     * Snapshots the given trees into a build with the id {@link #CURRENT_BUILD_ID}.
     * <p>
     * Only unlocked specialized abilities whose specialization is tiered, and talents with an id,
     * are recorded, each with its unmodified tier when that tier is above 0.
     *
     * @param abilityTree the ability tree to capture
     * @param talentTree the talent tree to capture
     * @param greedNodeIds ids of the greed nodes learned at capture time
     */
    public static SkillBuild capture(AbilityTree abilityTree, TalentTree talentTree,
                                     Collection<String> greedNodeIds) {
        List<AbilityPick> abilities = new ArrayList<>();
        for (Skill skill : abilityTree.skills) {
            // Locked categories are skipped even when their specialization holds a tier. The
            // stored id is the specialization's, not the category's.
            if (!(skill instanceof SpecializedSkill category) || !category.isUnlocked()) {
                continue;
            }
            if (!(category.getSpecialization() instanceof TieredSkill tiered)) {
                continue;
            }
            // Tier 0 means not learned, so it is left out rather than stored as a zero pick.
            if (tiered.getUnmodifiedTier() > 0) {
                abilities.add(new AbilityPick(tiered.getId(), tiered.getUnmodifiedTier()));
            }
        }

        List<TalentPick> talents = new ArrayList<>();
        talentTree.iterate(TieredSkill.class, skill -> {
            if (skill.getId() == null) return; // skills without an id cannot be stored.
            if (skill.getUnmodifiedTier() > 0) {
                talents.add(new TalentPick(skill.getId(), skill.getUnmodifiedTier()));
            }
        });

        // Captured builds carry no name or icon; withName and withIcon set those afterwards.
        return new SkillBuild(CURRENT_BUILD_ID, "", SkillBuildIcon.NONE,
                abilities, talents, new ArrayList<>(greedNodeIds));
    }

    // === Derivation ===

    /** Same picks and greed, new id. */
    public SkillBuild withId(String newId) {
        return new SkillBuild(newId, name, icon, abilities, talents, greedNodeIds);
    }

    public SkillBuild withName(String newName) {
        return new SkillBuild(id, newName, icon, abilities, talents, greedNodeIds);
    }

    public SkillBuild withIcon(SkillBuildIcon newIcon) {
        return new SkillBuild(id, name, newIcon, abilities, talents, greedNodeIds);
    }

    /**
     * This build's id, name and icon with the other build's picks and greed.
     */
    public SkillBuild withPicksOf(SkillBuild other) {
        // Keeps id, name and icon, so a saved build can take fresh picks without changing how it
        // is listed.
        return new SkillBuild(id, name, icon, other.abilities, other.talents, other.greedNodeIds);
    }

    public boolean isEmpty() {
        return abilities.isEmpty() && talents.isEmpty() && greedNodeIds.isEmpty();
    }

    // === Queries ===

    /** The captured tier for an ability specialization, or 0 when this build does not learn it. */
    public int abilityTier(String specializationId) {
        // The first matching pick wins. An unsanitized build can hold several picks for one id.
        for (AbilityPick pick : abilities) {
            if (pick.specializationId().equals(specializationId)) return pick.tier();
        }
        return 0;
    }

    public int talentTier(String talentId) {
        for (TalentPick pick : talents) {
            if (pick.talentId().equals(talentId)) return pick.tier();
        }
        return 0;
    }

    public boolean hasGreedNode(String nodeId) {
        return greedNodeIds.contains(nodeId);
    }

    /**
     * Set equality on the skill picks, insensitive to their order.
     */
    public boolean sameSkillsAs(SkillBuild other) {
        // Picks compare by id and tier together, so the same skill at another tier counts as
        // different. Duplicate picks collapse in the sets.
        return new HashSet<>(abilities).equals(new HashSet<>(other.abilities))
                && new HashSet<>(talents).equals(new HashSet<>(other.talents));
    }

    public boolean sameGreedAs(SkillBuild other) {
        return new HashSet<>(greedNodeIds).equals(new HashSet<>(other.greedNodeIds));
    }

    // === Wire + NBT ===

    public void write(FriendlyByteBuf buf) {
        // This field order must match read exactly, because the buffer carries no field tags.
        buf.m_130072_(id, ID_MAX_LENGTH);
        // The limit is four times the clip length, so any name that passed clipName fits.
        buf.m_130072_(name, NAME_MAX_LENGTH * 4);
        icon.write(buf);
        buf.m_178352_(abilities, (buffer, pick) -> {
            buffer.m_130072_(pick.specializationId(), SKILL_ID_MAX_LENGTH);
            buffer.m_130130_(pick.tier());
        });
        buf.m_178352_(talents, (buffer, pick) -> {
            buffer.m_130072_(pick.talentId(), SKILL_ID_MAX_LENGTH);
            buffer.m_130130_(pick.tier());
        });
        buf.m_178352_(greedNodeIds, (buffer, nodeId) -> buffer.m_130072_(nodeId, SKILL_ID_MAX_LENGTH));
    }

    public static SkillBuild read(FriendlyByteBuf buf) {
        String id = buf.m_130136_(ID_MAX_LENGTH);
        String name = buf.m_130136_(NAME_MAX_LENGTH * 4);
        SkillBuildIcon icon = SkillBuildIcon.read(buf);
        List<AbilityPick> abilities = readCapped(buf, buffer ->
                new AbilityPick(buffer.m_130136_(SKILL_ID_MAX_LENGTH), buffer.m_130242_()));
        List<TalentPick> talents = readCapped(buf, buffer ->
                new TalentPick(buffer.m_130136_(SKILL_ID_MAX_LENGTH), buffer.m_130242_()));
        List<String> greedNodeIds = readCapped(buf, buffer -> buffer.m_130136_(SKILL_ID_MAX_LENGTH));
        return new SkillBuild(id, name, icon, abilities, talents, greedNodeIds);
    }

    private static <T> List<T> readCapped(FriendlyByteBuf buf, Function<FriendlyByteBuf, T> reader) {
        int size = buf.m_130242_();
        // A malformed prefix can decode as negative, so it is refused along with the oversize
        // case.
        if (size < 0 || size > MAX_PICKS_PER_LIST) {
            throw new IllegalArgumentException(
                    "A skill build list with " + size + " entries is over the limit of " + MAX_PICKS_PER_LIST);
        }
        List<T> result = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            result.add(reader.apply(buf));
        }
        return result;
    }

    public CompoundTag toNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128359_("id", id);
        nbt.m_128359_("name", name);
        nbt.m_128365_("icon", icon.toNbt());
        ListTag abilityList = new ListTag();
        for (AbilityPick pick : abilities) {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("id", pick.specializationId());
            entry.m_128405_("tier", pick.tier());
            abilityList.add(entry);
        }
        nbt.m_128365_("abilities", abilityList);
        ListTag talentList = new ListTag();
        for (TalentPick pick : talents) {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("id", pick.talentId());
            entry.m_128405_("tier", pick.tier());
            talentList.add(entry);
        }
        nbt.m_128365_("talents", talentList);
        ListTag greedList = new ListTag();
        greedNodeIds.forEach(nodeId -> greedList.add(StringTag.m_129297_(nodeId)));
        nbt.m_128365_("greed", greedList);
        return nbt;
    }

    public static SkillBuild fromNbt(CompoundTag nbt) {
        List<AbilityPick> abilities = new ArrayList<>();
        // The list is requested with the compound element type, which is what makes the cast below
        // hold.
        for (Tag raw : nbt.m_128437_("abilities", 10)) {
            CompoundTag entry = (CompoundTag) raw;
            abilities.add(new AbilityPick(entry.m_128461_("id"), entry.m_128451_("tier")));
        }
        List<TalentPick> talents = new ArrayList<>();
        for (Tag raw : nbt.m_128437_("talents", 10)) {
            CompoundTag entry = (CompoundTag) raw;
            talents.add(new TalentPick(entry.m_128461_("id"), entry.m_128451_("tier")));
        }
        List<String> greedNodeIds = new ArrayList<>();
        for (Tag raw : nbt.m_128437_("greed", 8)) {
            greedNodeIds.add(raw.m_7916_());
        }
        // Values pass back through the constructor, so a stored name longer than the limit is
        // clipped on load.
        return new SkillBuild(
                nbt.m_128461_("id"),
                nbt.m_128461_("name"),
                SkillBuildIcon.fromNbt(nbt.m_128469_("icon")),
                abilities, talents, greedNodeIds
        );
    }

    /**
     * A captured ability pick: {@code specializationId} is the {@code TieredSkill} the player
     * learned.
     *
     * @param specializationId the tiered specialization (a config ability id)
     * @param tier              the captured tier
     */
    public record AbilityPick(String specializationId, int tier) { }

    /**
     * A captured talent pick.
     *
     * @param talentId the talent id (a config talent id)
     * @param tier      the captured tier
     */
    public record TalentPick(String talentId, int tier) { }
}

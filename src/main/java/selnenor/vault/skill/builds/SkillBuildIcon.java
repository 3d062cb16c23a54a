package selnenor.vault.skill.builds;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * A skill build's icon: a config skill or node id together with the tree it lives in.
 *
 * @param kind which tree the id lives in
 * @param id the skill/node id — may be stale against the live config
 */
public record SkillBuildIcon(Kind kind, String id) {

    /** No icon chosen. */
    public static final SkillBuildIcon NONE = new SkillBuildIcon(Kind.ABILITY, "");

    /** The trees an icon id can come from. */
    public enum Kind {
        ABILITY('a'),
        TALENT('t'),
        GREED('g');

        /** The single-character code of this kind. */
        private final char shareCode;

        Kind(char shareCode) {
            this.shareCode = shareCode;
        }

        public char getShareCode() {
            return shareCode;
        }

        /** Inverse of {@link #getShareCode()}; unknown codes fall back to {@link #ABILITY}. */
        public static Kind ofShareCode(String code) {
            for (Kind kind : values()) {
                // A null, empty or multi-character code matches no kind and falls through to
                // ABILITY.
                if (code != null && code.length() == 1 && code.charAt(0) == kind.shareCode) {
                    return kind;
                }
            }
            return ABILITY;
        }
    }

    private static final int ID_MAX_LENGTH = 64;

    public SkillBuildIcon {
        // A null id becomes empty, which isNone treats as no icon chosen.
        kind = kind == null ? Kind.ABILITY : kind;
        id = id == null ? "" : id;
    }

    /** True when nothing is chosen — {@link #NONE} or a cleared icon. */
    public boolean isNone() {
        return id.isEmpty();
    }

    public void write(FriendlyByteBuf buf) {
        // The kind is sent by its enum position, so reordering the Kind constants changes the wire
        // format.
        buf.m_130068_(kind);
        buf.m_130072_(id, ID_MAX_LENGTH);
    }

    public static SkillBuildIcon read(FriendlyByteBuf buf) {
        return new SkillBuildIcon(buf.m_130066_(Kind.class), buf.m_130136_(ID_MAX_LENGTH));
    }

    public CompoundTag toNbt() {
        CompoundTag nbt = new CompoundTag();
        // Saved by constant name, so renaming a Kind constant makes stored icons load as ABILITY
        // through the fallback in fromNbt.
        nbt.m_128359_("kind", kind.name());
        nbt.m_128359_("id", id);
        return nbt;
    }

    public static SkillBuildIcon fromNbt(CompoundTag nbt) {
        Kind kind;
        try {
            kind = Kind.valueOf(nbt.m_128461_("kind"));
        } catch (IllegalArgumentException unknownKind) {
            kind = Kind.ABILITY;
        }
        return new SkillBuildIcon(kind, nbt.m_128461_("id"));
    }
}

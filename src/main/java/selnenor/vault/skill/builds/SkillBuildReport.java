package selnenor.vault.skill.builds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;

/**
 * The outcome of checking a build, split into a skills half and a greed half, with failure
 * reasons keyed by skill or node id.
 *
 * @param buildId the build the report was measured for
 */
public record SkillBuildReport(String buildId, Half skills, Half greed,
                               Map<String, List<String>> problems) {

    /**
     * Loadability of one half.
     */
    public enum Verdict {
        /** Nothing would change. */
        SAME,
        /** Loadable. */
        READY,
        /** Not loadable. */
        REFUSED
    }

    /** The status of one report line. */
    public enum LineKind { OK, FAIL, INFO }

    /**
     * Both halves are SAME, so neither half of NONE is loadable.
     */
    public static final SkillBuildReport NONE =
            new SkillBuildReport("", Half.NONE, Half.NONE, Map.of());

    // Wire sanity caps, same reasoning as SkillBuild.readCapped: untrusted length prefixes
    // pre-allocate.
    private static final int TEXT_MAX_LENGTH = 256;
    private static final int MAX_LINES = 16;
    private static final int MAX_PROBLEM_ENTRIES = 256;

    /**
     * One report line.
     *
     * @param id the line's id
     * @param kind the line's status
     * @param shortText short label
     * @param text the line's text
     * @param detail detail text
     */
    public record Line(String id, LineKind kind, String shortText, String text, String detail) {

        /** True for a failing line. */
        public boolean isFailing() {
            return kind == LineKind.FAIL;
        }

        void write(FriendlyByteBuf buf) {
            buf.m_130072_(id, TEXT_MAX_LENGTH);
            buf.m_130068_(kind);
            buf.m_130072_(shortText, TEXT_MAX_LENGTH);
            buf.m_130072_(text, TEXT_MAX_LENGTH);
            buf.m_130072_(detail, TEXT_MAX_LENGTH);
        }

        static Line read(FriendlyByteBuf buf) {
            return new Line(buf.m_130136_(TEXT_MAX_LENGTH), buf.m_130066_(LineKind.class),
                    buf.m_130136_(TEXT_MAX_LENGTH), buf.m_130136_(TEXT_MAX_LENGTH),
                    buf.m_130136_(TEXT_MAX_LENGTH));
        }
    }

    /**
     * Outcome of one half (skills or greed).
     *
     * @param cost points this half needs
     * @param affordable whether {@code cost} can be paid
     */
    public record Half(Verdict verdict, List<Line> lines, int cost, boolean affordable) {

        public static final Half NONE = new Half(Verdict.SAME, List.of(), 0, true);

        public Half {
            lines = List.copyOf(lines);
        }

        /** True when the verdict is {@link Verdict#READY}. */
        public boolean isLoadable() {
            return verdict == Verdict.READY;
        }

        void write(FriendlyByteBuf buf) {
            buf.m_130068_(verdict);
            // Write and read apply the same MAX_LINES cap, so the count sent always matches the
            // lines that follow. Changing the cap on only one side breaks stream alignment.
            buf.m_178352_(lines.subList(0, Math.min(lines.size(), MAX_LINES)),
                    (buffer, line) -> line.write(buffer));
            buf.m_130130_(cost);
            buf.writeBoolean(affordable);
        }

        static Half read(FriendlyByteBuf buf) {
            Verdict verdict = buf.m_130066_(Verdict.class);
            // Clamping the count keeps the stream aligned only because the writer never sends
            // more. A larger count would leave its extra lines unread in the buffer.
            int lineCount = Math.min(buf.m_130242_(), MAX_LINES);
            List<Line> lines = new ArrayList<>(lineCount);
            for (int index = 0; index < lineCount; index++) {
                lines.add(Line.read(buf));
            }
            // Cost is read before affordable, the same order write uses.
            return new Half(verdict, lines, buf.m_130242_(), buf.readBoolean());
        }
    }

    public SkillBuildReport {
        // Map.copyOf rejects null keys and values and does not keep insertion order, so the order
        // built in read is lost here.
        problems = Map.copyOf(problems);
    }

    /**
     * The failure reasons recorded for a skill or node id, or an empty list.
     */
    public List<String> problemsOf(String skillOrNodeId) {
        return problems.getOrDefault(skillOrNodeId, List.of());
    }

    /**
     * Every list is capped before it is written, so each count is followed by exactly the
     * entries it announces.
     */
    public void write(FriendlyByteBuf buf) {
        buf.m_130072_(buildId, TEXT_MAX_LENGTH);
        skills.write(buf);
        greed.write(buf);
        List<Map.Entry<String, List<String>>> entries =
                new ArrayList<>(problems.entrySet());
        // Map order is not defined, so which entries survive the MAX_PROBLEM_ENTRIES cap does not
        // follow insertion order.
        buf.m_178352_(entries.subList(0, Math.min(entries.size(), MAX_PROBLEM_ENTRIES)), (buffer, entry) -> {
            buffer.m_130072_(entry.getKey(), TEXT_MAX_LENGTH);
            List<String> reasons = entry.getValue();
            // Each id keeps at most MAX_LINES reasons, the same cap that read applies.
            buffer.m_178352_(reasons.subList(0, Math.min(reasons.size(), MAX_LINES)),
                    (reasonBuffer, reason) -> reasonBuffer.m_130072_(reason, TEXT_MAX_LENGTH));
        });
    }

    public static SkillBuildReport read(FriendlyByteBuf buf) {
        String buildId = buf.m_130136_(TEXT_MAX_LENGTH);
        Half skills = Half.read(buf);
        Half greed = Half.read(buf);
        int problemCount = Math.min(buf.m_130242_(), MAX_PROBLEM_ENTRIES);
        Map<String, List<String>> problems = new LinkedHashMap<>();
        for (int index = 0; index < problemCount; index++) {
            String id = buf.m_130136_(TEXT_MAX_LENGTH);
            int reasonCount = Math.min(buf.m_130242_(), MAX_LINES);
            List<String> reasons = new ArrayList<>(reasonCount);
            for (int reasonIndex = 0; reasonIndex < reasonCount; reasonIndex++) {
                reasons.add(buf.m_130136_(TEXT_MAX_LENGTH));
            }
            problems.put(id, List.copyOf(reasons));
        }
        return new SkillBuildReport(buildId, skills, greed, problems);
    }
}

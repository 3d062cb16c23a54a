package selnenor.vault.greed.tree;

import java.util.Arrays;
import java.util.Optional;

import javax.annotation.Nullable;

/** The kinds of greed tree node; a node's frame size follows from its kind. */
public enum GreedTreeNodeKind {

    /** The player's starting point. Always owned, never buyable. */
    CORE("core", "Greed Core", 48),

    /** The small nodes that sit around a centre. */
    MINOR("minor", "Minor Node", 22),

    /** A cluster centre surrounded by a ring of {@link #MINOR} nodes. */
    MAJOR("major", "Major Node", 30),

    /** A cluster centre surrounded by a ring of {@link #MINOR} nodes. */
    ULTIMATE("ultimate", "Ultimate Node", 40);

    /**
     * Matched exactly and case-sensitively by fromConfigName.
     */
    private final String configName;
    private final String displayName;
    private final int frameSize;

    GreedTreeNodeKind(String configName, String displayName, int frameSize) {
        this.configName = configName;
        this.displayName = displayName;
        this.frameSize = frameSize;
    }

    /** The word the config writes for this kind. */
    public String getConfigName() {
        return configName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** How big a cell this kind is drawn. */
    public int getFrameSize() {
        return frameSize;
    }

    /** Whether this kind sits at the centre of a cluster. */
    public boolean isClusterCentre() {
        // CORE and MINOR are never centres.
        return this == MAJOR || this == ULTIMATE;
    }

    /** The kind that the config writes as this word, or empty for a word that has no meaning here. */
    public static Optional<GreedTreeNodeKind> fromConfigName(@Nullable String configName) {
        // The first kind whose word matches wins. A null word matches no kind and yields empty.
        return Arrays.stream(values())
            .filter(kind -> kind.configName.equals(configName))
            .findFirst();
    }
}

/*
 * Carries every value the ascension forge screen shows as one immutable record, sent over the
 * network with write and rebuilt with read. The buffer holds no field names, so both methods must
 * keep the same field order and encodings. Adding a component means changing both in step. NONE
 * supplies a placeholder with no rolled challenge, and its lowest unlock level of -1 keeps
 * challengesUnlocked false.
 */
package selnenor.vault.container;

import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;

/**
 * State of the ascension forge screen, written to and read from a network buffer.
 *
 * <p><b>rolledChallengeId</b> is null when no challenge is rolled.
 */
public record AscensionForgeState(
    @Nullable String rolledChallengeId,
    int rolledEmbers,
    int rerollPrice,
    int rerollsSinceForge,
    int playerLevel,
    int crystalLevelWindow,
    int lowestUnlockLevel,
    int artifactPrice,
    int duplicateArtifactEmbers,
    int ascensionRank,
    boolean rankShown,
    int rankPrice,
    boolean rankNeedsEveryTransmog,
    java.util.Set<String> forgedStashLooks
) {

    /** Empty default state. */
    public static final AscensionForgeState NONE = new AscensionForgeState(
        null, 0, 0, 0, 0, 0, -1, 0, 0, 0, true, 0, true, java.util.Set.of()
    );

    /**
     * Wraps the nullable id so callers can test for a rolled challenge without a null check.
     */
    public Optional<String> roll() {
        return Optional.ofNullable(this.rolledChallengeId);
    }

    /** Whether the player has reached the lowest unlock level; a negative unlock level means challenges are locked. */
    public boolean challengesUnlocked() {
        return this.lowestUnlockLevel >= 0 && this.playerLevel >= this.lowestUnlockLevel;
    }

    public void write(FriendlyByteBuf buffer) {
        // A presence flag comes before the id so that null can be sent; read checks the same flag
        // before reading a string.
        buffer.writeBoolean(this.rolledChallengeId != null);
        if (this.rolledChallengeId != null) {
            buffer.m_130070_(this.rolledChallengeId);
        }
        buffer.m_130130_(this.rolledEmbers);
        buffer.m_130130_(this.rerollPrice);
        buffer.m_130130_(this.rerollsSinceForge);
        buffer.m_130130_(this.playerLevel);
        buffer.m_130130_(this.crystalLevelWindow);
        // Uses fixed-width writeInt, unlike its neighbours, so negative values such as the -1 in
        // NONE survive the trip; read must call readInt at this same position.
        buffer.writeInt(this.lowestUnlockLevel);
        buffer.m_130130_(this.artifactPrice);
        buffer.m_130130_(this.duplicateArtifactEmbers);
        buffer.m_130130_(this.ascensionRank);
        buffer.writeBoolean(this.rankShown);
        buffer.m_130130_(this.rankPrice);
        buffer.writeBoolean(this.rankNeedsEveryTransmog);
        buffer.m_178352_(this.forgedStashLooks, FriendlyByteBuf::m_130070_);
    }

    public static AscensionForgeState read(FriendlyByteBuf buffer) {
        String rolledChallengeId = buffer.readBoolean() ? buffer.m_130277_() : null;
        // Arguments are read in exactly the order write emitted them, and the final collection is
        // copied into an unmodifiable Set, matching the Set.of() used by NONE.
        return new AscensionForgeState(
            rolledChallengeId,
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.readInt(),
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.readBoolean(),
            buffer.m_130242_(),
            buffer.readBoolean(),
            java.util.Set.copyOf(buffer.m_178366_(FriendlyByteBuf::m_130277_))
        );
    }
}

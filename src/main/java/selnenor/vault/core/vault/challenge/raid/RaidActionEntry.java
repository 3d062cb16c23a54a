package selnenor.vault.core.vault.challenge.raid;

/**
 * A line of a raid room's pact offer or of its completion rewards.
 */
public class RaidActionEntry extends ChallengeActionEntry {
    public RaidActionEntry() {
    }
}

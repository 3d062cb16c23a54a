package selnenor.vault.client.data;

/**
 * Client-side Greed tier completion status, synced from the server.
 */
public class ClientGreedData {

    /**
     * Both flags start false and only change through the setters or receiveUpdate.
     */
    protected static boolean completedArtifacts;
    protected static boolean completedHerald;

    /**
     * Returns whether the Artifacts tier is complete.
     */
    public static boolean isCompletedArtifacts() {
        return completedArtifacts;
    }

    /**
     * Sets whether the Artifacts tier is complete.
     */
    public static void setCompletedArtifacts(boolean completed) {
        completedArtifacts = completed;
    }

    /**
     * Returns whether the Herald tier is complete.
     */
    public static boolean isCompletedHerald() {
        return completedHerald;
    }

    /**
     * Sets whether the Herald tier is complete.
     */
    public static void setCompletedHerald(boolean completed) {
        completedHerald = completed;
    }

    /**
     * Receives a tier progress update from the server and updates both tier completion flags.
     */
    public static void receiveUpdate(boolean completedArtifacts, boolean completedHerald) {
        // The parameters shadow the fields, so the class name is needed here. Both flags are
        // overwritten together.
        ClientGreedData.completedArtifacts = completedArtifacts;
        ClientGreedData.completedHerald = completedHerald;
    }
}

package selnenor.vault.gear.data;

/**
 * The layout version written with every piece of gear data; migrations compare against it.
 */
public enum GearDataVersion {
    V0_13,
    V0_17;

    public static GearDataVersion current() {
        GearDataVersion[] versions = values();
        return versions[versions.length - 1];
    }

    public boolean isLaterThan(GearDataVersion other) {
        return this.ordinal() > other.ordinal();
    }
}

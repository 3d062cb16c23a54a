package selnenor.vault.util;

import java.util.Objects;

/**
 * The network protocol version a peer must match.
 */
public class ModVersion {

    private final String version;

    public ModVersion(String version) {
        this.version = version;
    }

    /**
     * Whether a peer advertising the version can talk to this one: only the same version can.
     */
    public boolean accepted(String other) {
        return Objects.equals(this.version, other);
    }

    @Override
    public String toString() {
        return this.version;
    }
}

/*
 * Lists the pillar choices with their string ids; fromId maps any unrecognized id to NO_CHOICE.
 */
package selnenor.vault.altar;

import java.util.Arrays;

public enum AltarPillarChoice {
    NO_CHOICE("none"),
    OPEN("open"),
    PLAIN("plain"),
    EXOTIC("exotic");

    private final String id;
    AltarPillarChoice(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public static AltarPillarChoice fromId(String id) {
        return Arrays.stream(AltarPillarChoice.values())
                .filter(choice -> choice.id.equals(id))
                .findFirst()
                .orElse(NO_CHOICE);
    }
}

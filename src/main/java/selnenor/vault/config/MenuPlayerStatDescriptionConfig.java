package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The plain-text descriptions of the prominent player stats shown at the head of the statistics
 * screen, by stat key.
 */
public class MenuPlayerStatDescriptionConfig extends Config {

    @Expose
    private Map<String, String> prominentStatDescriptions;

    @Override
    public String getName() {
        return "menu_player_stat_descriptions";
    }

    @Override
    protected void reset() {
        this.prominentStatDescriptions = new LinkedHashMap<>();
        this.prominentStatDescriptions.put("damage_per_second",
            "Damage dealt per second by melee attacks, from attack damage, attack speed, critical hits and damage bonuses.");
        this.prominentStatDescriptions.put("effective_hp",
            "Damage that can be taken before dying, counting health, armor, resistance and avoidance.");
        this.prominentStatDescriptions.put("defense",
            "Share of incoming damage removed by armor and resistance.");
    }

    /** The description for the stat key, or an empty text when the config has none. */
    public String getProminentStatDescriptionFor(String key) {
        return this.prominentStatDescriptions.getOrDefault(key, "");
    }
}

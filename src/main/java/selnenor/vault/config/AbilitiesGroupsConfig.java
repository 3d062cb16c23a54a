package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.skill.ability.AbilityType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The kind of each ability (utility, offensive, power-up, ultimate), by ability or specialization
 * id.
 */
public class AbilitiesGroupsConfig extends Config {

    @Expose
    private Map<String, AbilityType> types;

    @Override
    public String getName() {
        return "abilities_groups";
    }

    @Override
    protected void reset() {
        this.types = new LinkedHashMap<>();
    }

    public Optional<AbilityType> getType(String abilityId) {
        return Optional.ofNullable(this.types.get(abilityId));
    }
}

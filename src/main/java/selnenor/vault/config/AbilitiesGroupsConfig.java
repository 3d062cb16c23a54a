package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.skill.ability.AbilityType;

import java.util.LinkedHashMap;
import java.util.List;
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
        // The damaging abilities are offensive, so they are the spells the caster greed powers count.
        for (String id : List.of("Arcane_Base", "Arcane_Prism", "Arcane_Rail", "Blast_Wave_Base", "Chain_Lightning_Base",
                "Charged_Bolts", "Lightning_Orbs", "Earthquake_Base", "Earthquake_Landmine", "Earthquake_Singularity",
                "Earthquake_Tremor", "Fireball_Base", "Grenade_Base", "Toxic_Grenade", "Ice_Bolt_Arrow", "Javelin_Base",
                "Nova_Dot", "Riftblade_Base", "Riftblade_Cleave", "Riftblade_Vortex", "Shard_Blizzard_Base", "Shield_Bash_Base",
                "Shield_Bash_Battering_Ram", "Shield_Bash_Earthshatter", "Stonefall_Base", "Storm_Arrow_Base", "Storm_Arrow_Meteor")) {
            this.types.put(id, AbilityType.OFFENSIVE);
        }
    }

    public Optional<AbilityType> getType(String abilityId) {
        return Optional.ofNullable(this.types.get(abilityId));
    }
}

/*
 * A gear-attribute prestige power built only through the no-argument constructor.
 */
package selnenor.vault.skill.prestige;

public class ChampionDamagePrestigePower extends GearAttributePrestigePower {

    public ChampionDamagePrestigePower() {
        super();
    }
}

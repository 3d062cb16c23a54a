package selnenor.vault.util.calc;

/**
 * The player values that listeners of the player stat event may change before use.
 */
public enum PlayerStat {
    ABILITY_CAST_FAILURE_CHANCE,
    ABILITY_POWER,
    ABILITY_POWER_MULTIPLIER,
    ABILITY_POWER_PERCENT,
    AREA_OF_EFFECT,
    COOLDOWN_SPEED,
    COPIOUSLY,
    DAMAGE_DAMAGE,
    DAMAGE_INCREASE,
    EFFECT_DURATION,
    HEALING_EFFECTIVENESS,
    ITEM_QUANTITY,
    ITEM_RARITY,
    LUCKY_HIT_CHANCE,
    MANA_COST,
    ON_HIT_CHAIN,
    PICKUP_RANGE,
    POISON_MANA,
    RELENTLESS_STRIKE,
    RESISTANCE,
    THORNS_DAMAGE,
    THORNS_DAMAGE_FLAT
}

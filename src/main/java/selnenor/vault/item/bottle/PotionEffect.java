/*
 * Maps each potion effect to a stable string id and to one of two kinds, basic or draught. Ids are
 * indexed once in a static map for lookup. In the drinking code, isDraught picks which configured
 * entries can be infused, and each effect decides how a draught is applied.
 */
package selnenor.vault.item.bottle;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The effects a potion can carry, basic ones and draughts. Only draughts can be infused.
 */
public enum PotionEffect {
    // Basic
    MANA_SURGE("mana_surge", Kind.BASIC),
    QUICKENING("quickening", Kind.BASIC),
    CLEANSE("cleanse", Kind.BASIC),
    SPLASH("splash", Kind.BASIC),

    // Draught
    ATTACK_DAMAGE("attack_damage", Kind.DRAUGHT),
    ABILITY_POWER("ability_power", Kind.DRAUGHT),
    MOVEMENT_SPEED("movement_speed", Kind.DRAUGHT),
    ARMOR("armor", Kind.DRAUGHT),
    AREA_OF_EFFECT("area_of_effect", Kind.DRAUGHT),
    LUCKY_HIT("lucky_hit", Kind.DRAUGHT),
    SPELLBREW("spellbrew", Kind.DRAUGHT);

    /**
     * Collectors.toMap throws on a duplicate key, so a repeated id would make loading this enum
     * fail.
     */
    private static final Map<String, PotionEffect> BY_ID = Arrays.stream(values())
        .collect(Collectors.toMap(PotionEffect::getId, Function.identity()));

    private final String id;
    private final Kind kind;

    PotionEffect(String id, Kind kind) {
        this.id = id;
        this.kind = kind;
    }

    public String getId() {
        return this.id;
    }

    public Kind getKind() {
        return this.kind;
    }

    public boolean isDraught() {
        return this.kind == Kind.DRAUGHT;
    }

    /**
     * The null check comes before the lookup. A null or unknown id gives an empty Optional, not a
     * default as DrinkMode.byId does.
     */
    public static Optional<PotionEffect> byId(String id) {
        return Optional.ofNullable(id == null ? null : BY_ID.get(id));
    }

    public enum Kind {
        BASIC,
        DRAUGHT
    }
}

package selnenor.vault.client.gui.screen.player.stats;

import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.init.ModAttributes;
import selnenor.vault.init.ModGearAttributes;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * The multipliers of a stat: the percentile attributes that scale it, an
 * offset added to its total before scaling, and the vanilla attribute whose
 * total trinkets may multiply.
 */
public enum StatMultipliers {
    /**
     * Each constant ties one gear stat attribute to what scales it; of() picks the first constant
     * whose attribute is the same instance.
     */
    ABILITY_POWER(ModGearAttributes.ABILITY_POWER, 0, List.of(ModGearAttributes.ABILITY_POWER_PERCENTILE), null),
    COOLDOWN_REDUCTION(ModGearAttributes.COOLDOWN_REDUCTION, 0, List.of(ModGearAttributes.COOLDOWN_REDUCTION_PERCENTILE), null),
    LUCKY_HIT_CHANCE(ModGearAttributes.LUCKY_HIT_CHANCE, 0,
        List.of(ModGearAttributes.LUCKY_HIT_CHANCE_PERCENTILE, ModGearAttributes.JESTER_LUCKY_HIT_CHANCE_PERCENTILE), null),
    SOUL_QUANTITY(ModGearAttributes.SOUL_QUANTITY, 0, List.of(ModGearAttributes.SOUL_QUANTITY_PERCENTILE), null),
    /**
     * The offset of 1 is added to the total before the percentiles scale it. E.g. a total of 0.5
     * is scaled as 1.5.
     */
    HEALING_EFFECTIVENESS(ModGearAttributes.HEALING_EFFECTIVENESS, 1, List.of(ModGearAttributes.HEALING_EFFECTIVENESS_PERCENTILE), null),

    /**
     * These have no percentiles. Only a trinket multiplying the named vanilla attribute's total
     * scales them, and the supplier delays reading that attribute until it is asked for.
     */
    HEALTH(ModGearAttributes.HEALTH, 0, List.of(), () -> Attributes.f_22276_), // in vanilla "max health"
    MANA(ModGearAttributes.MANA_ADDITIVE, 0, List.of(), () -> ModAttributes.MANA_MAX),
    MANA_REGEN(ModGearAttributes.MANA_REGEN_ADDITIVE_PERCENTILE, 0, List.of(), () -> ModAttributes.MANA_REGEN);

    private final VaultGearAttribute<?> statAttribute;
    private final double multipliedTotalOffset;

    private final List<VaultGearAttribute<Float>> percentileAttributes;
    @Nullable
    private final Supplier<Attribute> totalMultipliedVanillaAttribute;

    StatMultipliers(VaultGearAttribute<?> statAttribute,
                    double multipliedTotalOffset,
                    List<VaultGearAttribute<Float>> percentileAttributes,
                    @Nullable Supplier<Attribute> totalMultipliedVanillaAttribute) {
        this.statAttribute = statAttribute;
        this.multipliedTotalOffset = multipliedTotalOffset;
        this.percentileAttributes = percentileAttributes;
        this.totalMultipliedVanillaAttribute = totalMultipliedVanillaAttribute;
    }

    public static Optional<StatMultipliers> of(@Nullable VaultGearAttribute<?> statAttribute) {
        // Matched by reference, so a null or unlisted attribute gives empty.
        return Arrays.stream(StatMultipliers.values())
            .filter(sm -> sm.statAttribute == statAttribute)
            .findFirst();
    }

    /**
     * Added to the stat's total before the percentile multipliers apply.
     */
    public double multipliedTotalOffset()
    {
        return this.multipliedTotalOffset;
    }

    /** What scales the accumulated total instead of another flat addition. */
    public List<VaultGearAttribute<Float>> percentileAttributes()
    {
        return this.percentileAttributes;
    }

    /**
     * The vanilla attribute whose total a trinket may multiply, if any.
     */
    public Optional<Attribute> totalMultipliedVanillaAttribute()
    {
        // A supplier that returns null also gives empty.
        return this.totalMultipliedVanillaAttribute == null ? Optional.empty() : Optional.ofNullable(this.totalMultipliedVanillaAttribute.get());
    }
}

package selnenor.vault.core.vault.modifier.spi.predicate;

import org.jetbrains.annotations.Nullable;

/**
 * An entity that may be immune to some vault modifiers; the predicate names the modifiers it
 * ignores.
 */
public interface IModifierImmunity {

    @Nullable
    ModifierPredicate getImmunity();

    void setImmunity(ModifierPredicate immunity);

    /**
     * The modifiers the object ignores: none unless it declares an immunity.
     */
    static ModifierPredicate of(@Nullable Object object) {
        if (object instanceof IModifierImmunity immune && immune.getImmunity() != null) {
            return immune.getImmunity();
        }

        return ModifierPredicate.FALSE;
    }
}

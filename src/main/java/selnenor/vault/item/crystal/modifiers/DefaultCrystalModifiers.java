package selnenor.vault.item.crystal.modifiers;

/**
 * The modifiers of an ordinary crystal, kept on the crystal itself.
 */
public class DefaultCrystalModifiers extends CrystalModifiers {
    public DefaultCrystalModifiers() {
    }
}

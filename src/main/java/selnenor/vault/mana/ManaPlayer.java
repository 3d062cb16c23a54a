package selnenor.vault.mana;

/**
 * Something that holds mana. Each change returns the amount left afterwards.
 */
public interface ManaPlayer {

    float getMana();

    float getMaxMana();

    float setMana(ManaAction action, float amount);

    default float increaseMana(ManaAction action, float amount) {
        return this.setMana(action, this.getMana() + amount);
    }

    default float decreaseMana(ManaAction action, float amount) {
        return this.setMana(action, this.getMana() - amount);
    }
}

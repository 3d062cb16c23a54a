/*
 * Maps trait type strings to factories, builds a trait from its type and saved tag, and lists one
 * fresh instance of each registered trait except custom_animation.
 */
package selnenor.vault.entity.entity.pet.trait;

import selnenor.vault.entity.entity.PetEntity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public class PetTraitRegistry {

    /**
     * LinkedHashMap keeps registration order, so getAll returns blink, sleep_action, then Dance.
     * The map is declared above the static block, so it already exists when that block registers
     * the traits.
     */
    private static final Map<String, IPetTraitFactory> TRAIT_FACTORIES = new LinkedHashMap<>();

    public static void register(String type, IPetTraitFactory factory) {
        // Registering a type that is already present replaces its factory.
        TRAIT_FACTORIES.put(type, factory);
    }

    public static Optional<IPetTrait> createTrait(String type, PetEntity pet, CompoundTag nbt) {
        if (!TRAIT_FACTORIES.containsKey(type)) return Optional.empty();

        IPetTrait trait = TRAIT_FACTORIES.get(type).create(pet);
        // The factory supplies the defaults, and deserializeNBT then overwrites them from the tag.
        trait.deserializeNBT(nbt, pet);

        return Optional.of(trait);
    }

    public static List<IPetTrait> getAll(PetEntity entity) {
        return TRAIT_FACTORIES.entrySet()
                .stream()
                .filter(entry -> !entry.getKey().equals(AnimationControllerTrait.TYPE))
                .map(entry -> entry.getValue().create(entity))
                .toList();
    }

    static {
        register(BlinkPetTrait.TYPE, pet -> new BlinkPetTrait());
        register(AnimationControllerTrait.TYPE, pet -> new AnimationControllerTrait());
        register(SleepPetTrait.TYPE, pet -> new SleepPetTrait());

        register("Dance", pet -> new EmptyPetTrait("Dance"));
    }

    public interface IPetTraitFactory {

        IPetTrait create(PetEntity pet);

    }

}

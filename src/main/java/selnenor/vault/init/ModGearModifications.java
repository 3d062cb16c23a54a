/*
 * Builds each gear modification once as a static constant and passes it through register. register
 * gives the object a registry name if it has none and queues it in a shared list. Forge later
 * calls registerModifications on the mod event bus, which hands every queued object to the gear
 * modification registry. Calling a static method first runs the class's initialization, so the
 * list is complete by the time that loop reads it.
 */
package selnenor.vault.init;

import selnenor.vault.VaultMod;
import selnenor.vault.gear.modification.GearModification;
import selnenor.vault.gear.modification.operation.AddModifierModification;
import selnenor.vault.gear.modification.operation.ImproveGearlevelModification;
import selnenor.vault.gear.modification.operation.ImproveModifierModification;
import selnenor.vault.gear.modification.operation.ImproveRarityModification;
import selnenor.vault.gear.modification.operation.LegendaryAffixModification;
import selnenor.vault.gear.modification.operation.LevelUpModification;
import selnenor.vault.gear.modification.operation.LockModifierModification;
import selnenor.vault.gear.modification.operation.MidasTouchModification;
import selnenor.vault.gear.modification.operation.ReforgeAllAddTagModification;
import selnenor.vault.gear.modification.operation.ReforgeAllImplicitsModification;
import selnenor.vault.gear.modification.operation.ReforgeAllModifiersModification;
import selnenor.vault.gear.modification.operation.ReforgeBaseAttributesModification;
import selnenor.vault.gear.modification.operation.ReforgePrefixesModification;
import selnenor.vault.gear.modification.operation.ReforgeRandomTierModification;
import selnenor.vault.gear.modification.operation.ReforgeSuffixesModification;
import selnenor.vault.gear.modification.operation.RemoveModifierModification;
import selnenor.vault.gear.modification.operation.ResetPotentialModification;
import selnenor.vault.gear.modification.operation.SealGearModification;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The modifications the artisan station, the sealer and unique level-ups make to gear, each under
 * the id made of its field name in lower case, in the gear modification registry
 * (GearModificationRegistry). Most are what a focus item does (see ModItems and ArtisanActions).
 */
@Mod.EventBusSubscriber(modid = VaultMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD)
public class ModGearModifications {
    /**
     * Static fields initialize in declaration order, so this list must stay above every register
     * call; placed below them, it would still be null when the first call adds to it.
     */
    private static final List<GearModification> MODIFICATIONS = new ArrayList<>();

    /**
     * register returns the object it was given, so each constant is the same instance the registry
     * later receives.
     */
    public static final GearModification ADD_MODIFIER = register("add_modifier", new AddModifierModification());
    public static final GearModification REMOVE_MODIFIER = register("remove_modifier", new RemoveModifierModification());
    public static final GearModification REFORGE_ALL_MODIFIERS = register("reforge_all_modifiers", new ReforgeAllModifiersModification());
    public static final GearModification REFORGE_RANDOM_TIER = register("reforge_random_tier", new ReforgeRandomTierModification());
    public static final GearModification REFORGE_PREFIXES = register("reforge_prefixes", new ReforgePrefixesModification());
    public static final GearModification REFORGE_SUFFIXES = register("reforge_suffixes", new ReforgeSuffixesModification());
    public static final GearModification REFORGE_ALL_IMPLICITS = register("reforge_all_implicits", new ReforgeAllImplicitsModification());
    public static final GearModification REFORGE_BASE_ATTRIBUTES = register("reforge_base_attributes", new ReforgeBaseAttributesModification());
    public static final GearModification REFORGE_ALL_ADD_TAG = register("reforge_all_add_tag", new ReforgeAllAddTagModification());
    public static final GearModification LOCK_MODIFIER = register("lock_modifier", new LockModifierModification());
    public static final GearModification RESET_POTENTIAL = register("reset_potential", new ResetPotentialModification());
    public static final GearModification IMPROVE_MODIFIER = register("improve_modifier", new ImproveModifierModification());
    public static final GearModification IMPROVE_RARITY = register("improve_rarity", new ImproveRarityModification());
    public static final GearModification LEGENDARY_AFFIX = register("legendary_affix", new LegendaryAffixModification());
    public static final GearModification MIDAS_TOUCH = register("midas_touch", new MidasTouchModification());
    /** Raises the level of a piece of gear; the adaptive focus makes it. */
    public static final GearModification IMPROVE_GEAR_LEVEL = register("improve_gear_level", new ImproveGearlevelModification());
    public static final GearModification LEVEL_UP = register("level_up", new LevelUpModification());
    /**
     * The name passed here is corrupt_gear rather than the field name, so a SealGearModification
     * that arrives without a registry name ends up registered under corrupt_gear.
     */
    public static final GearModification SEAL_GEAR = register("corrupt_gear", new SealGearModification());
    /**
     * The sealer's modification is the seal modification itself: SealGearModification registers
     * under the corrupt_gear id, so both names stand for the one registry entry.
     */
    public static final GearModification CORRUPT_GEAR = SEAL_GEAR;

    /**
     * The name is only a fallback: a modification that already carries a registry name keeps it,
     * and the argument is ignored. Every call appends to the list, so passing one instance twice
     * would queue it twice.
     */
    private static GearModification register(String name, GearModification modification) {
        // Most modifications name themselves; one that does not gets the name given here.
        if (modification.getRegistryName() == null) {
            // VaultMod.id turns the bare name, for example add_modifier, into the mod's namespaced
            // id.
            modification.setRegistryName(VaultMod.id(name));
        }
        MODIFICATIONS.add(modification);
        return modification;
    }

    /**
     * The registry event is generic, so Forge delivers only the event for the GearModification
     * registry to this static handler, not the events for other registries.
     */
    @SubscribeEvent
    public static void registerModifications(RegistryEvent.Register<GearModification> event) {
        // Entries go to the registry in field declaration order, which is the order in which
        // register was called.
        for (GearModification modification : MODIFICATIONS) {
            event.getRegistry().register(modification);
        }
    }
}

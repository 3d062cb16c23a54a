/*
 * Creates the gear-modification registry when NewRegistryEvent reaches the mod bus, and looks
 * modifications up by id through the supplier that event returns. Before that event, calls see a
 * null registry.
 */
package selnenor.vault.gear.modification;

import selnenor.vault.VaultMod;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.NewRegistryEvent;
import net.minecraftforge.registries.RegistryBuilder;

/**
 * The registry of gear modifications, created on the mod bus; ModGearModifications fills it.
 */
@Mod.EventBusSubscriber(modid = VaultMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD)
public class GearModificationRegistry {
    /**
     * Yields null until buildRegistry replaces it, so early callers get null rather than an
     * exception.
     */
    private static Supplier<IForgeRegistry<GearModification>> registry = () -> null;

    @SubscribeEvent
    public static void buildRegistry(NewRegistryEvent event) {
        registry = event.create(new RegistryBuilder<GearModification>()
                .setName(VaultMod.id("gear_modifications"))
                .setType(GearModification.class));
    }

    public static IForgeRegistry<GearModification> getRegistry() {
        return registry.get();
    }

    @Nullable
    public static GearModification getModification(ResourceLocation id) {
        IForgeRegistry<GearModification> modifications = getRegistry();
        // The null check keeps lookups before registry creation from throwing; they answer null
        // instead.
        return modifications == null ? null : modifications.getValue(id);
    }
}

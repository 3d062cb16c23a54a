/*
 * Creates the gear attribute registry when the mod bus fires NewRegistryEvent, and hands out
 * lookups into it afterwards.
 */
package selnenor.vault.gear.attribute;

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
 * The registry of gear attributes, created on the mod bus; ModGearAttributes fills it.
 */
@Mod.EventBusSubscriber(modid = VaultMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD)
public class VaultGearAttributeRegistry {
    /**
     * Starts as a supplier of null, so lookups made before the event has run see no registry
     * instead of failing.
     */
    private static Supplier<IForgeRegistry<VaultGearAttribute<?>>> registry = () -> null;

    @SubscribeEvent
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void buildRegistry(NewRegistryEvent event) {
        RegistryBuilder<VaultGearAttribute<?>> builder = new RegistryBuilder<VaultGearAttribute<?>>()
                .setName(VaultMod.id("gear_attributes"))
                .setType((Class<VaultGearAttribute<?>>) (Class) VaultGearAttribute.class);
        registry = event.create(builder);
    }

    public static IForgeRegistry<VaultGearAttribute<?>> getRegistry() {
        return registry.get();
    }

    @Nullable
    public static VaultGearAttribute<?> getAttribute(ResourceLocation id) {
        IForgeRegistry<VaultGearAttribute<?>> attributes = getRegistry();
        // Until the registry exists, any id resolves to null, the same answer callers get for an
        // unknown id.
        return attributes == null ? null : attributes.getValue(id);
    }
}

// Stand-in for Forge 1.18.2: net.minecraftforge.common.ForgeMod (Forge's own attributes, registered for the
// "forge" mod when the attribute registry event fires; ModLoader sets this up).
package net.minecraftforge.common;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ForgeMod {
    public static final String VERSION = "40.2.0";

    private static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(ForgeRegistries.ATTRIBUTES, "forge");

    public static final RegistryObject<Attribute> REACH_DISTANCE = ATTRIBUTES.register("reach_distance",
            () -> new RangedAttribute("forge.reachDistance", 4.5D, 0.0D, 1024.0D).m_22084_(true));
    public static final RegistryObject<Attribute> STEP_HEIGHT_ADDITION = ATTRIBUTES.register("step_height_addition",
            () -> new RangedAttribute("forge.stepHeight", 0.0D, -512.0D, 512.0D).m_22084_(true));

    private static boolean initialized;

    /**
     * Only the first call registers the attributes, on the bus given; Forge registers them once
     * from its mod constructor.
     */
    public static synchronized void init(IEventBus forgeModBus) {
        if (!initialized) {
            initialized = true;
            ATTRIBUTES.register(forgeModBus);
        }
    }
}

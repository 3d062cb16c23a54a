/*
 * Declares a Mixin accessor interface onto the xaero.map MapProcessor. Mixin generates its bodies
 * when the class loads, so a MapProcessor can be cast to this interface. It reads and writes the
 * state field, reads mapWorldUsable and writes finalizing. It also calls forceClean and
 * changeWorld directly. Every member name is used as written, without remapping.
 */
package selnenor.vault.integration.mixin;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

import xaero.map.MapProcessor;

/**
 * remap = false makes Mixin match the target class by the name as written, with no remapping.
 */
@Mixin(value = MapProcessor.class, remap = false)
public interface AccessorMapProcessor {
    /** @see MapProcessor#state */
    @Accessor(value = "state", remap = false)
    public int getState();
    /**
     * This setter writes the same state field that getState reads.
     */
    @Accessor(value = "state", remap = false)
    public void setState(int state);

    /** @see MapProcessor#mapWorldUsable */
    @Accessor(value = "mapWorldUsable", remap = false)
    public boolean isMapWorldUsable();

    /** @see MapProcessor#finalizing */
    @Accessor(value = "finalizing", remap = false)
    public void setFinalizing(boolean finalizing);

    /** @see MapProcessor#forceClean() */
    @Invoker(value = "forceClean", remap = false)
    public void invokeForceClean();

    /** @see MapProcessor#changeWorld(ClientLevel, Registry, Registry) */
    @Invoker(value = "changeWorld", remap = false)
    public void invokeChangeWorld(ClientLevel clientWorld, Registry<Biome> biomeRegistry, Registry<DimensionType> dimensionTypeRegistry);
}

// Stand-in for the Curios API: top.theillusivec4.curios.api.CuriosCapability (the curios inventory capability of players).
package top.theillusivec4.curios.api;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;

import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public final class CuriosCapability {
    public static final Capability<ICuriosItemHandler> INVENTORY = CapabilityManager.get(new CapabilityToken<>() {
    });
    public static final ResourceLocation ID_INVENTORY = new ResourceLocation("curios", "inventory");

    private CuriosCapability() {
    }
}

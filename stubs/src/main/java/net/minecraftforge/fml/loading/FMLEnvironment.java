// Stand-in for Forge 1.18.2: net.minecraftforge.fml.loading.FMLEnvironment.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static final boolean production = true;
    // The side being run; the host picks it with -Dforge.dist=CLIENT (default: dedicated server).
    public static final Dist dist = Dist.valueOf(System.getProperty("forge.dist", Dist.DEDICATED_SERVER.name()).toUpperCase());
}

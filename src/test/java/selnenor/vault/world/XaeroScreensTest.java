/*
 * Registers two mod ids as if both Xaero mods were loaded, puts the client in a level keyed to
 * the_vault:vault, then posts a screen-open event for a map screen and expects a listener to
 * cancel it. The client setup method is invoked before the event is posted, so whatever it
 * registers is in place when the event fires. The finally block removes both mod entries and
 * clears the client level, so later tests see the host as it was.
 */
package selnenor.vault.world;

import selnenor.vault.TestHost;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.client.event.ScreenOpenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFile;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;

import org.junit.jupiter.api.Test;

import xaero.map.gui.GuiMap;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Integration job 46: with Xaero's mods installed, a client in a vault dimension cannot open Xaero's map (the world
 * rule that allows it is off), once the client has set up.
 */
class XaeroScreensTest {

    @Test
    void xaeroMapStaysShutInAVaultDimension() throws Exception {
        TestHost.get();
        // clientSetup is declared on a class loaded by name and is not public, so it is reached by
        // reflection and invoked with a null receiver as a static method.
        Method setup = Class.forName("selnenor.vault.client.ClientSide").getDeclaredMethod("clientSetup");
        setup.setAccessible(true);
        setup.invoke(null);
        // The private mods map is read directly so the finally block can take back the entries
        // that addMod puts in.
        Field modsField = ModList.class.getDeclaredField("mods");
        modsField.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, ModContainer> mods = (Map<String, ModContainer>) modsField.get(ModList.get());
        Minecraft mc = Minecraft.m_91087_();
        try {
            for (String id : new String[] {"xaerominimap", "xaeroworldmap"}) {
                ModList.get().addMod(new ModContainer(new ModInfo(new ModFileInfo(new ModFile(Path.of("."))), id, id, "", "1.18.2")));
            }
            ClientPacketListener connection = new ClientPacketListener(mc, net.minecraftforge.host.HostExample.PLAYER);
            // The level's key is the_vault:vault in the dimension registry, which is what a
            // dimension check on the client level would see.
            mc.f_91073_ = new ClientLevel(connection,
                ResourceKey.m_135785_(Registry.f_122819_, new ResourceLocation("the_vault", "vault")), new DimensionType(-64, 384, false));
            // An anonymous subclass of GuiMap is used as the screen; the test passes only if a
            // listener cancels the event.
            ScreenOpenEvent event = new ScreenOpenEvent(new GuiMap(TextComponent.f_131282_) { });
            MinecraftForge.EVENT_BUS.post(event);
            assertTrue(event.isCanceled());
        } finally {
            // The cleanup runs even when the assertion fails, so an added mod id or a leftover
            // level cannot leak into other tests.
            mods.remove("xaerominimap");
            mods.remove("xaeroworldmap");
            mc.f_91073_ = null;
        }
    }
}

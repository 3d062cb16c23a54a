package selnenor.vault.client;

import com.mojang.blaze3d.vertex.PoseStack;
import selnenor.vault.TestHost;
import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.framework.element.ContainerElement;
import selnenor.vault.client.gui.framework.element.NineSliceButtonElement;
import selnenor.vault.client.gui.framework.element.spi.IElement;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.element.spi.ISpatialElement;
import selnenor.vault.init.ModKeybinds;
import selnenor.vault.init.ModNetwork;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.host.HostExample;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The client half of the shared host, as the client tests use it: messages the server would send are encoded,
 * decoded and handled on the client side; screens are opened, drawn once (which lays them out) and clicked.
 */
final class ClientSide {

    private ClientSide() {
    }

    static HostExample host() {
        return TestHost.get();
    }

    static ServerPlayer player() {
        return host().getPlayer();
    }

    /** Sends a client-bound message through its channel: encode, decode, client handler. */
    static void toClient(Object message) {
        host();
        SimpleChannel channel = ModNetwork.getChannel(message);
        FriendlyByteBuf buf = channel.encodeMessage(message);
        try {
            channel.receive(buf, new NetworkEvent.Context(null, NetworkDirection.PLAY_TO_CLIENT, null));
        } finally {
            buf.release();
        }
    }

    private static boolean clientSetUp;

    /**
     * Fires the mod's client setup once per JVM, as Forge does on a client after common setup (the host runs as a
     * dedicated server, so it does not). The option files it writes go to the working directory; they are removed
     * when the JVM ends unless they were there before.
     */
    static synchronized void clientSetup() {
        host();
        if (clientSetUp) {
            return;
        }
        clientSetUp = true;
        // What the client writes into its game directory (the working directory here).
        for (String written : List.of("vault-settings", "options.txt", "vh_quickfire_snapshot.json")) {
            Path path = Path.of(written);
            if (!Files.exists(path)) {
                Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteTree(path)));
            }
        }
        ModContainer mod = ModList.get().getModContainerById(VaultMod.MOD_ID).orElseThrow();
        FMLClientSetupEvent event = new FMLClientSetupEvent(mod);
        mod.getEventBus().post(event);
        // A client-only subscriber of the mod bus, which Forge registers on a client.
        ModKeybinds.register(event);
        event.runEnqueuedWork();
    }

    static void deleteTree(Path root) {
        try (Stream<Path> paths = Files.walk(root)) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException ignored) {
            // nothing to remove
        }
    }

    static Minecraft mc() {
        return Minecraft.m_91087_();
    }

    /** Opens the screen as the game does (at the window's GUI size) and draws one frame. */
    static <S extends Screen> S open(S screen) {
        host();
        mc().m_91152_(screen);
        draw(screen);
        return screen;
    }

    static void draw(Screen screen) {
        screen.m_6305_(new PoseStack(), -1, -1, 0.0F);
    }

    /** A left click (press and release) at a screen position. */
    static boolean click(Screen screen, double x, double y) {
        screen.m_94757_(x, y);
        boolean handled = screen.m_6375_(x, y, 0);
        screen.m_6348_(x, y, 0);
        return handled;
    }

    /** The shown buttons of a screen's elements, containers searched depth first, in the order they were added. */
    @SuppressWarnings("unchecked")
    static List<NineSliceButtonElement<?>> buttons(Screen screen) {
        return (List<NineSliceButtonElement<?>>) (List<?>) elements(screen, NineSliceButtonElement.class);
    }

    /** The shown elements of a type, containers searched depth first, in the order they were added. */
    static <T> List<T> elements(Screen screen, Class<T> type) {
        List<T> found = new ArrayList<>();
        List<? extends GuiEventListener> listeners = new ArrayList<>(screen.m_6702_());
        Collections.reverse(listeners);
        for (GuiEventListener listener : listeners) {
            collect(listener, type, found);
        }
        return found;
    }

    private static <T> void collect(Object element, Class<T> type, List<T> found) {
        if (element instanceof IRenderedElement rendered && !rendered.isVisible()) {
            return;
        }
        if (type.isInstance(element)) {
            found.add(type.cast(element));
        }
        if (element instanceof ContainerElement<?> container) {
            for (IElement child : container.getElements()) {
                collect(child, type, found);
            }
        }
    }

    /** Clicks the middle of an element, where the game's mouse would be over it. */
    static boolean click(Screen screen, ISpatialElement element) {
        return click(screen, element.x() + element.width() / 2.0, element.y() + element.height() / 2.0);
    }

    static void type(Screen screen, String text) {
        for (char c : text.toCharArray()) {
            screen.m_5534_(c, 0);
        }
    }

    /** A client-side copy of the host's player (same profile), as the client has once it joined. */
    static LocalPlayer joinLocalPlayer() {
        host();
        Minecraft mc = mc();
        ClientPacketListener connection = new ClientPacketListener(mc, HostExample.PLAYER);
        ClientLevel level = new ClientLevel(connection, Level.f_46428_, new DimensionType(-64, 384, false));
        mc.f_91073_ = level;
        mc.f_91074_ = new LocalPlayer(mc, level, connection);
        return mc.f_91074_;
    }

    static void leaveLocalPlayer() {
        mc().f_91074_ = null;
        mc().f_91073_ = null;
    }

    static void closeScreen() {
        mc().m_91152_(null);
    }
}

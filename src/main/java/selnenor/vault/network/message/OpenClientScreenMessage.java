package selnenor.vault.network.message;

import selnenor.vault.client.gui.screen.BoosterPackSelectionScreen;
import selnenor.vault.client.gui.screen.JewelPouchSelectionScreen;
import selnenor.vault.client.gui.screen.UniqueCodexScreen;
import selnenor.vault.client.map.VaultMapAccess;
import selnenor.vault.item.BoosterPackItem;
import selnenor.vault.item.JewelPouchItem;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * Tells the client to open one of the screens that have no container behind them (the vault map,
 * the unique codex, the picks of a held booster pack or jewel pouch).
 */
public class OpenClientScreenMessage {
    private final Type type;

    public OpenClientScreenMessage(Type type) {
        this.type = type;
    }

    public enum Type {
        MAP_SCREEN,
        UNIQUE_CODEX,
        BOOSTER_PACK_SELECTION,
        JEWEL_POUCH_SELECTION
    }

    public static void encode(OpenClientScreenMessage message, FriendlyByteBuf buffer) {
        buffer.m_130068_(message.type);
    }

    public static OpenClientScreenMessage decode(FriendlyByteBuf buffer) {
        return new OpenClientScreenMessage(buffer.m_130066_(Type.class));
    }

    public static void handle(OpenClientScreenMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(OpenClientScreenMessage message) {
        switch (message.type) {
            // The map opens through the same checks as the map key: an active vault and map access.
            case MAP_SCREEN -> {
                if (Minecraft.m_91087_().f_91074_ != null) {
                    VaultMapAccess.tryOpenFullScreenMap(Minecraft.m_91087_().f_91074_);
                }
            }
            case UNIQUE_CODEX -> Minecraft.m_91087_().m_91152_(new UniqueCodexScreen());
            // The pack or pouch the player holds, its picks rolled by the server.
            case BOOSTER_PACK_SELECTION -> held(BoosterPackItem.class).ifPresent(stack -> Minecraft.m_91087_().m_91152_(new BoosterPackSelectionScreen(stack)));
            case JEWEL_POUCH_SELECTION -> held(JewelPouchItem.class).ifPresent(stack -> Minecraft.m_91087_().m_91152_(new JewelPouchSelectionScreen(stack)));
        }
    }

    @OnlyIn(Dist.CLIENT)
    private static Optional<ItemStack> held(Class<?> itemClass) {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            for (InteractionHand hand : InteractionHand.values()) {
                if (itemClass.isInstance(player.m_21120_(hand).m_41720_())) {
                    return Optional.of(player.m_21120_(hand));
                }
            }
        }
        return Optional.empty();
    }
}

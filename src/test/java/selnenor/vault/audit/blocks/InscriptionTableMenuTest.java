package selnenor.vault.audit.blocks;

import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.IContainerFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.BlockTestKit;
import selnenor.vault.container.VaultForgeContainer;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModContainers;

import java.lang.reflect.Field;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 20: the inscription table opens the vault forge menu but its open packet carries the table's position alone
 * (InscriptionTableBlock writes nothing else); the client builds the same menu from that packet.
 */
class InscriptionTableMenuTest {

    private final BlockTestKit kit = new BlockTestKit();

    @AfterEach
    void tearDown() {
        kit.clear();
    }

    @Test
    void clientBuildsTheForgeMenuFromThePositionTheTableSends() throws ReflectiveOperationException {
        BlockPos pos = kit.place(ModBlocks.INSCRIPTION_TABLE);
        kit.use(pos);
        AbstractContainerMenu server = kit.player().f_36096_;
        assertSame(ModContainers.VAULT_FORGE_CONTAINER, server.m_6772_());

        FriendlyByteBuf packet = new FriendlyByteBuf(Unpooled.buffer());
        packet.m_130064_(pos);
        VaultForgeContainer client = (VaultForgeContainer) clientFactory().create(2, kit.player().m_150109_(), packet);

        assertEquals(server.f_38839_.size(), client.f_38839_.size());
        assertEquals(((VaultForgeContainer) server).getStartTab(), client.getStartTab());
    }

    private static IContainerFactory<?> clientFactory() throws ReflectiveOperationException {
        for (Field field : ModContainers.VAULT_FORGE_CONTAINER.getClass().getDeclaredFields()) {
            if (IContainerFactory.class.isAssignableFrom(field.getType()) || field.getType().getSimpleName().equals("MenuSupplier")) {
                field.setAccessible(true);
                return (IContainerFactory<?>) field.get(ModContainers.VAULT_FORGE_CONTAINER);
            }
        }
        throw new IllegalStateException("no factory");
    }
}

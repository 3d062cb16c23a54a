/*
 * Checks that client setup registers a renderer for ModEntities.TEMPLE_CRATE: it runs
 * ClientSide.clientSetup by reflection, reads EntityRenderers' static PROVIDERS map through
 * reflection, and builds a renderer from the crate's provider to check its class.
 */
package selnenor.vault.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import selnenor.vault.client.render.challenge.TempleCrateRenderer;
import selnenor.vault.init.ModEntities;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.world.entity.EntityType;

class TempleCrateRendererTest {

    /** The temple's crate entity has its renderer once the client has set up (an entity without one cannot be drawn). */
    @Test
    @SuppressWarnings("unchecked")
    void theTempleCrateHasItsRenderer() throws ReflectiveOperationException {
        // The static setup method is found by name and made accessible, then invoked with a null
        // target.
        Method setup = Class.forName("selnenor.vault.client.ClientSide").getDeclaredMethod("clientSetup");
        setup.setAccessible(true);
        setup.invoke(null);
        // The registered providers, as the game's renderer reload reads them.
        Field field = EntityRenderers.class.getDeclaredField("PROVIDERS");
        field.setAccessible(true);
        // A null here means nothing was registered for the crate type, which the next assertion
        // reports with its message.
        EntityRendererProvider<?> provider = ((Map<EntityType<?>, EntityRendererProvider<?>>) field.get(null)).get(ModEntities.TEMPLE_CRATE);

        assertNotNull(provider, "a renderer is registered for the crate");
        // The context gets null for two parameters and a fresh EntityModelSet, so the provider
        // must build its renderer from these alone.
        assertInstanceOf(TempleCrateRenderer.class, provider.m_174009_(new EntityRendererProvider.Context(Minecraft.m_91087_().m_91290_(),
                null, Minecraft.m_91087_().m_91098_(), new EntityModelSet(), null)));
    }
}

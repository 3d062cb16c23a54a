package selnenor.vault.entity.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

/**
 * The thrown javelin is the same JavelinEntity as the boss's javelin, so it is drawn the same way:
 * the scrappy javelin model turned along its flight, hidden once it has landed.
 */
public class ThrownJavelinRenderer extends JavelinRenderer {

    public ThrownJavelinRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}

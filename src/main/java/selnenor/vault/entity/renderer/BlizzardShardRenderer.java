package selnenor.vault.entity.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.world.entity.projectile.Snowball;

/**
 * Draws a blizzard shard as its thrown item, one and a half times the default size and at full
 * brightness, so the shards stand out in the storm.
 */
public class BlizzardShardRenderer extends ThrownItemRenderer<Snowball> {

    public BlizzardShardRenderer(EntityRendererProvider.Context context) {
        super(context, 1.5F, true);
    }
}

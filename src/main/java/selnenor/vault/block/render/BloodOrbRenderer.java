package selnenor.vault.block.render;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.world.entity.projectile.Snowball;

/**
 * Draws a blood orb (a thrown snowball-type projectile) as its item sprite, a bit larger than a
 * snowball and at full brightness so it glows.
 */
public class BloodOrbRenderer extends ThrownItemRenderer<Snowball> {
    private static final float SCALE = 1.25F;

    public BloodOrbRenderer(EntityRendererProvider.Context context) {
        super(context, SCALE, true);
    }
}

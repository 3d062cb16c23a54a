package selnenor.vault.entity.renderer.dungeon;

import selnenor.vault.VaultMod;

import javax.annotation.Nonnull;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;

/**
 * Draws both dungeon piglin variants. The body, inner armor and outer armor layers are passed in by
 * the registration, so the plain piglin and the brute share this class. The brute gets its own
 * texture.
 */
public class DungeonPiglinRenderer extends HumanoidMobRenderer<Mob, HumanoidModel<Mob>> {
    private static final ResourceLocation PIGLIN_TEXTURE = VaultMod.id("textures/entity/dungeon/dungeon_piglin.png");
    private static final ResourceLocation BRUTE_TEXTURE = VaultMod.id("textures/entity/dungeon/dungeon_piglin_brute.png");

    /**
     * When noRightEar is true the right ear is hidden, as for zombified piglins; both dungeon
     * variants pass false.
     */
    public DungeonPiglinRenderer(EntityRendererProvider.Context context, ModelLayerLocation layer, ModelLayerLocation innerArmor,
                                 ModelLayerLocation outerArmor, boolean noRightEar) {
        super(context, new HumanoidModel<>(context.m_174023_(layer)), 0.5F, 1.0019531F, 1.0F, 1.0019531F);
        this.m_115326_(new HumanoidArmorLayer<>(this, new HumanoidModel<>(context.m_174023_(innerArmor)),
                new HumanoidModel<>(context.m_174023_(outerArmor))));
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull Mob entity) {
        return entity instanceof PiglinBrute ? BRUTE_TEXTURE : PIGLIN_TEXTURE;
    }
}

/*
 * One renderer class serves all four soldier colours. Each instance holds a single Color and
 * always returns that colour's texture. The model is baked from the ModelLayers.f_171223_ layer
 * rather than a mod layer.
 */
package selnenor.vault.entity.renderer;

import selnenor.vault.VaultMod;

import javax.annotation.Nonnull;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Zombie;

/**
 * One renderer class for all gummy soldiers. They share the zombie shape and differ only in the
 * colour passed in, which picks the texture.
 */
public class VaultGummySoldierRenderer extends HumanoidMobRenderer<Zombie, HumanoidModel<Zombie>> {
    private final Color color;

    public VaultGummySoldierRenderer(EntityRendererProvider.Context context, Color color) {
        super(context, new HumanoidModel<>(context.m_174023_(ModelLayers.f_171223_)), 0.5F);
        this.color = color;
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull Zombie entity) {
        return this.color.texture;
    }

    /**
     * Each constant builds its texture location once, when the enum is initialised.
     */
    public enum Color {
        GREEN("green"),
        BLUE("blue"),
        YELLOW("yellow"),
        RED("red");

        private final ResourceLocation texture;

        Color(String name) {
            // For example, BLUE resolves to VaultMod.id("textures/entity/gummy_soldier/blue.png").
            this.texture = VaultMod.id("textures/entity/gummy_soldier/" + name + ".png");
        }
    }
}

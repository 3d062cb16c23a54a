package selnenor.vault.entity.model;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.world.entity.LivingEntity;

/**
 * A fighter drawn with a player skin (fighters, training dummies): the player model, with its
 * outer layers (sleeves, trouser legs, jacket) under plain names so renderers can copy and capture
 * them.
 */
public class FighterModel<T extends LivingEntity> extends PlayerModel<T> {
    public final ModelPart leftSleeve;
    public final ModelPart rightSleeve;
    public final ModelPart leftPants;
    public final ModelPart rightPants;
    public final ModelPart jacket;

    public FighterModel(ModelPart root, boolean slim) {
        super(root, slim);
        this.leftSleeve = this.f_103374_;
        this.rightSleeve = this.f_103375_;
        this.leftPants = this.f_103376_;
        this.rightPants = this.f_103377_;
        this.jacket = this.f_103378_;
    }

    public static LayerDefinition createBodyLayer(boolean slim) {
        MeshDefinition mesh = PlayerModel.m_170825_(CubeDeformation.f_171458_, slim);
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }
}

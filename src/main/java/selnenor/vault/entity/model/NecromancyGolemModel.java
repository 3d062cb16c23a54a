package selnenor.vault.entity.model;

import selnenor.vault.entity.entity.necromancy.NecromancyGolemEntity;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;

/**
 * The necromancy golem: the humanoid body (head, hat, body, arms, legs) of the zombie it is built on, posed by the humanoid animation.
 */
public class NecromancyGolemModel extends HumanoidModel<NecromancyGolemEntity> {

    public NecromancyGolemModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0.0F);
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }
}

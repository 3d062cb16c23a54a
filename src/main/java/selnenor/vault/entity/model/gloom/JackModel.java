package selnenor.vault.entity.model.gloom;

import selnenor.vault.entity.entity.gloom.JackEntity;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;

/**
 * Jack of the gloom rooms: a humanoid body posed by the humanoid animation; its pumpkin head and glowing eyes come from the texture and the eyes layer. Also used as its armour model.
 */
public class JackModel extends HumanoidModel<JackEntity> {

    public JackModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0.0F);
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }
}

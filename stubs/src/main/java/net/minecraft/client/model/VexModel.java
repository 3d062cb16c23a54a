// Stand-in for Minecraft 1.18.2: net.minecraft.client.model.VexModel (only what the mod uses).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.monster.Vex;

public class VexModel extends HumanoidModel<Vex> {
    public VexModel(ModelPart root) {
        super(root);
    }
}

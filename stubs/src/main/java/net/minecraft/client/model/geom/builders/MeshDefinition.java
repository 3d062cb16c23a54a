// Stand-in for Minecraft 1.18.2: net.minecraft.client.model.geom.builders.MeshDefinition (only what the mod uses).
package net.minecraft.client.model.geom.builders;

import com.google.common.collect.ImmutableList;
import net.minecraft.client.model.geom.PartPose;

public class MeshDefinition {
    private final PartDefinition root = new PartDefinition(ImmutableList.of(), PartPose.f_171404_);

    public PartDefinition m_171576_() {
        return this.root;
    }
}

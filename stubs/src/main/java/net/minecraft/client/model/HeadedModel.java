// Stand-in for Minecraft 1.18.2: net.minecraft.client.model.HeadedModel (only what the mod uses).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public interface HeadedModel {
    ModelPart m_5585_();
}

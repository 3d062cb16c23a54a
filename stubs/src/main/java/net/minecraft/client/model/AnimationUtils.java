// Stand-in for Minecraft 1.18.2: net.minecraft.client.model.AnimationUtils (only what the mod uses).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public class AnimationUtils {
    public static void m_102082_(ModelPart rightArm, ModelPart leftArm, float ageInTicks) {
        // Exact Math trig, unlike the game's table-based Mth, so values differ slightly.
        rightArm.f_104205_ += (float) Math.cos(ageInTicks * 0.09F) * 0.05F + 0.05F;
        leftArm.f_104205_ -= (float) Math.cos(ageInTicks * 0.09F) * 0.05F + 0.05F;
        rightArm.f_104203_ += (float) Math.sin(ageInTicks * 0.067F) * 0.05F;
        leftArm.f_104203_ -= (float) Math.sin(ageInTicks * 0.067F) * 0.05F;
    }
}

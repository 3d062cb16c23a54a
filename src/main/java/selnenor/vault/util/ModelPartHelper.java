package selnenor.vault.util;

import net.minecraft.client.model.geom.ModelPart;

/**
 * Runs code that moves model parts and puts the parts' positions, rotations and visibility back
 * afterwards, so an animation for one drawing does not stay on the shared parts.
 */
public class ModelPartHelper {

    public static void runPreservingTransforms(Runnable action, ModelPart... parts) {
        float[][] saved = new float[parts.length][];
        boolean[] visible = new boolean[parts.length];

        for (int i = 0; i < parts.length; i++) {
            ModelPart part = parts[i];
            saved[i] = new float[]{part.f_104200_, part.f_104201_, part.f_104202_, part.f_104203_, part.f_104204_, part.f_104205_};
            visible[i] = part.f_104207_;
        }

        try {
            action.run();
        } finally {
            for (int i = 0; i < parts.length; i++) {
                ModelPart part = parts[i];
                part.f_104200_ = saved[i][0];
                part.f_104201_ = saved[i][1];
                part.f_104202_ = saved[i][2];
                part.f_104203_ = saved[i][3];
                part.f_104204_ = saved[i][4];
                part.f_104205_ = saved[i][5];
                part.f_104207_ = visible[i];
            }
        }
    }
}

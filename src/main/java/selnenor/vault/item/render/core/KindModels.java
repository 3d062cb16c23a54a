/*
 * Builds and checks item model locations for kinds stored under one model folder. find lists the
 * JSON files under models/item/<folder> and turns each file name into a kind. It maps each kind
 * through location, so both methods produce the same inventory-variant form. isLoaded then checks
 * a location against the model manager.
 */
package selnenor.vault.item.render.core;

import selnenor.vault.VaultMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class KindModels {

    private static final String ITEM_MODEL_DIRECTORY = "models/item/";
    private static final String MODEL_EXTENSION = ".json";
    private static final String INVENTORY_VARIANT = "inventory";

    private KindModels() {
    }

    public static ModelResourceLocation location(String modelFolder, String kind) {
        return new ModelResourceLocation(VaultMod.id(modelFolder + "/" + kind), INVENTORY_VARIANT);
    }

    public static List<ModelResourceLocation> find(String modelFolder) {
        String directory = ITEM_MODEL_DIRECTORY + modelFolder;
        List<ModelResourceLocation> models = new ArrayList<>();

        for (ResourceLocation file : Minecraft.m_91087_()
                .m_91098_()
                .m_6540_(directory, path -> path.endsWith(MODEL_EXTENSION))) {
            // Results from other namespaces under the same directory are skipped, so only
            // the_vault files become kinds.
            if (!file.m_135827_().equals("the_vault")) continue;

            // Cuts off the directory, its trailing slash and the .json suffix. With folder cards,
            // models/item/cards/red.json loses its first 18 characters and ends at index 21,
            // leaving red.
            String kind = file.m_135815_()
                    .substring(directory.length() + 1, file.m_135815_().length() - MODEL_EXTENSION.length());

            models.add(location(modelFolder, kind));
        }

        return models;
    }

    public static boolean isLoaded(ModelResourceLocation location) {
        ModelManager models = Minecraft.m_91087_().m_91304_();
        BakedModel model = models.m_119422_(location);

        // This is an identity comparison: the location counts as loaded unless the manager returns
        // the very object m_119409_ gives.
        return model != models.m_119409_();
    }

}

/*
 * Keeps a shield look's id and display name, and resolves the look to the "inventory" variant of
 * the model with that id.
 */
package selnenor.vault.dynamodel.model.item.shield;

import selnenor.vault.dynamodel.DynamicModel;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;

/**
 * A shield look: its model, and its model while blocking.
 */
public class ShieldModel extends DynamicModel<ShieldModel> {
    public ShieldModel(ResourceLocation id, String displayName) {
        super(id, displayName);
    }

    /**
     * A fresh location is built from the id on every call.
     */
    public ModelResourceLocation getModelLocation() {
        return new ModelResourceLocation(this.getId(), "inventory");
    }

}

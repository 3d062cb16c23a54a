/*
 * Holds a look's id and display name, and points the look at the "inventory" variant of the item
 * model with that same id.
 */
package selnenor.vault.dynamodel.model.item;

import selnenor.vault.dynamodel.DynamicModel;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;

/**
 * A look drawn from one item model.
 */
public class PlainItemModel extends DynamicModel<PlainItemModel> {
    public PlainItemModel(ResourceLocation id, String displayName) {
        super(id, displayName);
    }

    /**
     * A new location is built on each call.
     */
    public ModelResourceLocation getModelLocation() {
        return new ModelResourceLocation(this.getId(), "inventory");
    }
}

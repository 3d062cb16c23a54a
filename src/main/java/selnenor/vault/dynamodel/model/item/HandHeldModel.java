package selnenor.vault.dynamodel.model.item;

import selnenor.vault.dynamodel.DynamicModel;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;

/**
 * A look for a held item (swords, axes): one model in the inventory, one in the hand.
 */
public class HandHeldModel extends DynamicModel<HandHeldModel> {
    public HandHeldModel(ResourceLocation id, String displayName) {
        super(id, displayName);
    }

    public ModelResourceLocation getModelLocation() {
        return new ModelResourceLocation(this.getId(), "inventory");
    }

}

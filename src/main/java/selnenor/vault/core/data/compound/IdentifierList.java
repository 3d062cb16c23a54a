/*
 * A DataList of ResourceLocation values stored in an ArrayList, with each element handled by the
 * identifier adapter from Adapters.
 */
package selnenor.vault.core.data.compound;

import selnenor.vault.core.data.DataList;
import selnenor.vault.core.data.adapter.Adapters;

import java.util.ArrayList;
import net.minecraft.resources.ResourceLocation;

/**
 * A synced list of Identifiers, such as tags.
 */
public class IdentifierList extends DataList<IdentifierList, ResourceLocation> {

    /**
     * Protected; create is the way to obtain a new list.
     */
    protected IdentifierList() {
        super(new ArrayList<>(), Adapters.IDENTIFIER);
    }

    public static IdentifierList create() {
        return new IdentifierList();
    }
}

package selnenor.vault.core.data.compound;

import selnenor.vault.core.data.DataList;
import selnenor.vault.core.data.adapter.Adapters;

import java.util.ArrayList;
import net.minecraft.world.item.ItemStack;

/**
 * A synced list of Item stacks, such as extra crate rewards of a runner.
 */
public class ItemStackList extends DataList<ItemStackList, ItemStack> {

    protected ItemStackList() {
        super(new ArrayList<>(), Adapters.ITEM_STACK);
    }

    public static ItemStackList create() {
        return new ItemStackList();
    }
}

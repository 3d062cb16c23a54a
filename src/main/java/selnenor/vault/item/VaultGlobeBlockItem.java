/*
 * A block item for the globe block that supplies a client renderer and carries a globe type in its
 * stack tag. When the item is placed, the type read from the stack is written into the block
 * state's TYPE property, so the placed block matches the item.
 */
package selnenor.vault.item;

import selnenor.vault.block.VaultGlobeBlock;
import selnenor.vault.client.render.VaultGlobeISTER;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.IItemRenderProperties;

public class VaultGlobeBlockItem extends BlockItem {
    public VaultGlobeBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public void initializeClient(Consumer<IItemRenderProperties> consumer) {
        // Hands the shared VaultGlobeISTER instance to the consumer as this item's render
        // properties.
        consumer.accept(VaultGlobeISTER.INSTANCE);
    }

    @Override
    protected @Nullable BlockState m_5965_(BlockPlaceContext context) {
        BlockState state = super.m_5965_(context);
        // A null state from the superclass means placement is refused, and that null is passed on
        // unchanged.
        if (state == null) {
            return null;
        }

        ItemStack stack = context.m_43722_();
        VaultGlobeBlock.VaultGlobeType type = getGlobeType(stack);

        return state.m_61124_(VaultGlobeBlock.TYPE, type);
    }

    /**
     * Matches the tag's "Type" string against each type's m_7912_ value in declaration order. A
     * missing tag, a missing key or a name that matches nothing all fall back to COMMON.
     */
    public static VaultGlobeBlock.VaultGlobeType getGlobeType(ItemStack stack) {
        if (stack.m_41782_() && stack.m_41783_().m_128441_("Type")) {
            String typeName = stack.m_41783_().m_128461_("Type");
            for (VaultGlobeBlock.VaultGlobeType type : VaultGlobeBlock.VaultGlobeType.values()) {
                if (type.m_7912_().equals(typeName)) {
                    return type;
                }
            }
        }
        return VaultGlobeBlock.VaultGlobeType.COMMON;
    }
}

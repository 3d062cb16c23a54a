// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.ItemBlockRenderTypes (only what the mod uses).
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class ItemBlockRenderTypes {
    private static final Map<Block, Predicate<RenderType>> BLOCK_RENDER_CHECKS = new HashMap<>();

    public static RenderType m_109282_(BlockState state) {
        for (RenderType type : RenderType.m_110506_()) {
            if (canRenderInLayer(state, type)) {
                return type;
            }
        }
        return RenderType.m_110451_();
    }

    public static RenderType m_109284_(BlockState state, boolean cull) {
        RenderType type = m_109282_(state);
        if (type == RenderType.m_110466_()) {
            return cull ? Sheets.m_110792_() : Sheets.m_110791_();
        }
        return Sheets.m_110790_();
    }

    public static RenderType m_109279_(ItemStack stack, boolean cull) {
        if (stack.m_41720_() instanceof BlockItem blockItem) {
            return m_109284_(blockItem.m_40614_().m_49966_(), cull);
        }
        return cull ? Sheets.m_110792_() : Sheets.m_110791_();
    }

    public static boolean canRenderInLayer(BlockState state, RenderType type) {
        Predicate<RenderType> check = BLOCK_RENDER_CHECKS.get(state.m_60734_());
        return check == null ? type == RenderType.m_110451_() : check.test(type);
    }

    public static void setRenderLayer(Block block, RenderType type) {
        BLOCK_RENDER_CHECKS.put(block, type::equals);
    }

    public static synchronized void setRenderLayer(Block block, Predicate<RenderType> predicate) {
        BLOCK_RENDER_CHECKS.put(block, predicate);
    }
}

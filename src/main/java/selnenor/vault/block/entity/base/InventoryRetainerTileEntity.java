package selnenor.vault.block.entity.base;

import selnenor.vault.container.oversized.OverSizedItemStack;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.ItemStack;

/**
 * A tile whose inventory travels with its block item: the block writes the contents onto the
 * dropped item and restores them when the item is placed again.
 */
public interface InventoryRetainerTileEntity {
    void storeInventoryContents(CompoundTag tag);

    void loadInventoryContents(CompoundTag tag);

    void clearInventoryContents();

    /** Tooltip lines for oversized stacks the collector adds, at most maxLines of them. */
    static ContentDisplayInfo displayContentsOverSized(int maxLines, Consumer<List<OverSizedItemStack>> collector) {
        List<OverSizedItemStack> stacks = new ArrayList<>();
        collector.accept(stacks);
        List<Component> lines = new ArrayList<>();
        for (OverSizedItemStack stack : stacks) {
            if (!stack.isEmpty()) {
                lines.add(ContentDisplayInfo.line(stack.stack(), stack.amount()));
            }
        }
        return ContentDisplayInfo.make(lines, maxLines);
    }

    /**
     * The tooltip lines for stored contents. maxLines caps how many are shown (0 shows all); the
     * rest are summed up in one last line.
     */
    final class ContentDisplayInfo {
        private final List<Component> lines;
        private final int maxLines;

        private ContentDisplayInfo(List<Component> lines, int maxLines) {
            this.lines = lines;
            this.maxLines = maxLines;
        }

        public static ContentDisplayInfo make(List<Component> lines, int maxLines) {
            return new ContentDisplayInfo(new ArrayList<>(lines), maxLines);
        }

        public static ContentDisplayInfo makeStacks(List<ItemStack> stacks, int maxLines) {
            List<Component> lines = new ArrayList<>();
            for (ItemStack stack : stacks) {
                if (!stack.m_41619_()) {
                    lines.add(line(stack, stack.m_41613_()));
                }
            }
            return new ContentDisplayInfo(lines, maxLines);
        }

        static Component line(ItemStack stack, int amount) {
            return new TextComponent(amount + "x ").m_7220_(stack.m_41786_()).m_130940_(ChatFormatting.GRAY);
        }

        public boolean isEmpty() {
            return this.lines.isEmpty();
        }

        public List<Component> display() {
            if (this.maxLines <= 0 || this.lines.size() <= this.maxLines) {
                return new ArrayList<>(this.lines);
            }
            List<Component> shown = new ArrayList<>(this.lines.subList(0, this.maxLines));
            shown.add(new TextComponent("... and " + (this.lines.size() - this.maxLines) + " more").m_130940_(ChatFormatting.GRAY));
            return shown;
        }
    }
}

/*
 * Holds a tool station's contents in one container: slot 0 for the tool and the 54 tray slots
 * after it, whose item counts jewelsInTray adds up. save and load write and read every slot under
 * one nested tag, so the contents can be restored into a fresh instance. tooltipWith relies on
 * that: it loads a tag into a throwaway workspace and turns its non-empty stacks into tooltip
 * lines placed ahead of another content summary. Holder lets other code reach a workspace through
 * whatever object owns it.
 */
package selnenor.vault.block.entity;

import selnenor.vault.block.entity.base.InventoryRetainerTileEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public final class ToolStationWorkspace extends SimpleContainer {
    public static final int TOOL_SLOT = 0;
    public static final int TRAY_SIZE = 9 * 6;
    public static final int MOST_JEWELS_IN_TRAY = 100;

    private static final String TAG_KEY = "toolStationWorkspace";
    private static final int TOOLTIP_LINES = 5;

    public ToolStationWorkspace() {
        // One slot beyond the 9 by 6 tray holds the tool, so tray slot i is container slot i + 1.
        super(TRAY_SIZE + 1);
    }

    public int jewelsInTray() {
        int jewels = 0;

        for (int index = 0; index < TRAY_SIZE; index++) {
            // Adds stack counts, not stack numbers: tray slots holding 16, 16 and 2 items give 34.
            jewels += m_8020_(TOOL_SLOT + 1 + index).m_41613_();
        }

        return jewels;
    }

    public void save(final CompoundTag tag) {
        final NonNullList<ItemStack> stacks = NonNullList.m_122780_(this.m_6643_(), ItemStack.f_41583_);

        for (int index = 0; index < stacks.size(); index++) {
            stacks.set(index, this.m_8020_(index));
        }

        // All slots, tool included, go into a compound nested under TAG_KEY; false lets the helper
        // leave out the item list when every slot is empty.
        tag.m_128365_(TAG_KEY, ContainerHelper.m_18976_(new CompoundTag(), stacks, false));
    }

    public void load(final CompoundTag tag) {
        final NonNullList<ItemStack> stacks = NonNullList.m_122780_(this.m_6643_(), ItemStack.f_41583_);

        ContainerHelper.m_18980_(tag.m_128469_(TAG_KEY), stacks);

        for (int index = 0; index < stacks.size(); index++) {
            // Every slot is set, empties included, so loading also clears items left over from
            // earlier contents; a tag without TAG_KEY gives an empty compound and so an empty
            // workspace.
            this.m_6836_(index, stacks.get(index));
        }
    }

    public static InventoryRetainerTileEntity.ContentDisplayInfo tooltipWith(final InventoryRetainerTileEntity.ContentDisplayInfo otherContents,
            final CompoundTag tag) {
        final ToolStationWorkspace stored = new ToolStationWorkspace();

        stored.load(tag);

        final List<ItemStack> stacks = new ArrayList<>();

        for (int index = 0; index < stored.m_6643_(); index++) {
            if (!stored.m_8020_(index).m_41619_()) {
                stacks.add(stored.m_8020_(index));
            }
        }

        // The workspace's own lines come first, then the other contents, and the joined list goes
        // to make together with TOOLTIP_LINES (5).
        final List<Component> lines = new ArrayList<>(InventoryRetainerTileEntity.ContentDisplayInfo.makeStacks(stacks, 0).display());

        lines.addAll(otherContents.display());

        return InventoryRetainerTileEntity.ContentDisplayInfo.make(lines, TOOLTIP_LINES);
    }

    public interface Holder {
        ToolStationWorkspace getToolStationWorkspace();
    }
}

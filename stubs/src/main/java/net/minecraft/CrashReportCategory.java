// Stand-in for Minecraft 1.18.2: net.minecraft.CrashReportCategory (only what the mod uses).
package net.minecraft;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.state.BlockState;

import javax.annotation.Nullable;
import java.util.ArrayList;
import java.util.List;

public class CrashReportCategory {
    private final String title;
    private final List<String> entries = new ArrayList<>();

    public CrashReportCategory(String title) {
        this.title = title;
    }

    /** setDetail */
    public CrashReportCategory m_128159_(String name, Object value) {
        // Null prints as null, not Minecraft's ~~NULL~~.
        this.entries.add(name + ": " + value);
        return this;
    }

    /** populateBlockDetails */
    public static void m_178950_(CrashReportCategory category, LevelHeightAccessor level, BlockPos pos, @Nullable BlockState state) {
        if (state != null) {
            category.m_128159_("Block", state);
        }
        // Minecraft's location also lists section, chunk and region; this gives only the position.
        category.m_128159_("Block location", pos == null ? "~~NOT SET~~" : pos.m_123344_());
    }

    /** getDetails */
    public void m_128168_(StringBuilder sb) {
        sb.append("-- ").append(this.title).append(" --\n");
        sb.append("Details:");
        for (String entry : this.entries) {
            sb.append("\n\t").append(entry);
        }
    }
}

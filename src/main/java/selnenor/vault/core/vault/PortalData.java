/*
 * Describes one portal as a box of whole blocks whose MIN and MAX corners both count as inside,
 * together with a list of tag ids. All fields are saved to disk and sent to clients.
 * getBottomCenter and contains read both corners, and hasAnyTag checks the tags. List holds the
 * portals of a vault.
 */
package selnenor.vault.core.vault;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataList;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.compound.IdentifierList;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;

/**
 * One portal of a vault: the box it fills (MIN and MAX corners, both inside) and its tags, such
 * as the start or the exit.
 */
public class PortalData extends DataObject<PortalData> {
    public static final FieldRegistry FIELDS = new FieldRegistry();

    /**
     * contains needs MIN to be no greater than MAX on every axis; if a corner is swapped, no
     * position matches.
     */
    public static final FieldKey<BlockPos> MIN = FieldKey.of("min", BlockPos.class)
            .with(Version.v1_0, Adapters.BLOCK_POS, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<BlockPos> MAX = FieldKey.of("max", BlockPos.class)
            .with(Version.v1_0, Adapters.BLOCK_POS, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<IdentifierList> TAGS = FieldKey.of("tags", IdentifierList.class)
            .with(Version.v1_0, CompoundAdapter.of(IdentifierList::create), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /**
     * Only TAGS gets a starting value, an empty list, so has(TAGS) is true for a new portal; MIN
     * and MAX must be set before the box methods run.
     */
    public PortalData() {
        this.set(TAGS, IdentifierList.create());
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    /**
     * The middle of the portal's bottom layer.
     */
    public BlockPos getBottomCenter() {
        BlockPos min = this.get(MIN);
        BlockPos max = this.get(MAX);
        // Integer division truncates toward zero, so x from 2 to 5 gives 3 and x from -5 to -2
        // gives -3; the height is always MIN's.
        return new BlockPos((min.m_123341_() + max.m_123341_()) / 2, min.m_123342_(), (min.m_123343_() + max.m_123343_()) / 2);
    }

    /** Whether the portal carries any of the tags; a portal without tags, or no tags asked for, matches none. */
    public boolean hasAnyTag(@javax.annotation.Nullable IdentifierList tags) {
        if (tags == null || !this.has(TAGS)) {
            return false;
        }
        IdentifierList own = this.get(TAGS);
        // Stops at the first shared tag, so the order of either list does not matter.
        for (net.minecraft.resources.ResourceLocation tag : tags) {
            if (own.contains(tag)) {
                return true;
            }
        }
        return false;
    }

    public boolean contains(BlockPos pos) {
        BlockPos min = this.get(MIN);
        BlockPos max = this.get(MAX);
        // Every bound is inclusive: with MIN (0, 60, 0) and MAX (2, 62, 0), the position (2, 62,
        // 0) is inside and (3, 62, 0) is not.
        return pos.m_123341_() >= min.m_123341_() && pos.m_123341_() <= max.m_123341_()
                && pos.m_123342_() >= min.m_123342_() && pos.m_123342_() <= max.m_123342_()
                && pos.m_123343_() >= min.m_123343_() && pos.m_123343_() <= max.m_123343_();
    }

    public static class List extends DataList<PortalData.List, PortalData> {
        /**
         * Each saved element is read back through a fresh PortalData from the compound adapter.
         */
        public List() {
            super(new ArrayList<>(), CompoundAdapter.of(PortalData::new));
        }
    }
}

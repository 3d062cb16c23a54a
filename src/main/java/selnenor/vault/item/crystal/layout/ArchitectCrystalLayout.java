/*
 * Keeps a list of room entries on the crystal and turns them into an architect grid layout when
 * the vault is configured. configure copies the inherited tunnel span, the shared objective
 * probability and every entry into a fresh ArchitectVaultLayout. It then hands that layout to the
 * inherited setLayout, which only takes effect on a grid generator. The tooltip sums the entries'
 * counts. The entries are saved in NBT next to the tunnel span, each as an optional pool, an
 * optional type and a count.
 */
package selnenor.vault.item.crystal.layout;

import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;

import selnenor.vault.core.world.generator.layout.ArchitectRoomEntry;
import selnenor.vault.core.world.generator.layout.ArchitectVaultLayout;
import selnenor.vault.core.world.generator.layout.VaultGridLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.TooltipFlag;

/**
 * A classic grid whose rooms are drawn from the room entries the player added to the crystal.
 */
public class ArchitectCrystalLayout extends ClassicInfiniteCrystalLayout {
    /**
     * Entries keep the order they were added in, and duplicates are allowed; each is written and
     * read back as its own tag.
     */
    private final List<ArchitectRoomEntry> entries = new ArrayList<>();

    public ArchitectCrystalLayout() {
    }

    public ArchitectCrystalLayout(int tunnelSpan) {
        super(tunnelSpan);
    }

    /**
     * Returns the live list, so callers can change the entries directly.
     */
    public List<ArchitectRoomEntry> getEntries() {
        return this.entries;
    }

    public void add(ArchitectRoomEntry entry) {
        this.entries.add(entry);
    }

    @Override
    public void configure(Vault vault, RandomSource random, String sigil) {
        ArchitectVaultLayout layout = new ArchitectVaultLayout();
        layout.set(ArchitectVaultLayout.TUNNEL_SPAN, this.tunnelSpan);
        layout.set(VaultGridLayout.OBJECTIVE_PROBABILITY, OBJECTIVE_PROBABILITY);
        // Entries are added to the list the new layout returns for ROOM_ENTRIES instead of
        // replacing it.
        ArchitectRoomEntry.List list = layout.get(ArchitectVaultLayout.ROOM_ENTRIES);
        this.entries.forEach(list::add);
        this.setLayout(vault, layout);
    }

    @Override
    public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time, int level) {
        // An entry without a count adds 0; e.g. entries with counts 3 and 5 plus one with no count
        // show as 8 rooms.
        int rooms = this.entries.stream().mapToInt(entry -> entry.getOr(ArchitectRoomEntry.COUNT, 0)).sum();
        tooltip.add(new TextComponent("Layout: ").m_7220_(new TextComponent("Architect (" + rooms + " rooms)").m_130948_(Style.f_131099_.m_178520_(0xD3D3D3))));
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // Appends the entries to the tag the parent wrote with the tunnel span; if the parent
        // gives no tag, nothing is written.
        return super.writeNbt().map(nbt -> {
            ListTag list = new ListTag();
            for (ArchitectRoomEntry entry : this.entries) {
                CompoundTag entryTag = new CompoundTag();
                entry.getOptional(ArchitectRoomEntry.POOL).ifPresent(pool -> entryTag.m_128359_("pool", pool.toString()));
                entry.getOptional(ArchitectRoomEntry.TYPE).ifPresent(type -> entryTag.m_128359_("type", type.name()));
                // A missing count is stored as 0, so every written entry carries a count.
                entryTag.m_128405_("count", entry.getOr(ArchitectRoomEntry.COUNT, 0));
                list.add(entryTag);
            }
            nbt.m_128365_("entries", list);
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        // The parent reads the tunnel span first; the list is cleared so that reading into a used
        // layout replaces the old entries instead of appending to them.
        super.readNbt(nbt);
        this.entries.clear();
        ListTag list = nbt.m_128437_("entries", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entryTag = list.m_128728_(i);
            ArchitectRoomEntry entry = new ArchitectRoomEntry();
            if (entryTag.m_128441_("pool")) {
                entry.set(ArchitectRoomEntry.POOL, new net.minecraft.resources.ResourceLocation(entryTag.m_128461_("pool")));
            }
            if (entryTag.m_128441_("type")) {
                // Enum valueOf throws if the stored name is not a constant of Type.
                entry.set(ArchitectRoomEntry.TYPE, ArchitectRoomEntry.Type.valueOf(entryTag.m_128461_("type")));
            }
            entry.set(ArchitectRoomEntry.COUNT, entryTag.m_128451_("count"));
            this.entries.add(entry);
        }
    }
}

/*
 * A template preset with its own pool. writeNbt stores the piece, the pool's key id if it has one,
 * and each direct template entry with its weight; readNbt builds a fresh pool from these. Pool
 * children that are not DirectTemplateEntry, or have no template, are not written and so are lost
 * on a round trip. Entries read back are built with an empty list as their second constructor
 * argument.
 */
package selnenor.vault.item.crystal.layout.preset;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.world.generator.layout.VaultLayout;
import selnenor.vault.core.world.template.data.DirectTemplateEntry;
import selnenor.vault.core.world.template.data.TemplatePool;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

/**
 * A region whose templates come from a pool of its own. The pool is kept by its key when it has
 * one, else by its direct template entries and their weights.
 */
public class PoolTemplatePreset extends TemplatePreset {
    private VaultLayout.PieceType piece;
    /**
     * Starts as an empty pool so writeNbt has a pool to walk before one is set.
     */
    private TemplatePool pool = new TemplatePool();

    public PoolTemplatePreset() {
    }

    public PoolTemplatePreset(VaultLayout.PieceType piece, TemplatePool pool) {
        this.piece = piece;
        this.pool = pool;
    }

    @Override
    public VaultLayout.PieceType getPiece() {
        return this.piece;
    }

    public TemplatePool getPool() {
        return this.pool;
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            PIECE.writeNbt(this.piece).ifPresent(tag -> nbt.m_128365_("piece", tag));
            // The key's id goes under "key", not the "pool" name the key-only preset uses.
            if (this.pool.getKey() != null) {
                Adapters.IDENTIFIER.writeNbt(this.pool.getKey().getId()).ifPresent(tag -> nbt.m_128365_("key", tag));
            }
            ListTag entries = new ListTag();
            // Walks the pool's map of child to weight; e.g. templates A at 2.0 and B at 1.0 give
            // two entry tags with those weights.
            for (Map.Entry<Object, Double> child : this.pool.getChildren().entrySet()) {
                if (child.getKey() instanceof DirectTemplateEntry entry && entry.getTemplate() != null) {
                    CompoundTag entryTag = new CompoundTag();
                    entryTag.m_128359_("template", entry.getTemplate().getId().toString());
                    entryTag.m_128347_("weight", child.getValue());
                    entries.add(entryTag);
                }
            }
            nbt.m_128365_("entries", entries);
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.piece = PIECE.readNbt(nbt.m_128423_("piece")).orElse(null);
        // A new pool replaces the old one, so reading never mixes in earlier entries; its key is
        // null when the tag has none or it does not read.
        this.pool = new TemplatePool().setKey(Adapters.IDENTIFIER.readNbt(nbt.m_128423_("key")).map(VaultRegistry.TEMPLATE_POOL::getKey).orElse(null));
        ListTag entries = nbt.m_128437_("entries", 10);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entryTag = entries.m_128728_(i);
            // Each stored template id becomes a direct entry added to the pool with its stored
            // weight.
            this.pool.addLeaf(new DirectTemplateEntry(new ResourceLocation(entryTag.m_128461_("template")), List.of()), entryTag.m_128459_("weight"));
        }
    }
}

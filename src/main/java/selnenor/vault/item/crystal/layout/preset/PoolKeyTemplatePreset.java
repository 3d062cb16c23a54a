/*
 * A template preset that names its region's piece type and the key of a registered template pool.
 * writeNbt adds the piece, by constant name, and the key's id to the base tag. readNbt looks that
 * id back up in VaultRegistry.TEMPLATE_POOL. A null key is not written, and an absent or
 * unreadable field reads back as null.
 */
package selnenor.vault.item.crystal.layout.preset;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.key.TemplatePoolKey;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.world.generator.layout.VaultLayout;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/**
 * A region whose templates come from a registered template pool, kept by the pool's key.
 */
public class PoolKeyTemplatePreset extends TemplatePreset {
    /**
     * Null after the no-argument constructor until readNbt sets it.
     */
    private VaultLayout.PieceType piece;
    @Nullable
    private TemplatePoolKey poolKey;

    public PoolKeyTemplatePreset() {
    }

    public PoolKeyTemplatePreset(VaultLayout.PieceType piece, @Nullable TemplatePoolKey poolKey) {
        this.piece = piece;
        this.poolKey = poolKey;
    }

    @Override
    public VaultLayout.PieceType getPiece() {
        return this.piece;
    }

    @Nullable
    public TemplatePoolKey getPoolKey() {
        return this.poolKey;
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            PIECE.writeNbt(this.piece).ifPresent(tag -> nbt.m_128365_("piece", tag));
            // A null key writes no "pool" entry, and readNbt turns that missing entry back into
            // null.
            if (this.poolKey != null) {
                Adapters.IDENTIFIER.writeNbt(this.poolKey.getId()).ifPresent(tag -> nbt.m_128365_("pool", tag));
            }
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.piece = PIECE.readNbt(nbt.m_128423_("piece")).orElse(null);
        // The id is resolved through the registry's getKey, so the key read back comes from the
        // registry rather than from the tag.
        this.poolKey = Adapters.IDENTIFIER.readNbt(nbt.m_128423_("pool")).map(VaultRegistry.TEMPLATE_POOL::getKey).orElse(null);
    }
}

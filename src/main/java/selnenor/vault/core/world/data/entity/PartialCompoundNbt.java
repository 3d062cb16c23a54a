package selnenor.vault.core.world.data.entity;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Some NBT, or none at all. As a filter, every key it holds must be present with the same value
 * (compounds compared key by key); no NBT matches anything.
 */
public class PartialCompoundNbt {

    @Nullable
    private CompoundTag nbt;

    protected PartialCompoundNbt(@Nullable CompoundTag nbt) {
        this.nbt = nbt;
    }

    public static PartialCompoundNbt empty() {
        return new PartialCompoundNbt(null);
    }

    public static PartialCompoundNbt of(@Nullable CompoundTag nbt) {
        return new PartialCompoundNbt(nbt);
    }

    /**
     * The saved data of the block entity, with its id and position; none without a block entity.
     */
    public static PartialCompoundNbt of(@Nullable BlockEntity blockEntity) {
        return new PartialCompoundNbt(blockEntity == null ? null : blockEntity.m_187480_());
    }

    public static PartialCompoundNbt of(@Nullable Entity entity) {
        if (entity == null) {
            return empty();
        }

        CompoundTag nbt = new CompoundTag();
        entity.m_20086_(nbt);
        return new PartialCompoundNbt(nbt);
    }

    public Optional<CompoundTag> asWhole() {
        return Optional.ofNullable(this.nbt);
    }

    /**
     * Merges this NBT into the other, overwriting its keys (compounds merged key by key).
     */
    public void fillInto(PartialCompoundNbt other) {
        if (this.nbt == null) {
            return;
        }

        if (other.nbt == null) {
            other.nbt = this.nbt.m_6426_();
        } else {
            other.nbt.m_128391_(this.nbt);
        }
    }

    public boolean isSubsetOf(PartialCompoundNbt other) {
        if (other.nbt == null) {
            return true;
        }

        return this.nbt != null && contains(this.nbt, other.nbt);
    }

    private static boolean contains(CompoundTag whole, CompoundTag part) {
        for (String key : part.m_128431_()) {
            Tag value = part.m_128423_(key);
            Tag present = whole.m_128423_(key);

            if (present == null) {
                return false;
            }

            if (value instanceof CompoundTag compound && present instanceof CompoundTag presentCompound) {
                if (!contains(presentCompound, compound)) {
                    return false;
                }
            } else if (!value.equals(present)) {
                return false;
            }
        }

        return true;
    }

    public PartialCompoundNbt copy() {
        return new PartialCompoundNbt(this.nbt == null ? null : this.nbt.m_6426_());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PartialCompoundNbt other && Objects.equals(this.nbt, other.nbt);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.nbt);
    }

    @Override
    public String toString() {
        return this.nbt == null ? "" : this.nbt.toString();
    }
}

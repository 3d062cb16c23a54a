/*
 * Models an entity as an optional exact position, an optional block position and a
 * PartialCompoundNbt whose "id" key carries the type, so type and data are matched and copied
 * together. Text is split at the first '{' into an id and NBT, and toString lifts "id" back out in
 * front. As a filter it matches saved NBT by subset, and checks live entities by type first,
 * saving them only when more than the type is asked for.
 */
package selnenor.vault.core.world.data.entity;

import selnenor.vault.core.world.data.PredicateText;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * An entity as data: where it is (if anywhere) and its saved NBT, whose "id" names its type.
 * Written as {@code namespace:entity{nbt}}.
 */
public class PartialEntity implements EntityPredicate {

    @Nullable
    private final Vec3 pos;
    @Nullable
    private final BlockPos blockPos;
    private final PartialCompoundNbt nbt;

    protected PartialEntity(@Nullable Vec3 pos, @Nullable BlockPos blockPos, PartialCompoundNbt nbt) {
        this.pos = pos;
        this.blockPos = blockPos;
        this.nbt = nbt;
    }

    public static PartialEntity of(@Nullable Vec3 pos, @Nullable BlockPos blockPos, PartialCompoundNbt nbt) {
        return new PartialEntity(pos, blockPos, nbt);
    }

    public static PartialEntity of(@Nullable Vec3 pos, @Nullable BlockPos blockPos, @Nullable ResourceLocation id, PartialCompoundNbt nbt) {
        // Works on a copy made with the same call PartialCompoundNbt.copy uses, so the id written
        // below never lands in the caller's tag; with no NBT it starts from an empty tag.
        CompoundTag tag = nbt.asWhole().map(CompoundTag::m_6426_).orElseGet(CompoundTag::new);

        // A null id leaves any "id" already in the NBT as it is; a given id replaces it.
        if (id != null) {
            tag.m_128359_("id", id.toString());
        }

        return new PartialEntity(pos, blockPos, PartialCompoundNbt.of(tag));
    }

    /**
     * Reads the text form; text that is no entity is an IllegalArgumentException.
     */
    public static PartialEntity parse(String text) {
        return parse(text, false).orElseThrow(() -> new IllegalArgumentException("Invalid entity '" + text + "'"));
    }

    public static Optional<PartialEntity> parse(String text, boolean logErrors) {
        try {
            text = text.trim();
            // Everything before the first '{' is the id: "minecraft:pig{Age:1}" gives id
            // "minecraft:pig" and NBT {Age:1}, text without a brace is only an id, and blank text
            // gives an entity with an empty tag.
            int brace = text.indexOf('{');
            String id = (brace >= 0 ? text.substring(0, brace) : text).trim();
            CompoundTag nbt = brace >= 0 ? TagParser.m_129359_(text.substring(brace)) : new CompoundTag();
            return Optional.of(of(null, null, id.isEmpty() ? null : new ResourceLocation(id), PartialCompoundNbt.of(nbt)));
        } catch (Exception e) {
            PredicateText.logError(logErrors, "entity", text, e);
            return Optional.empty();
        }
    }

    @Nullable
    public ResourceLocation getId() {
        return this.nbt.asWhole().filter(tag -> tag.m_128441_("id")).map(tag -> new ResourceLocation(tag.m_128461_("id"))).orElse(null);
    }

    @Nullable
    public Vec3 getPos() {
        return this.pos;
    }

    @Nullable
    public BlockPos getBlockPos() {
        return this.blockPos;
    }

    public PartialCompoundNbt getNbt() {
        return this.nbt;
    }

    /**
     * As a filter: the entity's NBT holds all of this entity's NBT (its type included).
     */
    @Override
    public boolean test(Vec3 pos, BlockPos blockPos, PartialCompoundNbt nbt) {
        // Both positions are ignored; only the NBT is compared.
        return nbt.isSubsetOf(this.nbt);
    }

    @Override
    public boolean test(LiveEntityView entity) {
        ResourceLocation id = this.getId();

        // The type check runs first, so entities of another type are rejected before any save.
        if (id != null && !id.toString().equals(entity.getTypeId())) {
            return false;
        }

        // Only the type was given: no need to save the entity.
        boolean onlyId = this.nbt.asWhole().map(tag -> tag.m_128431_().size() <= (tag.m_128441_("id") ? 1 : 0)).orElse(true);
        // The tag counts as only the type when it has at most one key and that key is "id":
        // {id:"minecraft:pig"} gives 1 ≤ 1, an empty tag 0 ≤ 0, and missing NBT counts too.
        return onlyId || entity.getFullSave().isSubsetOf(this.nbt);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use only the NBT, so two entities with the same NBT at different
        // positions are equal.
        return o instanceof PartialEntity other && Objects.equals(this.nbt, other.nbt);
    }

    @Override
    public int hashCode() {
        return this.nbt.hashCode();
    }

    @Override
    public String toString() {
        CompoundTag tag = this.nbt.asWhole().map(CompoundTag::m_6426_).orElseGet(CompoundTag::new);
        // The id is removed from a copy so it prints once in front: {id:"minecraft:pig",Age:1}
        // prints as minecraft:pig{Age:1}, and a tag holding only the id prints as the bare id.
        String id = tag.m_128441_("id") ? tag.m_128461_("id") : "";
        tag.m_128473_("id");
        return tag.m_128456_() ? id : id + tag;
    }

    public static class Adapter extends PredicateText.TextAdapter<PartialEntity> {
        public Adapter() {
            super((text, logErrors) -> PartialEntity.parse(text, logErrors), PartialEntity::toString);
        }

        /** As NBT an entity is its own tag (id inside), so savers can keep keys such as a weight beside it. */
        @Override
        public Optional<net.minecraft.nbt.Tag> writeNbt(@Nullable PartialEntity value) {
            return value == null ? Optional.empty() : Optional.of(value.nbt.asWhole().map(CompoundTag::m_6426_).orElseGet(CompoundTag::new));
        }

        @Override
        public Optional<PartialEntity> readNbt(@Nullable net.minecraft.nbt.Tag nbt) {
            // Compounds are read directly as the entity's NBT; any other tag is left to the parent
            // adapter's text reading.
            return nbt instanceof CompoundTag tag ? Optional.of(of(null, null, PartialCompoundNbt.of(tag.m_6426_()))) : super.readNbt(nbt);
        }
    }
}

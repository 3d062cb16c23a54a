/*
 * Links one item to a modifier id with a discovered flag, and reads and writes it as NBT compound
 * tags and as network buffers. Each serialize/deserialize pair must keep the same keys or field
 * order. Equality and hashing ignore the discovered flag, so sets and maps treat an entry as the
 * same whether or not it has been discovered.
 */
package selnenor.vault.container.modifier;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistryEntry;

public record DiscoverableModifier(Item item, ResourceLocation modifierId, boolean discovered) {
    public static Optional<DiscoverableModifier> deserialize(CompoundTag snbt) {
        Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.parse(snbt.m_128461_("item")));

        // An item name with no registry entry gives an empty result instead of a record holding a
        // null item.
        if (item == null) return Optional.empty();

        // The presence check makes a tag without the key read as undiscovered.
        boolean discovered = snbt.m_128441_("discovered") && snbt.m_128471_("discovered");

        ResourceLocation modifier = ResourceLocation.parse(snbt.m_128461_("modifier"));

        return Optional.of(new DiscoverableModifier(item, modifier, discovered));
    }

    /**
     * Reads the item, then the modifier id, then the flag; this must mirror the write order in
     * serialize(FriendlyByteBuf), or every field after the first mismatch is misread.
     */
    public static DiscoverableModifier deserialize(FriendlyByteBuf snbt) {
        return new DiscoverableModifier((Item) snbt.readRegistryId(), snbt.m_130281_(), snbt.readBoolean());
    }

    public void serialize(CompoundTag tag) {
        tag.m_128359_("item", item.getRegistryName().toString());
        tag.m_128359_("modifier", this.modifierId.toString());
        tag.m_128379_("discovered", this.discovered);
    }

    public void serialize(FriendlyByteBuf snbt) {
        snbt.writeRegistryId((IForgeRegistryEntry) this.item);
        snbt.m_130085_(this.modifierId);
        snbt.writeBoolean(this.discovered);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            DiscoverableModifier that = (DiscoverableModifier)o;
            return Objects.equals(this.item, that.item) && Objects.equals(this.modifierId, that.modifierId);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.item, this.modifierId);
    }
}

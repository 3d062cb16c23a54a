/*
 * Holds a list of UUIDs as a gear attribute value, with codecs for three formats and a merge rule.
 * The ByteBuf and NBT formats carry each UUID as its string form, while BitBuffer uses its own
 * UUID read and write. The NBT format stores the list under the "uuids" key. The constructor keeps
 * the given list itself, and getUuids and addUuid work on that same list.
 */
package selnenor.vault.gear.attribute.custom;

import io.netty.buffer.ByteBuf;

import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.gear.attribute.type.VaultGearAttributeType;
import selnenor.vault.gear.comparator.VaultGearAttributeComparator;
import selnenor.vault.util.NetcodeUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public class UUIDListGearAttribute {
   private final List<UUID> uuids;

   public UUIDListGearAttribute(List<UUID> uuids) {
      this.uuids = uuids;
   }

   @Override
   public String toString() {
      return "UUIDListGearAttribute{uuids=" + this.uuids + "}";
   }

   public static VaultGearAttributeType<UUIDListGearAttribute> type() {
      // Overload resolution on each slot's parameter types picks the BitBuffer pair, the ByteBuf
      // pair, Gson, then the NBT read and write.
      return VaultGearAttributeType.of(
         UUIDListGearAttribute::write, UUIDListGearAttribute::read, UUIDListGearAttribute::write, UUIDListGearAttribute::read, VaultGearAttributeType.GSON::toJsonTree, UUIDListGearAttribute::read, UUIDListGearAttribute::write
      );
   }

   private static UUIDListGearAttribute read(ByteBuf buf) {
      int size = buf.readInt();
      // The capacity is clamped to the readable bytes and to zero because the size is read from
      // the buffer. A negative size allocates nothing and skips the loop.
      List<UUID> uuids = new ArrayList<>(Math.max(0, Math.min(size, buf.readableBytes())));

      for (int i = 0; i < size; i++) {
         try {
            uuids.add(UUID.fromString(NetcodeUtils.readString(buf)));
         } catch (IllegalArgumentException e) {
            uuids.add(null);
         }
      }

      uuids.removeIf(Objects::isNull);
      return new UUIDListGearAttribute(uuids);
   }

   private static void write(ByteBuf buf, UUIDListGearAttribute attribute) {
      buf.writeInt(attribute.uuids.size());

      for (UUID uuid : attribute.uuids) {
         // Writes the canonical text of each UUID, the same form UUID.fromString parses on the way
         // back in.
         NetcodeUtils.writeString(buf, uuid.toString());
      }
   }

   private static UUIDListGearAttribute read(BitBuffer buf) {
      int size = buf.readInt();
      List<UUID> uuids = new ArrayList<>();

      for (int i = 0; i < size; i++) {
         uuids.add(buf.readUUID());
      }

      // Any null returned by readUUID is dropped, so the list never holds null after a BitBuffer
      // read.
      uuids.removeIf(Objects::isNull);
      return new UUIDListGearAttribute(uuids);
   }

   private static void write(BitBuffer buf, UUIDListGearAttribute attribute) {
      buf.writeInt(attribute.uuids.size());

      for (UUID effect : attribute.uuids) {
         buf.writeUUID(effect);
      }
   }

   private static UUIDListGearAttribute read(Tag nbt) {
      CompoundTag tag = (CompoundTag)nbt;
      List<UUID> uuids = new ArrayList<>();
      ListTag uuidList = tag.m_128437_("uuids", 8);

      for (Tag uuidTag : uuidList) {
         // Each entry is parsed with UUID.fromString and nothing is caught here. Unlike the
         // ByteBuf path, a malformed string propagates as IllegalArgumentException instead of
         // being skipped.
         uuids.add(UUID.fromString(uuidTag.m_7916_()));
      }

      return new UUIDListGearAttribute(uuids);
   }

   private static Tag write(UUIDListGearAttribute attribute) {
      CompoundTag tag = new CompoundTag();
      ListTag uuidList = new ListTag();

      for (UUID uuid : attribute.uuids) {
         uuidList.add(StringTag.m_129297_(uuid.toString()));
      }

      tag.m_128365_("uuids", uuidList);
      return tag;
   }

   public static AttributeComparator comparator() {
      return new AttributeComparator();
   }

   public List<UUID> getUuids() {
      return this.uuids;
   }

   public boolean addUuid(UUID uuid) {
      return this.uuids.add(uuid);
   }

   private static class AttributeComparator extends VaultGearAttributeComparator<UUIDListGearAttribute> {
      public Optional<UUIDListGearAttribute> merge(UUIDListGearAttribute thisValue, UUIDListGearAttribute thatValue) {
         Set<UUID> thisSet = new HashSet<>(thisValue.getUuids());
         Set<UUID> thatSet = new HashSet<>(thatValue.getUuids());
         // Merges only when one value's UUID set contains the other's, ignoring order and
         // duplicates. The result always wraps this value's own list, so merging {x} with {x, y}
         // yields just {x}.
         return !thisSet.containsAll(thatSet) && !thatSet.containsAll(thisSet)
            ? Optional.empty()
            : Optional.of(new UUIDListGearAttribute(thisValue.getUuids()));
      }

      @Deprecated
      public Optional<UUIDListGearAttribute> difference(UUIDListGearAttribute thisValue, UUIDListGearAttribute thatValue) {
         return Optional.empty();
      }

      @Nonnull
      public Comparator<UUIDListGearAttribute> getComparator() {
         // Orders values by the text of their UUID lists.
         return Comparator.comparing(thisValue -> thisValue.getUuids().toString());
      }
   }
}

/*
 * Holds a list of strings as a gear attribute value, with codecs for three formats and a merge
 * rule. type() bundles a BitBuffer pair, a netty ByteBuf pair that drops entries failing to
 * decode, an NBT pair that stores the list as a ListTag under the "strings" key, and Gson for
 * JSON. The constructor keeps the given list itself, and getStrings and addString work on that
 * same list, so callers share it.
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

import javax.annotation.Nonnull;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public class StringListGearAttribute {
   private final List<String> strings;

   public StringListGearAttribute(List<String> strings) {
      this.strings = strings;
   }

   @Override
   public String toString() {
      return "StringListGearAttribute{string=" + this.strings + "}";
   }

   /**
    * The overloaded write and read references are picked by the parameter types each slot expects:
    * the BitBuffer pair, then the ByteBuf pair, then Gson, then the NBT read and write.
    */
   public static VaultGearAttributeType<StringListGearAttribute> type() {
      return VaultGearAttributeType.of(
         StringListGearAttribute::write, StringListGearAttribute::read, StringListGearAttribute::write, StringListGearAttribute::read, VaultGearAttributeType.GSON::toJsonTree, StringListGearAttribute::read, StringListGearAttribute::write
      );
   }

   private static StringListGearAttribute read(ByteBuf buf) {
      int size = buf.readInt();
      // The size comes from the buffer, so the initial capacity is clamped to the bytes still
      // readable and to zero. A negative size gives capacity 0, and the loop below does not run.
      List<String> strings = new ArrayList<>(Math.max(0, Math.min(size, buf.readableBytes())));

      for (int i = 0; i < size; i++) {
         try {
            strings.add(NetcodeUtils.readString(buf));
         } catch (IllegalArgumentException e) {
            strings.add(null);
         }
      }

      strings.removeIf(Objects::isNull);
      return new StringListGearAttribute(strings);
   }

   private static void write(ByteBuf buf, StringListGearAttribute attribute) {
      // The count goes first because the ByteBuf read takes one int before the strings. The
      // BitBuffer write below follows the same layout.
      buf.writeInt(attribute.strings.size());

      for (String string : attribute.strings) {
         NetcodeUtils.writeString(buf, string);
      }
   }

   private static StringListGearAttribute read(BitBuffer buf) {
      int size = buf.readInt();
      List<String> string = new ArrayList<>();

      for (int i = 0; i < size; i++) {
         string.add(buf.readString());
      }

      string.removeIf(Objects::isNull);
      return new StringListGearAttribute(string);
   }

   private static void write(BitBuffer buf, StringListGearAttribute attribute) {
      buf.writeInt(attribute.strings.size());

      for (String string : attribute.strings) {
         buf.writeString(string);
      }
   }

   private static StringListGearAttribute read(Tag nbt) {
      CompoundTag tag = (CompoundTag)nbt;
      List<String> strings = new ArrayList<>();
      ListTag stringList = tag.m_128437_("strings", 8);

      for (Tag stringTag : stringList) {
         // Every entry of the "strings" list becomes one element in order; nothing is filtered on
         // this path.
         strings.add(stringTag.m_7916_());
      }

      return new StringListGearAttribute(strings);
   }

   private static Tag write(StringListGearAttribute attribute) {
      CompoundTag tag = new CompoundTag();
      ListTag stringList = new ListTag();

      for (String string : attribute.strings) {
         stringList.add(StringTag.m_129297_(string));
      }

      tag.m_128365_("strings", stringList);
      return tag;
   }

   public static AttributeComparator comparator() {
      return new AttributeComparator();
   }

   public List<String> getStrings() {
      return this.strings;
   }

   public boolean addString(String string) {
      return this.strings.add(string);
   }

   private static class AttributeComparator extends VaultGearAttributeComparator<StringListGearAttribute> {
      public Optional<StringListGearAttribute> merge(StringListGearAttribute thisValue, StringListGearAttribute thatValue) {
         Set<String> thisSet = new HashSet<>(thisValue.getStrings());
         Set<String> thatSet = new HashSet<>(thatValue.getStrings());
         // Two values merge only when one's set of strings contains the other's, so order and
         // duplicates are ignored. The result always wraps this value's own list: [a, b] merged
         // with [a] yields [a, b], while [a] merged with [a, b] yields [a].
         return !thisSet.containsAll(thatSet) && !thatSet.containsAll(thisSet)
            ? Optional.empty()
            : Optional.of(new StringListGearAttribute(thisValue.getStrings()));
      }

      @Deprecated
      public Optional<StringListGearAttribute> difference(StringListGearAttribute thisValue, StringListGearAttribute thatValue) {
         return Optional.empty();
      }

      @Nonnull
      public Comparator<StringListGearAttribute> getComparator() {
         // Orders values by the text of their lists, so [a, b] sorts before [b].
         return Comparator.comparing(thisValue -> thisValue.getStrings().toString());
      }
   }
}

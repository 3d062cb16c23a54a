/*
 * Turns a modifier tier group into a single range line. It takes the configurations of the first
 * and last tier, renders the generator's minimum of the first and maximum of the last through the
 * attribute's reader, and splits both renders into styled text segments. If exactly one segment
 * differs and both differing texts look like values, that segment becomes a low-high span.
 * Otherwise it falls back to the generator's config range display, formatted by the reader. The
 * generic overloads bind the attribute's value and config types so the untyped tier objects can be
 * checked and cast.
 */
package selnenor.vault.gear.tooltip;

import selnenor.vault.config.gear.VaultGearTierConfig;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearAttributeRegistry;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.attribute.config.ConfigurableAttributeGenerator;
import selnenor.vault.gear.reader.VaultGearModifierReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraftforge.fml.LogicalSide;

/**
 * Builds range lines for vault gear modifier groups.
 *
 * <p>When the renders of the lowest and highest tier differ only in one value segment, the range is
 * that render with the value replaced by a low-high dash span. Otherwise the reader's config range
 * display is used.
 */
public final class GearRangeLines {
   /**
    * Matches a whole trimmed segment such as "+12", "-1.5%", "3,5s" or "2nd": an optional sign,
    * digits with dots or commas, and one optional suffix.
    */
   private static final Pattern VALUE_TEXT = Pattern.compile("[+-]?\\d[\\d.,]*(%|s|x|st|nd|rd|th)?");

   /**
    * The digit run used to read a magnitude, leaving out sign and suffix.
    */
   private static final Pattern NUMBER = Pattern.compile("\\d[\\d.,]*");

   private GearRangeLines() {
   }

   /**
    * The group's range line from its first and last tier, or empty when the attribute is not
    * registered, there are no tiers, or no range can be displayed.
    */
   public static java.util.Optional<MutableComponent> rangeLine(
      VaultGearTierConfig.ModifierTierGroup group,
      List<VaultGearTierConfig.ModifierTier<?>> tiers,
      VaultGearModifier.AffixType type,
      LogicalSide side
   ) {
      // The first tier supplies the min configuration and the last tier the max, whatever their
      // values; spanText puts the two numbers in order afterwards.
      VaultGearAttribute<?> attribute = VaultGearAttributeRegistry.getAttribute(group.getAttribute());
      return attribute != null && !tiers.isEmpty()
         ? rangeLine(
            attribute, tiers.get(0).getModifierConfiguration(), tiers.get(tiers.size() - 1).getModifierConfiguration(), type, side
         )
         : java.util.Optional.empty();
   }

   private static <T> java.util.Optional<MutableComponent> rangeLine(
      VaultGearAttribute<T> attribute, Object min, Object max, VaultGearModifier.AffixType type, LogicalSide side
   ) {
      // Exists only to bind the generator's config type C for the next overload.
      return rangeLine(attribute, attribute.getGenerator(), min, max, type, side);
   }

   private static <T, C> java.util.Optional<MutableComponent> rangeLine(
      VaultGearAttribute<T> attribute, ConfigurableAttributeGenerator<T, C> generator, Object min, Object max, VaultGearModifier.AffixType type, LogicalSide side
   ) {
      Class<C> configClass = generator.getConfigurationObjectClass();
      // Tier configurations arrive as plain Objects; a type mismatch, or a generator without a
      // config class, gives empty instead of a cast failure.
      if (configClass == null || !configClass.isInstance(min) || !configClass.isInstance(max)) {
         return java.util.Optional.empty();
      }
      C minConfig = configClass.cast(min);
      C maxConfig = configClass.cast(max);
      // The spliced render is preferred; the config range display is used only when it is empty.
      java.util.Optional<MutableComponent> itemLine = itemLineWithSpan(attribute, generator, minConfig, maxConfig, type);
      if (itemLine.isPresent()) {
         return itemLine;
      } else {
         VaultGearModifierReader<T> reader = attribute.getReader();
         MutableComponent range = generator.getConfigRangeDisplay(reader, minConfig, maxConfig);
         // A null or blank range display counts as no range, and a null from formatConfigDisplay
         // also becomes empty.
         return range != null && !range.getString().isBlank()
            ? java.util.Optional.ofNullable(reader.formatConfigDisplay(side, range))
            : java.util.Optional.empty();
      }
   }

   /**
    * The spliced span render: min and max render as item-style lines, and where they differ only
    * inside the displayed value the range renders as a dash span; anything else yields empty.
    */
   private static <T, C> java.util.Optional<MutableComponent> itemLineWithSpan(
      VaultGearAttribute<T> attribute, ConfigurableAttributeGenerator<T, C> generator, C minConfig, C maxConfig, VaultGearModifier.AffixType type
   ) {
      // Minimum of the low tier and maximum of the high tier, each computed from a one-element
      // list.
      java.util.Optional<T> minValue = generator.getMinimumValue(List.of(minConfig));
      java.util.Optional<T> maxValue = generator.getMaximumValue(List.of(maxConfig));
      if (!minValue.isEmpty() && !maxValue.isEmpty()) {
         VaultGearModifierReader<T> reader = attribute.getReader();
         MutableComponent minRender = reader.getDisplay(new VaultGearAttributeInstance<>(attribute, minValue.get()), type);
         MutableComponent maxRender = reader.getDisplay(new VaultGearAttributeInstance<>(attribute, maxValue.get()), type);
         // If either render is null there is nothing to compare, so the result is empty.
         return minRender != null && maxRender != null
            ? spanBetween(segmentsOf(minRender), segmentsOf(maxRender))
            : java.util.Optional.empty();
      } else {
         return java.util.Optional.empty();
      }
   }

   private static List<GearRangeLines.Segment> segmentsOf(Component line) {
      List<GearRangeLines.Segment> segments = new ArrayList<>();
      // Collects each non-empty text run with its style; returning empty lets the visit continue
      // over the whole line.
      line.m_7451_((style, text) -> {
         if (!text.isEmpty()) {
            segments.add(new GearRangeLines.Segment(text, style));
         }

         return Optional.empty();
      }, Style.f_131099_);
      return segments;
   }

   private static java.util.Optional<MutableComponent> spanBetween(List<GearRangeLines.Segment> min, List<GearRangeLines.Segment> max) {
      // Both renders must split into the same, non-zero number of segments; different counts mean
      // different layouts and no span.
      if (!min.isEmpty() && min.size() == max.size()) {
         int diffIndex = -1;

         for (int i = 0; i < min.size(); i++) {
            GearRangeLines.Segment minSegment = min.get(i);
            GearRangeLines.Segment maxSegment = max.get(i);
            // Example: "12% Speed" and "30% Speed" split as ["12%", " Speed"] and ["30%", "
            // Speed"] differ only at index 0, both match VALUE_TEXT with equal style, so the line
            // becomes "12%-30% Speed".
            if (!minSegment.equals(maxSegment)) {
               boolean valueOnly = minSegment.style().equals(maxSegment.style())
                  && isValueText(minSegment.text())
                  && isValueText(maxSegment.text());
               // A second differing segment, a style change or text that is not a value each rule
               // out the span.
               if (diffIndex >= 0 || !valueOnly) {
                  return java.util.Optional.empty();
               }

               diffIndex = i;
            }
         }

         // When no segment differs, diffIndex stays -1 and the min render is rebuilt unchanged.
         MutableComponent line = new TextComponent("");

         for (int i = 0; i < min.size(); i++) {
            GearRangeLines.Segment minSegment = min.get(i);
            // Unchanged segments are copied from min with their own style.
            String text = i == diffIndex ? spanText(minSegment.text(), max.get(i).text()) : minSegment.text();
            line.m_7220_(new TextComponent(text).m_6270_(minSegment.style()));
         }

         return java.util.Optional.of(line);
      } else {
         return java.util.Optional.empty();
      }
   }

   private static boolean isValueText(String text) {
      return VALUE_TEXT.matcher(text.trim()).matches();
   }

   private static String spanText(String minText, String maxText) {
      // Orders by numeric magnitude, not by text, and ignores signs: min "12" and max "5" give
      // "5-12".
      return magnitudeOf(minText) <= magnitudeOf(maxText) ? minText + "-" + maxText : maxText + "-" + minText;
   }

   private static double magnitudeOf(String valueText) {
      Matcher number = NUMBER.matcher(valueText);
      // Texts that passed isValueText always reach the else branch, because VALUE_TEXT requires a
      // digit.
      if (!number.find()) {
         throw new IllegalArgumentException("Value text without a number: " + valueText);
      } else {
         String digits = number.group();
         // With a dot present, commas are read as thousands separators and dropped ("1,250.5"
         // gives 1250.5); without a dot, a comma is read as the decimal mark ("3,5" gives 3.5).
         return Double.parseDouble(digits.indexOf('.') >= 0 ? digits.replace(",", "") : digits.replace(',', '.'));
      }
   }

   /**
    * A run of text in a rendered line, with its style.
    */
   public record Segment(String text, Style style) {
   }
}

/*
 * Builds fixed tool items from the "prebuilt_tools" config, keyed by a tool id. Each tool maps
 * affix names to maps of attribute id to value. apply reads the stack's gear data, adds modifiers
 * group by group and writes the data back. Bad materials, affix types, attribute ids or values are
 * logged and skipped without stopping the other entries.
 */
package selnenor.vault.config;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.internal.LinkedTreeMap;

import selnenor.vault.VaultMod;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.world.roll.DoubleRoll;
import selnenor.vault.core.world.roll.FloatRoll;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.VaultGearAttributeRegistry;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.attribute.VaultGearModifier.AffixType;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.item.tool.ToolMaterial;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class PreBuiltToolConfig extends Config {
   @Expose
   private Map<String, Map<String, Map<String, Object>>> tools;

   public String getName() {
      return "prebuilt_tools";
   }

   protected void reset() {
      this.tools = new LinkedHashMap<>();
   }

   public boolean apply(String key, ItemStack stack) {
      Map<String, Map<String, Object>> entry = this.tools.get(key);
      if (entry == null) {
         // An unknown key leaves the stack untouched.
         return false;
      } else {
         VaultGearData data = VaultGearData.read(stack);
         entry.forEach((affixStr, attrs) -> {
            // The special group is matched without regard to case, but its "value" must match a
            // ToolMaterial constant name exactly, because valueOf is case-sensitive.
            if (affixStr.equalsIgnoreCase("tool_material")) {
               String value = attrs.get("value").toString();

               try {
                  // valueOf runs first, so an unknown material throws before any modifier, level
                  // or repair slot is written.
                  ToolMaterial material = ToolMaterial.valueOf(value);
                  data.addModifier(AffixType.IMPLICIT, new VaultGearModifier(ModGearAttributes.TOOL_MATERIAL, material));
                  data.setItemLevel(material.getLevel());
                  data.setRepairSlots(material.getRepairs());
                  data.createOrReplaceAttributeValue(ModGearAttributes.TOOL_CAPACITY, 0);
                  data.addModifier(AffixType.IMPLICIT, new VaultGearModifier(ModGearAttributes.MINING_SPEED, material.getMiningSpeed()));
                  data.addModifier(AffixType.IMPLICIT, new VaultGearModifier(ModGearAttributes.DURABILITY, material.getDurability()));
               } catch (IllegalArgumentException e) {
                  VaultMod.LOGGER.warn("Unknown tool material {} in prebuilt tool {}", value, key);
               }
            } else {
               AffixType type;
               try {
                  // A lowercase group name such as "implicit" maps to IMPLICIT. An unknown name
                  // returns from this lambda only, skipping that one group.
                  type = AffixType.valueOf(affixStr.toUpperCase(Locale.ROOT));
               } catch (IllegalArgumentException e) {
                  VaultMod.LOGGER.warn("Unknown affix type {} in prebuilt tool {}", affixStr, key);
                  return;
               }

               attrs.forEach((attrKey, attrValue) -> {
                  // A "value" key in an affix group is ignored here.
                  if (!attrKey.equalsIgnoreCase("value")) {
                     ResourceLocation id = ResourceLocation.tryParse(attrKey);
                     VaultGearAttribute<?> attribute = id == null ? null : VaultGearAttributeRegistry.getAttribute(id);
                     if (attribute == null) {
                        VaultMod.LOGGER.warn("Unknown gear attribute {} in prebuilt tool {}", attrKey, key);
                     } else {
                        try {
                           // Gson reads a JSON object held in an Object-typed map as a
                           // LinkedTreeMap. One tagged with roll_type is turned back into JSON and
                           // read as a roll, which falls back to a constant 0 when it does not
                           // parse.
                           if (attrValue instanceof LinkedTreeMap map) {
                              if (map.containsKey("roll_type")) {
                                 JsonObject objectOfRoll = GSON.toJsonTree(map).getAsJsonObject();
                                 if (map.get("roll_type").equals("int_roll")) {
                                    IntRoll roll = Adapters.INT_ROLL
                                       .readJson(objectOfRoll)
                                       .orElse(IntRoll.ofConstant(0));
                                    attrValue = roll.get(randSrc);
                                 } else if (map.get("roll_type").equals("float_roll")) {
                                    FloatRoll number = Adapters.FLOAT_ROLL
                                       .readJson(objectOfRoll)
                                       .orElse(FloatRoll.ofConstant(0.0F));
                                    attrValue = number.get(randSrc);
                                 } else if (map.get("roll_type").equals("double_roll")) {
                                    DoubleRoll number = Adapters.DOUBLE_ROLL
                                       .readJson(objectOfRoll)
                                       .orElse(DoubleRoll.ofConstant(0.0));
                                    attrValue = number.get(randSrc);
                                 }
                              }
                           } else if (attrValue.equals("random_boolean")) {
                              attrValue = Boolean.valueOf(randSrc.nextBoolean());
                           }

                           // A value whose runtime class does not match the attribute type throws
                           // here and is logged. An untagged map or an unrecognised roll_type
                           // reaches this cast unchanged.
                           Object castedValue = attribute.getType().cast(attrValue);
                           data.addModifier(type, new VaultGearModifier(attribute, castedValue));
                        } catch (ClassCastException ex) {
                           VaultMod.LOGGER.error("Failed to cast value {} for attribute {} in prebuilt tool {}", attrValue, attrKey, key);
                        }
                     }
                  }
               });
            }
         });
         // Written back even if some groups were skipped, so true means only that the key exists.
         data.write(stack);
         return true;
      }
   }

   public boolean hasId(String prebuiltId) {
      return this.tools.containsKey(prebuiltId);
   }

   public List<String> getKeys() {
      // Returns a snapshot list; later changes to tools are not reflected.
      return this.tools.keySet().stream().toList();
   }
}

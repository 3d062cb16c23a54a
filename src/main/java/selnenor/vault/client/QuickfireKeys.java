package selnenor.vault.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.blaze3d.platform.InputConstants;

import selnenor.vault.init.ModKeybinds;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.settings.KeyModifier;

/**
 * Shared data model for a quickfire key binding, plus the static helpers that
 * read and write the ability {@code KeyMapping}s that store them.
 */
@OnlyIn(Dist.CLIENT)
public final class QuickfireKeys {

    private QuickfireKeys() {}

    /**
     * A quickfire key binding: the modifier and key of an ability's quickfire
     * key, kept apart from the KeyMapping the game stores them in.
     */
    public record Binding(KeyModifier modifier, InputConstants.Key key) {

        /** An ability without a binding. */
        public static final Binding UNBOUND = new Binding(KeyModifier.NONE, InputConstants.f_84822_);

        /**
         * Records compare modifier and key together, so Shift+K and plain K are different
         * bindings. The conflict checks below rely on this.
         */
        public static Binding of(KeyMapping mapping) {
            return new Binding(mapping.getKeyModifier(), mapping.getKey());
        }

        /**
         * Only the key decides; a modifier paired with the unbound key still counts as unbound.
         */
        public boolean isUnbound() {
            return InputConstants.f_84822_.equals(key);
        }

        /**
         * The game's full key name, modifier included, uppercased for display.
         */
        public String displayName() {
            return modifier.getCombinedName(key, key::m_84875_).getString().toUpperCase(Locale.ROOT);
        }

        /**
         * Abbreviated key-only name for a corner badge: mouse buttons as "M#"
         * (M1 = left, M2 = right), keypad digits as "N#", common special keys
         * as short abbreviations, and everything else the game's key name
         * uppercased.
         */
        public String badgeKeyName() {
            if (isUnbound()) return "-";
            // Mouse buttons are zero-based, so button 0 shows as M1 and button 1 as M2.
            if (key.m_84868_() == InputConstants.Type.MOUSE) return "M" + (key.m_84873_() + 1);
            // Keys other than keysyms have no short names here and fall back to the full
            // uppercased name.
            if (key.m_84868_() != InputConstants.Type.KEYSYM) {
                return key.m_84875_().getString().toUpperCase(Locale.ROOT);
            }
            // Keypad digit key codes 0-9
            if (key.m_84873_() >= 320 && key.m_84873_() <= 329) {
                // For example, code 325 gives N5.
                return "N" + (key.m_84873_() - 320);
            }
            return switch (key.m_84873_()) {
                // Main and keypad Enter share one badge.
                case 257, 335 -> "ENT";
                case 259 -> "BK";
                case 258 -> "TAB";
                case 32 -> "SPC";
                case 280 -> "CAP";
                case 265 -> "UP";
                case 264 -> "DN";
                case 263 -> "LT";
                case 262 -> "RT";
                case 266 -> "PU";
                case 267 -> "PD";
                case 268 -> "HM";
                case 269 -> "END";
                case 261 -> "DEL";
                case 260 -> "INS";
                case 284 -> "PAU";
                case 281 -> "SCR";
                case 283 -> "PRT";
                case 282 -> "NUM";
                case 330 -> "N.";
                case 331 -> "N/";
                case 332 -> "N*";
                case 333 -> "N-";
                case 334 -> "N+";
                case 336 -> "N=";
                default -> key.m_84875_().getString().toUpperCase(Locale.ROOT);
            };
        }

        /** Short modifier name for a corner badge, or null without a modifier
         *  (control reads as CMD on macOS). */
        public String badgeModifierName() {
            return switch (modifier) {
                // Returns null for NONE, so callers must check before drawing a modifier.
                case NONE -> null;
                case SHIFT -> "SH";
                case CONTROL -> Minecraft.f_91002_ ? "CMD" : "CTRL";
                case ALT -> "ALT";
            };
        }

        /**
         * Stores the enum names and the numeric code, e.g.
         * {"modifier":"NONE","type":"MOUSE","code":1}. fromJson reads the same shape back.
         */
        public JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("modifier", modifier.name());
            json.addProperty("type", key.m_84868_().name());
            json.addProperty("code", key.m_84873_());
            return json;
        }

        /** @throws IllegalArgumentException when the JSON is not a binding. */
        public static Binding fromJson(JsonElement json) {
            if (json instanceof JsonObject object) {
                // Names must match enum constants exactly, case included. A missing, non-text or
                // unknown field throws rather than falling back to UNBOUND.
                KeyModifier modifier = enumByName(KeyModifier.values(), stringField(object, "modifier"));
                InputConstants.Type type = enumByName(InputConstants.Type.values(), stringField(object, "type"));
                // Text codes are rejected even when they hold digits.
                if (!(object.get("code") instanceof JsonPrimitive code) || !code.isNumber()) {
                    throw new IllegalArgumentException("A quickfire key binding needs a numeric 'code', got: " + object);
                }
                return new Binding(modifier, type.m_84895_(code.getAsInt()));
            }
            throw new IllegalArgumentException("A quickfire key binding must be a JSON object, got: " + json);
        }

        private static String stringField(JsonObject object, String field) {
            if (object.get(field) instanceof JsonPrimitive primitive && primitive.isString()) {
                return primitive.getAsString();
            }
            throw new IllegalArgumentException("A quickfire key binding needs a text '" + field + "', got: " + object);
        }

        private static <E extends Enum<E>> E enumByName(E[] values, String name) {
            return Arrays.stream(values)
                    .filter(value -> value.name().equals(name))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown quickfire key binding value '" + name
                            + "', expected one of " + Arrays.toString(values)));
        }
    }

    /** The binding currently stored for an ability family, if it has one. */
    public static Optional<Binding> currentBinding(String abilityId) {
        // Empty only when no quickfire mapping is registered for the family. An unbound mapping
        // still yields a Binding whose isUnbound() is true.
        return Optional.ofNullable(ModKeybinds.abilityQuickfireKey.get(abilityId)).map(Binding::of);
    }

    /**
     * Binds {@code target} to {@code binding}, taking the key over from any
     * other ability family currently using it (which gets unbound instead).
     */
    public static void bindTakingKeyOver(KeyMapping target, Binding binding) {
        // Other families are released before the target is set. The target is excluded from the
        // release, so re-binding a family to its own key leaves it bound. Set.of rejects a null
        // binding.
        releaseFromOtherAbilities(Set.of(target), Set.of(binding));
        target.setKeyModifierAndCode(binding.modifier(), binding.key());
        saveKeyMappings();
    }

    /**
     * Applies a whole batch of bindings at once: other families holding any of
     * the keys are freed first and the batch is set last, so families inside
     * the batch can swap keys with each other.
     * {@code bindingsByAbilityId} keys are ability families;
     * {@code Binding#UNBOUND} values unbind their family.
     */
    public static void bindAllTakingKeysOver(Map<String, Binding> bindingsByAbilityId) {
        Map<KeyMapping, Binding> bindingsByMapping = new HashMap<>();
        // Ability ids with no registered mapping are dropped without notice.
        bindingsByAbilityId.forEach((abilityId, binding) -> Optional
                .ofNullable(ModKeybinds.abilityQuickfireKey.get(abilityId))
                .ifPresent(mapping -> bindingsByMapping.put(mapping, binding)));
        // Set.copyOf collapses duplicate bindings but throws on a null value. All releases happen
        // before any batch mapping is set, and batch mappings are never released, so two families
        // swapping keys keep both keys.
        releaseFromOtherAbilities(bindingsByMapping.keySet(), Set.copyOf(bindingsByMapping.values()));
        bindingsByMapping.forEach(
                (mapping, binding) -> mapping.setKeyModifierAndCode(binding.modifier(), binding.key()));
        saveKeyMappings();
    }

    /**
     * Unbinds every family not in {@code targets} whose current key is one of
     * {@code takenBindings} — the key-over-from half of rebinding.
     */
    private static void releaseFromOtherAbilities(Set<KeyMapping> targets, Collection<Binding> takenBindings) {
        for (KeyMapping other : ModKeybinds.abilityQuickfireKey.values()) {
            Binding otherBinding = Binding.of(other);
            // Already unbound mappings are skipped, so an UNBOUND entry in the batch takes nothing
            // from other families.
            if (!targets.contains(other)
                    && !otherBinding.isUnbound()
                    && takenBindings.contains(otherBinding)) {
                other.setKeyModifierAndCode(Binding.UNBOUND.modifier(), Binding.UNBOUND.key());
            }
        }
    }

    private static void saveKeyMappings() {
        KeyMapping.m_90854_();
        Minecraft.m_91087_().f_91066_.m_92169_();
    }
}

/*
 * Gives a bonus to the efficiency multiplier of cards that match optional group and colour
 * filters, and describes that bonus in tooltips and short text. The nested Config stores both
 * filter sets next to the base config fields and carries them through NBT, JSON and bit buffers.
 * An empty filter set puts no limit on which cards qualify. followTargets copies the filters from
 * a template with the same config type.
 */
package selnenor.vault.core.card.modifier.deck;

import com.google.gson.JsonObject;

import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.CardDeck;
import selnenor.vault.core.card.CardEntry;
import selnenor.vault.core.card.CardPos;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.SerializableAdapter;
import selnenor.vault.core.net.BitBuffer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.TooltipFlag;

/**
 * The bonus comes from the inherited getModifierValue(). This class only decides which cards get
 * it and how the result is shown.
 */
public class GlobalDeckModifier extends DeckModifier<GlobalDeckModifier.Config> {
    public GlobalDeckModifier(Config config) {
        super(config);
    }

    public GlobalDeckModifier() {
        this(new Config());
    }

    @Override
    public float getModifierValue(Card card, CardPos pos, CardDeck deck) {
        if(this.config.requiredGroups != null && !this.config.requiredGroups.isEmpty() && !card.hasAllGroups(this.config.requiredGroups)) return 1F;
        if(this.config.requiredColors != null && !this.config.requiredColors.isEmpty() && !this.config.requiredColors.contains(card.getColor()))
            return 1F;
        return 1F + this.getModifierValue();
    }

    @Override
    public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time) {
        super.addText(tooltip, minIndex, flag, time);

        List<String> affectedCards = this.affectedCardNames();

        // Example: a value of 0.15 prints as "+15%", and with no filters the line reads "+15%
        // efficiency to all cards".
        MutableComponent comp = new TextComponent("+").m_130940_(ChatFormatting.GRAY)
            .m_7220_(new TextComponent(String.format("%.0f%%", this.getModifierValue() * 100.0F)).m_130940_(ChatFormatting.WHITE))
            .m_7220_(new TextComponent(" efficiency to ").m_130940_(ChatFormatting.GRAY));

        if (affectedCards.isEmpty())
            comp.m_7220_(new TextComponent("all").m_130940_(ChatFormatting.WHITE));
        else
            comp.m_7220_(new TextComponent(String.join(" ", affectedCards)).m_130940_(ChatFormatting.WHITE));

        comp.m_7220_(new TextComponent(" cards"));

        // When Screen.m_96638_() is true, the roll bounds are appended as whole percents, for
        // example " (5%-20%)".
        if (Screen.m_96638_()) {
            DecimalFormat df = new DecimalFormat("#");
            comp.m_130946_(" (" + df.format(this.getConfig().modifierRoll.getMin() * 100.0F) + "%-" + df.format(this.getConfig().modifierRoll.getMax() * 100.0F) + "%)");
        }

        tooltip.add(comp);
    }

    @Override
    public Optional<String> getShortEffect() {
        List<String> affectedCards = this.affectedCardNames();

        // Uses the same percent formatting and target names as the tooltip, but without the
        // surrounding words.
        return Optional.of("+" + String.format("%.0f%%", this.getModifierValue() * 100.0F) + " " + (affectedCards.isEmpty() ? "all" : String.join(" ", affectedCards)));
    }

    /**
     * Any colours are joined with " or " into one leading entry. Each group follows as its own
     * entry. Both lists are sorted after title casing, so the output does not depend on HashSet
     * iteration order.
     */
    private List<String> affectedCardNames() {
        List<String> names = new ArrayList<>();

        List<String> colours = this.getConfig().requiredColors.stream().map(Enum::name).map(GlobalDeckModifier::titleCase).sorted().toList();
        if (!colours.isEmpty())
            names.add(String.join(" or ", colours));

        names.addAll(this.getConfig().requiredGroups.stream().map(GlobalDeckModifier::titleCase).sorted().toList());

        return names;
    }

    @Override
    protected boolean followTargets(DeckModifier<?> template) {
        if (template.getConfig() instanceof Config target) {
            if (this.config.requiredGroups.equals(target.requiredGroups) && this.config.requiredColors.equals(target.requiredColors))
                return false;

            this.config.requiredGroups = new HashSet<>(target.requiredGroups);
            this.config.requiredColors = new HashSet<>(target.requiredColors);
            return true;
        }

        return false;
    }

    /**
     * Upper-cases the first character and lower-cases the rest, so "FOIL" and "foil" both become
     * "Foil".
     */
    private static String titleCase(String text) {
        return text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
    }

    public static class Config extends DeckModifier.Config {
        public static final SerializableAdapter<Config, CompoundTag, JsonObject> ADAPTER = Adapters.of(Config::new, false);

        public Set<String> requiredGroups = new HashSet<>();
        public Set<CardEntry.Color> requiredColors = new HashSet<>();

        @Override
        public void readNbt(CompoundTag nbt) {
            super.readNbt(nbt);
            // A missing or unreadable value falls back to an empty array, so the filter becomes
            // empty instead of null. Collecting into a set also merges duplicate entries.
            this.requiredGroups = Arrays.stream(GROUPS.readNbt(nbt.m_128423_("requiredGroups")).orElse(new String[0])).collect(Collectors.toSet());
            this.requiredColors = Arrays.stream(COLORS.readNbt(nbt.m_128423_("requiredColors")).orElse(new CardEntry.Color[0])).collect(Collectors.toSet());
        }

        @Override
        public void readJson(JsonObject json) {
            super.readJson(json);
            this.requiredGroups = Arrays.stream(GROUPS.readJson(json.get("requiredGroups")).orElse(new String[0])).collect(Collectors.toSet());
            this.requiredColors = Arrays.stream(COLORS.readJson(json.get("requiredColors")).orElse(new CardEntry.Color[0])).collect(Collectors.toSet());
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            return super.writeNbt()
                    .map(nbt -> {
                        // orElseThrow makes the write fail loudly if an adapter produces no tag,
                        // rather than silently dropping a filter.
                        nbt.m_128365_("requiredGroups", GROUPS.writeNbt(this.requiredGroups.toArray(String[]::new)).orElseThrow());
                        nbt.m_128365_("requiredColors", COLORS.writeNbt(this.requiredColors.toArray(CardEntry.Color[]::new)).orElseThrow());

                        return nbt;
                    });
        }

        @Override
        public Optional<JsonObject> writeJson() {
            return super.writeJson()
                    .map(nbt -> {
                        nbt.add("requiredGroups", GROUPS.writeJson(this.requiredGroups.toArray(String[]::new)).orElseThrow());
                        nbt.add("requiredColors", COLORS.writeJson(this.requiredColors.toArray(CardEntry.Color[]::new)).orElseThrow());

                        return nbt;
                    });
        }

        @Override
        public void writeBits(BitBuffer buffer) {
            // The read order must match this write order: base fields first, then groups, then
            // colours. Otherwise readBits would decode the wrong fields.
            super.writeBits(buffer);
            GROUPS.writeBits(this.requiredGroups.toArray(String[]::new), buffer);
            COLORS.writeBits(this.requiredColors.toArray(CardEntry.Color[]::new), buffer);
        }

        @Override
        public void readBits(BitBuffer buffer) {
            super.readBits(buffer);
            this.requiredGroups = Arrays.stream(GROUPS.readBits(buffer).orElse(new String[0])).collect(Collectors.toSet());
            this.requiredColors = Arrays.stream(COLORS.readBits(buffer).orElse(new CardEntry.Color[0])).collect(Collectors.toSet());
        }
    }

    @Override
    public boolean voidConfigIfPopulated() {
        return false;
    }
}

package selnenor.vault.client.gui.screen.block.cardbinder;

import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.CardEntry;
import selnenor.vault.core.card.CardLook;
import selnenor.vault.core.card.binder.CardBinderView;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.CardItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Everything the screen needs to know about one card, derived once from its stack and then
 * memoised - sorting, filtering and rendering all read this instead of re-parsing the stack
 * every frame.
 */
final class CardBinderCardInfo {

    /** Order of the card types. */
    static final List<String> TYPE_ORDER = List.of("Stat", "Evolution", "Arcane", "Resource", "Temporal", "Wild", "Greed");

    /** Groups checked in this order to pick a card's type; "Stat" when none match. */
    private static final List<String> TYPE_PRIORITY = List.of("Wild", "Greed", "Arcane", "Temporal", "Resource", "Evolution");

    /** Sort order of the card colours. */
    static final List<CardEntry.Color> COLOR_SORT_ORDER = List.of(
            CardEntry.Color.RED, CardEntry.Color.YELLOW, CardEntry.Color.GREEN, CardEntry.Color.BLUE);

    private final ItemStack stack;

    private final String name;
    private final String sortName;
    private final int tier;
    private final Set<CardEntry.Color> colors;
    private final Set<String> groups;
    private final Set<String> groupsLower;
    private final int colorOrder;
    private final int typeOrder;
    private final boolean arcane;
    private final boolean scaling;

    private @Nullable String searchText;
    private @Nullable Card card;

    private CardBinderCardInfo(ItemStack stack) {
        CardLook look = CardItem.getCardLook(stack);
        this.stack = stack;
        this.name = readName(stack);
        // Lowercased with Locale.ROOT so the sort key does not change with the player's locale.
        this.sortName = this.name.toLowerCase(Locale.ROOT);
        this.tier = look.getTier();
        this.colors = look.getColors();
        // Set.copyOf fixes the groups at construction and throws if the look hands back a null
        // group.
        this.groups = Set.copyOf(look.getGroups());
        this.groupsLower = this.groups.stream().map(g -> g.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());

        CardEntry.Color firstColor = look.getFirstColor();
        // A card with no first colour gets index 4, which sorts it after all four listed colours.
        this.colorOrder = firstColor == null ? COLOR_SORT_ORDER.size() : COLOR_SORT_ORDER.indexOf(firstColor);

        // The first match wins, so a card in both "Wild" and "Arcane" is typed "Wild". Every
        // candidate, "Stat" included, is in TYPE_ORDER, so typeOrder is always 0 to 6 and never
        // -1.
        String typeGroup = TYPE_PRIORITY.stream().filter(this.groups::contains).findFirst().orElse("Stat");
        this.typeOrder = TYPE_ORDER.indexOf(typeGroup);

        // This does not depend on the type, so that Wild-and-Arcane card still counts as arcane.
        this.arcane = this.groups.contains("Arcane");
        this.scaling = hasScalerTag(stack);
    }

    /** Whether any entry in the stack's card data carries a {@code scaler} tag. */
    private static boolean hasScalerTag(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A stack without a tag has no entries, and therefore no scaler.
        if (tag == null) return false;
        for (Tag entryTag : tag.m_128469_("data").m_128437_("entries", 10)) {
            if (((CompoundTag) entryTag).m_128441_("scaler")) return true;
        }
        return false;
    }

    /** The derived info is cached on the entry's screen data, so it is built only once. */
    static CardBinderCardInfo of(CardBinderView.Entry entry) {
        // Any other screen data leads to building fresh info and storing it in its place.
        if (entry.getScreenData() instanceof CardBinderCardInfo info) return info;
        CardBinderCardInfo info = new CardBinderCardInfo(entry.getStack());
        entry.setScreenData(info);
        return info;
    }

    /** Builds info for a loose stack. Not attached to anything. */
    static CardBinderCardInfo of(ItemStack stack) {
        // Built anew on every call, unlike the entry overload.
        return new CardBinderCardInfo(stack);
    }

    /**
     * The first name found among the entries: the config name for keyed entries, otherwise the
     * stored name; falls back to the stack's hover name.
     */
    private static String readName(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A stack without a tag gets an empty name rather than the hover name, so it sorts first
        // by name.
        if (tag == null) return "";

        for (Tag entryTag : tag.m_128469_("data").m_128437_("entries", 10)) {
            CompoundTag entry = (CompoundTag) entryTag;
            if (entry.m_128441_("key")) {
                // A keyed entry without a config name yields nothing and the loop moves on; its
                // stored name is never read.
                CardEntry.Config config = ModConfigs.CARD_MODIFIERS == null ? null
                    : ModConfigs.CARD_MODIFIERS.getEntry(entry.m_128461_("key"));
                if (config != null && config.name != null) return config.name.getString();
            } else {
                Component name = Adapters.COMPONENT.readNbt(entry.m_128423_("name")).orElse(null);
                if (name != null) return name.getString();
            }
        }

        // Reached only when no entry produced a name.
        return stack.m_41786_().getString();
    }

    ItemStack stack() {
        return this.stack;
    }

    String name() {
        return this.name;
    }

    String sortName() {
        return this.sortName;
    }

    int tier() {
        return this.tier;
    }

    Set<CardEntry.Color> colors() {
        return this.colors;
    }

    Set<String> groupsLower() {
        return this.groupsLower;
    }

    boolean hasGroup(String group) {
        return this.groups.contains(group);
    }

    int colorOrder() {
        return this.colorOrder;
    }

    int typeOrder() {
        return this.typeOrder;
    }

    boolean isArcane() {
        return this.arcane;
    }

    Card card() {
        // Built on first use; here only the search text needs it.
        if (this.card == null) this.card = CardItem.getCard(this.stack);
        return this.card;
    }

    /** Whether the card has an entry tagged {@code scaler}. */
    boolean hasScaler() {
        return this.scaling;
    }

    /**
     * Everything the search box matches, lowercased: the name, the colours, the groups, the
     * attribute keys and the display text of the modifiers and conditions.
     */
    String searchText() {
        if (this.searchText == null) {
            List<String> parts = new ArrayList<>();
            parts.add(this.name);
            this.colors.forEach(c -> parts.add(c.name()));
            parts.addAll(this.groups);
            // Entries without a modifier add nothing. A condition is read only when its entry has
            // a modifier.
            for (CardEntry entry : card().getEntries()) {
                if (entry.getModifier() == null) continue;
                if (entry.getModifier().getAttributeKey() != null) parts.add(entry.getModifier().getAttributeKey());

                List<Component> lines = new ArrayList<>();
                entry.getModifier().addText(lines, 0, TooltipFlag.Default.NORMAL, 0f, this.tier);
                if (entry.getCondition() != null) entry.getCondition().addText(lines, 0, TooltipFlag.Default.NORMAL, 0f, this.tier);
                lines.forEach(line -> parts.add(line.getString()));
            }
            // Cached after the first call, so matching against it must use lowercase text.
            this.searchText = String.join("\n", parts).toLowerCase(Locale.ROOT);
        }
        return this.searchText;
    }
}

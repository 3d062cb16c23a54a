/*
 * Compiles filter text into a predicate on item stacks by turning each part from
 * PredicateText.split into one test (any stack, item tag, or PartialStack subset), optionally
 * negated, and joining the parts with OR. Parsing fails as a whole if any single part fails. The
 * compiled predicate keeps the trimmed source text as its toString, so it writes back exactly what
 * was read.
 */
package selnenor.vault.core.world.data.item;

import selnenor.vault.core.world.data.PredicateText;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A filter on item stacks. Text form: {@code namespace:item{nbt}} (the stack must be of the item
 * and hold the NBT), {@code #namespace:tag} (the item is in the tag), '!' to negate, '|' between
 * alternatives, and empty or '*' for any stack.
 */
public interface ItemPredicate {

    /**
     * Printed as "*", the same text that parses back into an any-stack alternative.
     */
    ItemPredicate TRUE = new ItemPredicate() {
        @Override
        public boolean test(ItemStack stack) {
            return true;
        }

        @Override
        public String toString() {
            return "*";
        }
    };

    /**
     * Printed as "!*", which parses back as a negated any-stack and so matches nothing.
     */
    ItemPredicate FALSE = new ItemPredicate() {
        @Override
        public boolean test(ItemStack stack) {
            return false;
        }

        @Override
        public String toString() {
            return "!*";
        }
    };

    boolean test(ItemStack stack);

    static Optional<ItemPredicate> of(String text, boolean logErrors) {
        List<ItemPredicate> alternatives = new ArrayList<>();

        for (String part : PredicateText.split(text)) {
            // The '!' applies to one part only: "!minecraft:stone|minecraft:dirt" passes dirt and
            // every non-stone stack alike.
            boolean negate = part.startsWith("!");
            String body = negate ? part.substring(1).trim() : part;
            ItemPredicate predicate;

            if (body.isEmpty() || body.equals("*")) {
                predicate = TRUE;
            } else if (body.startsWith("#")) {
                ResourceLocation id;

                try {
                    id = new ResourceLocation(body.substring(1));
                } catch (RuntimeException e) {
                    PredicateText.logError(logErrors, "item filter", text, e);
                    return Optional.empty();
                }

                // Only the form of the tag id is checked here; whether the tag exists is not.
                TagKey<Item> tag = TagKey.m_203882_(ForgeRegistries.ITEMS.getRegistryKey(), id);
                predicate = stack -> stack.m_204117_(tag);
            } else {
                Optional<PartialStack> filter = PartialStack.parse(body, logErrors);

                if (filter.isEmpty()) {
                    return Optional.empty();
                }

                PartialStack partial = filter.get();
                // Resolves to the PartialStack overload taking an ItemStack, so the stack must be
                // of the named item and hold its NBT.
                predicate = partial::isSubsetOf;
            }

            ItemPredicate single = predicate;
            alternatives.add(negate ? stack -> !single.test(stack) : single);
        }

        String source = text.trim();

        return Optional.of(new ItemPredicate() {
            @Override
            public boolean test(ItemStack stack) {
                // Alternatives are tried in order and the first match returns; with no
                // alternatives every stack fails.
                for (ItemPredicate alternative : alternatives) {
                    if (alternative.test(stack)) {
                        return true;
                    }
                }

                return false;
            }

            @Override
            public String toString() {
                return source;
            }
        });
    }

    class Adapter extends PredicateText.TextAdapter<ItemPredicate> {
        public Adapter() {
            super(ItemPredicate::of, ItemPredicate::toString);
        }
    }
}

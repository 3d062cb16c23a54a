/*
 * Static helpers that share no state: reshaping lists of item stacks, placing a stack in a
 * container, checking and clearing players, broadcasting chat, joining and splitting text, random
 * picks and points, and mapping a value onto a configured range. Each method stands alone and
 * needs no call order. Random picks and points use the Random the caller passes, except the
 * container placement, which makes a fresh one on each call.
 */
package selnenor.vault.util;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public class MiscUtils {

    /**
     * Joins equal items (same item and tag) into one stack each, however large.
     */
    public static List<ItemStack> mergeItemStacks(List<ItemStack> stacks) {
        // The result holds copies, in order of first appearance, so the caller's stacks are never
        // grown; for example [4 dirt, 3 stone, 5 dirt] becomes [9 dirt, 3 stone].
        List<ItemStack> merged = new ArrayList<>();

        for (ItemStack stack : stacks) {
            if (stack.m_41619_()) {
                continue;
            }

            boolean added = false;

            // This is a linear search through the merged list, so the cost grows with the input
            // size times the number of distinct items.
            for (ItemStack existing : merged) {
                if (ItemStack.m_150942_(existing, stack)) {
                    existing.m_41769_(stack.m_41613_());
                    added = true;
                    break;
                }
            }

            if (!added) {
                // The copy is what later matches get added to, which keeps the input stack's count
                // unchanged.
                merged.add(stack.m_41777_());
            }
        }

        return merged;
    }

    /**
     * Splits each stack into stacks no larger than the item allows.
     */
    public static List<ItemStack> splitAndLimitStackSize(List<ItemStack> stacks) {
        List<ItemStack> split = new ArrayList<>();

        for (ItemStack stack : stacks) {
            if (stack.m_41619_()) {
                continue;
            }

            int count = stack.m_41613_();
            // The floor of 1 stops the loop from running forever on an item that reports a limit
            // of 0; for example, 150 items with a limit of 64 become stacks of 64, 64 and 22.
            int max = Math.max(1, stack.m_41741_());

            while (count > 0) {
                ItemStack part = stack.m_41777_();
                part.m_41764_(Math.min(max, count));
                count -= part.m_41613_();
                split.add(part);
            }
        }

        return split;
    }

    /**
     * Puts the stack into a random empty slot of the container; false when there is none.
     */
    public static boolean addItemStack(Container container, ItemStack stack) {
        // Empty slots are gathered first so that each one is equally likely to be picked. Occupied
        // slots are never touched.
        List<Integer> empty = new ArrayList<>();

        for (int slot = 0; slot < container.m_6643_(); slot++) {
            if (container.m_8020_(slot).m_41619_()) {
                empty.add(slot);
            }
        }

        if (empty.isEmpty()) {
            return false;
        }

        container.m_6836_(empty.get(new Random().nextInt(empty.size())), stack);
        return true;
    }

    public static boolean isPlayerFakeMP(Player player) {
        // Only a ServerPlayer that is not a FakePlayer counts as real; every client-side player
        // counts as fake as well.
        return player instanceof FakePlayer || !(player instanceof ServerPlayer);
    }

    public static void clearPlayerInventory(Player player) {
        player.m_150109_().m_6211_();
        player.f_36096_.m_38946_();
    }

    /**
     * Sends the message to every player on the server.
     */
    public static void broadcast(Component message) {
        // With no running server, the message is dropped without an error.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();

        if (server != null) {
            server.m_6846_().m_11264_(message, ChatType.SYSTEM, Util.f_137441_);
        }
    }

    /**
     * "a", "a and b", "a, b and c".
     */
    public static String joinWithAnd(Collection<String> parts) {
        // The copy gives index access for any collection, and the output follows its iteration
        // order; for example [a, b, c] becomes "a, b" + " and c".
        List<String> list = new ArrayList<>(parts);

        if (list.isEmpty()) {
            return "";
        }

        if (list.size() == 1) {
            return list.get(0);
        }

        return String.join(", ", list.subList(0, list.size() - 1)) + " and " + list.get(list.size() - 1);
    }

    @Nullable
    public static <T> T getRandomEntry(Collection<T> entries, Random random) {
        if (entries.isEmpty()) {
            return null;
        }

        // The pick walks the iteration order up to the drawn index, so it works on sets and costs
        // time in proportion to the size.
        int index = random.nextInt(entries.size());

        for (T entry : entries) {
            if (index-- == 0) {
                return entry;
            }
        }

        return null;
    }

    @Nullable
    public static <E extends Enum<E>> E getEnumEntry(Class<E> type, int index) {
        E[] values = type.getEnumConstants();
        // An index out of range gives null instead of throwing.
        return index >= 0 && index < values.length ? values[index] : null;
    }

    /**
     * A random point inside the block.
     */
    public static Vec3 getRandomOffset(BlockPos pos, Random random) {
        // Each axis adds a value in [0, 1) to the block's corner, so the point stays inside that
        // block's cube.
        return new Vec3(pos.m_123341_() + random.nextFloat(), pos.m_123342_() + random.nextFloat(), pos.m_123343_() + random.nextFloat());
    }

    /**
     * A random point inside the box.
     */
    public static Vec3 getRandomOffset(AABB box, Random random) {
        return new Vec3(box.f_82288_ + random.nextDouble() * (box.f_82291_ - box.f_82288_),
                box.f_82289_ + random.nextDouble() * (box.f_82292_ - box.f_82289_),
                box.f_82290_ + random.nextDouble() * (box.f_82293_ - box.f_82290_));
    }

    public static Point2D.Float getMidpoint(Rectangle rectangle) {
        return new Point2D.Float((float) rectangle.getCenterX(), (float) rectangle.getCenterY());
    }

    /**
     * Where the value sits between the smallest and the largest configured value, from 0 to 1.
     */
    public static <T> Optional<Float> getFloatValueRange(float value, Optional<T> min, Optional<T> max, Function<T, Float> getter) {
        // If either bound is missing, no position can be given.
        if (min.isEmpty() || max.isEmpty()) {
            return Optional.empty();
        }

        float low = getter.apply(min.get());
        float high = getter.apply(max.get());

        // Equal or inverted bounds are treated as already at the top of the range.
        if (high <= low) {
            return Optional.of(1.0F);
        }

        // The result is clamped; for example, low 10 and high 20 give 0.5 for a value of 15 and 1
        // for a value of 25.
        return Optional.of(Math.max(0.0F, Math.min(1.0F, (value - low) / (high - low))));
    }

    public static <T> Optional<Float> getIntValueRange(int value, Optional<T> min, Optional<T> max, Function<T, Integer> getter) {
        return getFloatValueRange(value, min, max, t -> (float) getter.apply(t));
    }

    /**
     * The text split into lines at line breaks, one component each.
     */
    public static List<TextComponent> splitDescriptionText(String text) {
        List<TextComponent> lines = new ArrayList<>();

        if (text == null) {
            return lines;
        }

        // The split accepts both \n and \r\n. Java's split drops trailing empty parts, so
        // "a\n\nb\n" gives "a", "" and "b".
        for (String line : text.split("\\r?\\n")) {
            lines.add(new TextComponent(line));
        }

        return lines;
    }
}

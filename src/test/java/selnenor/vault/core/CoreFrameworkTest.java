/*
 * Exercises the mod's lower-level building blocks without creating a world or vault. Each test
 * writes or seeds a value and checks what comes back: bit buffers round-trip mixed types, and
 * seeded randoms repeat. A weighted list favours heavier entries, and a stepped FloatRoll keeps
 * its step through bits, bytes, NBT and JSON. RegionPos maps blocks to 47-wide cells, and a small
 * Event subclass shows priority, order, filtering and release by key.
 */
package selnenor.vault.core;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.event.Event;
import selnenor.vault.core.net.ArrayBitBuffer;
import selnenor.vault.core.random.ChunkRandom;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.world.roll.FloatRoll;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraftforge.eventbus.api.EventPriority;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The framework under the mod's data: bit buffers, randoms, weighted picks, grid cells and events. */
class CoreFrameworkTest {

    @Test
    void bitBufferReadsBackWhatWasWritten() {
        // Mixed types go in one after another, so the reads below must use the same types in the
        // same order. A single mismatch would misread every later value.
        ArrayBitBuffer buffer = ArrayBitBuffer.empty();
        buffer.writeBoolean(true);
        buffer.writeInt(-5);
        buffer.writeLong(Long.MIN_VALUE + 7);
        buffer.writeFloat(1.5F);
        buffer.writeDouble(-2.25D);
        buffer.writeString("vault");
        buffer.writeUUID(new UUID(1L, -2L));
        buffer.writeEnum(Version.v1_42);

        // The extra ints, 0, 31, 62 and so on up to 3069, check values written well past the first
        // fields.
        for (int i = 0; i < 100; i++) {
            buffer.writeInt(i * 31);
        }

        // backing reads the longs from toLongArray starting at 0, which is where writing began.
        ArrayBitBuffer read = ArrayBitBuffer.backing(buffer.toLongArray(), 0);
        assertTrue(read.readBoolean());
        assertEquals(-5, read.readInt());
        assertEquals(Long.MIN_VALUE + 7, read.readLong());
        assertEquals(1.5F, read.readFloat());
        assertEquals(-2.25D, read.readDouble());
        assertEquals("vault", read.readString());
        assertEquals(new UUID(1L, -2L), read.readUUID());
        assertEquals(Version.v1_42, read.readEnum(Version.class));

        for (int i = 0; i < 100; i++) {
            assertEquals(i * 31, read.readInt());
        }
    }

    @Test
    void failingBufferStopsAtItsEnd() {
        // readInt on a one-long backing array given 60 must throw IllegalStateException rather
        // than return a value.
        assertThrows(IllegalStateException.class, () -> ArrayBitBuffer.backingFailingPastEnd(new long[1], 60).readInt());
    }

    @Test
    void seededRandomsRepeat() {
        // JavaRandom.ofInternal with seed 42 must give the same nextInt(100) as java.util.Random
        // with that seed.
        assertEquals(new Random(42L).nextInt(100), JavaRandom.ofInternal(42L).nextInt(100));

        ChunkRandom first = ChunkRandom.any();
        ChunkRandom second = ChunkRandom.any();
        // Two ChunkRandom instances given identical region seed arguments must return the same
        // next long.
        first.setRegionSeed(99L, 3, 4, 1234567890L);
        second.setRegionSeed(99L, 3, 4, 1234567890L);
        assertEquals(first.nextLong(), second.nextLong());
    }

    @Test
    void weightedListPicksByWeight() {
        // Weights 1 and 3 give b an expected share of 3 in 4. The entry with weight 0 is included
        // to check that it never counts.
        WeightedList<String> list = new WeightedList<String>().add("a", 1).add("b", 3).add("never", 0);
        RandomSource random = JavaRandom.ofInternal(1L);
        int picksOfB = 0;

        for (int i = 0; i < 10000; i++) {
            if (list.getRandom(random).orElseThrow().equals("b")) {
                picksOfB++;
            }
        }

        // Out of 10000 picks, b should land near 7500. The window of 7000 to 8000 allows for
        // spread with the fixed seed 1.
        assertTrue(picksOfB > 7000 && picksOfB < 8000, "b picked " + picksOfB + " times");
        // Asking for 5 from three entries returns 2, the number of entries with positive weight.
        assertEquals(2, list.getNRandom(5, random).size());
        // An empty list gives an empty Optional, not an exception.
        assertTrue(WeightedList.<String>empty().getRandom(random).isEmpty());
    }

    // A stepped roll read back from each of its forms still rolls on its steps; a plain roll before it reads as before.
    @Test
    void aSteppedRollKeepsItsStepThroughItsForms() {
        // Steps of 0.5 from 1.0 to 2.0 allow only 1.0, 1.5 and 2.0.
        FloatRoll stepped = FloatRoll.ofUniformedStep(1.0F, 2.0F, 0.5F);
        ArrayBitBuffer bits = ArrayBitBuffer.empty();
        // A plain uniform roll is written first into the same bit stream, so the stepped roll
        // after it must be read from the right place.
        Adapters.FLOAT_ROLL.writeBits(FloatRoll.ofUniform(3.0F, 4.0F), bits);
        Adapters.FLOAT_ROLL.writeBits(stepped, bits);
        ArrayBitBuffer readBits = ArrayBitBuffer.backing(bits.toLongArray(), 0);
        // The first roll read back must have max 4.0, the plain roll's upper bound.
        assertEquals(4.0F, Adapters.FLOAT_ROLL.readBits(readBits).orElseThrow().getMax());
        ByteBuf bytes = Unpooled.buffer();
        Adapters.FLOAT_ROLL.writeBytes(stepped, bytes);
        // The stepped roll is rebuilt four ways: as the second roll in the bit stream, from bytes,
        // from its NBT form and from its JSON form.
        List<FloatRoll> read = List.of(Adapters.FLOAT_ROLL.readBits(readBits).orElseThrow(), Adapters.FLOAT_ROLL.readBytes(bytes).orElseThrow(),
                Adapters.FLOAT_ROLL.readNbt(Adapters.FLOAT_ROLL.writeNbt(stepped).orElseThrow()).orElseThrow(),
                Adapters.FLOAT_ROLL.readJson(Adapters.FLOAT_ROLL.writeJson(stepped).orElseThrow()).orElseThrow());
        RandomSource random = JavaRandom.ofInternal(7L);

        for (FloatRoll roll : read) {
            for (int i = 0; i < 20; i++) {
                float value = roll.get(random);
                // Each of the four rolls is drawn 20 times from one shared seeded random, and each
                // draw must be 1.0, 1.5 or 2.0. A roll that lost its step could give values in
                // between.
                assertTrue(Set.of(1.0F, 1.5F, 2.0F).contains(value), roll + " rolled " + value);
            }
        }
    }

    @Test
    void regionsMapBlocksToCells() {
        RegionPos region = RegionPos.ofBlockPos(new BlockPos(-1, 64, 100), 47, 47);
        assertEquals(-1, region.m_123341_());
        assertEquals(2, region.m_123343_());
        // toBlockPos gives the cell's corner, -1 * 47 = -47 and 2 * 47 = 94 with y 0. So block x
        // -1 lies in cell -1, rounding down below zero, and z 100 in cell 2, since 94 ≤ 100 < 141.
        assertEquals(new BlockPos(-47, 0, 94), region.toBlockPos());
        // Moving SOUTH by 2 takes the cell's z from 2 to 4 and leaves x at -1.
        assertEquals(RegionPos.of(-1, 4, 47, 47), region.add(Direction.SOUTH, 2));
    }

    /**
     * A minimal Event with StringBuilder data. createChild links a new event to its parent, and
     * startingWith returns what filter gives for a check on the text's prefix.
     */
    static class TestEvent extends Event<TestEvent, StringBuilder> {
        TestEvent() {
        }

        TestEvent(TestEvent parent) {
            super(parent);
        }

        @Override
        public TestEvent createChild() {
            return new TestEvent(this);
        }

        TestEvent startingWith(String prefix) {
            return this.filter(data -> data.toString().startsWith(prefix));
        }
    }

    @Test
    void eventsRunByPriorityOrderAndFilter() {
        TestEvent event = new TestEvent();
        List<String> log = new ArrayList<>();
        // Every listener is registered under a key. a, b, d and e go on the root, and c goes on
        // the filtered child.
        event.register("a", data -> log.add("normal 1"));
        event.register("b", EventPriority.HIGHEST, data -> log.add("highest"));
        event.startingWith("x").register("c", data -> log.add("filtered"));
        // The trailing -200 is an order value, and the asserts below show it makes d run after
        // every other listener.
        event.register("d", data -> log.add("late"), -200);
        event.register("e", data -> log.add("normal 2"));

        event.invoke(new StringBuilder("xy"));
        // HIGHEST runs first and d runs last. a, c and e run in the order they were registered,
        // with the filtered c between a and e.
        assertEquals(List.of("highest", "normal 1", "filtered", "normal 2", "late"), log);

        log.clear();
        event.invoke(new StringBuilder("ab"));
        // The text ab fails the prefix x, so only c is skipped and the rest keep their order.
        assertEquals(List.of("highest", "normal 1", "normal 2", "late"), log);

        log.clear();
        event.release("a");
        event.release("c");
        event.invoke(new StringBuilder("xy"));
        // Releasing by key on the root removes a, and also c, which was registered through the
        // filtered child.
        assertEquals(List.of("highest", "normal 2", "late"), log);
    }
}

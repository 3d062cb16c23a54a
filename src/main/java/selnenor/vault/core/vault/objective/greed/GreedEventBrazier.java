/*
 * Tracks one brazier in a brazier event; inRoom creates one per room. The Void keys PLACED and LIT
 * act as flags whose presence means true. placeAt records a position and sets PLACED.
 * placeWithoutBlock sets PLACED and LIT with no position, so for such a brazier getPos stays empty
 * and isAt stays false. BrazierList counts and checks the lit braziers across the event.
 */
package selnenor.vault.core.vault.objective.greed;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataList;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;

import java.util.ArrayList;
import java.util.Optional;

import net.minecraft.core.BlockPos;

/**
 * The state of a single room's brazier in a brazier event: its room, its position once
 * {@link #isPlaced() placed}, and whether it has been lit.
 */
public class GreedEventBrazier extends DataObject<GreedEventBrazier> {
    public static final FieldRegistry FIELDS = new FieldRegistry();

    /**
     * Only the room index and the lit flag are flagged for CLIENT; position and placement are DISK
     * only.
     */
    public static final FieldKey<Integer> ROOM_INDEX = FieldKey.of("room_index", Integer.class)
            .with(Version.v1_83, Adapters.INT, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    public static final FieldKey<BlockPos> POS = FieldKey.of("pos", BlockPos.class)
            .with(Version.v1_83, Adapters.BLOCK_POS, DISK.all())
            .register(FIELDS);

    public static final FieldKey<Void> PLACED = FieldKey.of("placed", Void.class)
            .with(Version.v1_83, Adapters.ofVoid(), DISK.all())
            .register(FIELDS);

    public static final FieldKey<Void> LIT = FieldKey.of("lit", Void.class)
            .with(Version.v1_83, Adapters.ofVoid(), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    public static GreedEventBrazier inRoom(int roomIndex) {
        GreedEventBrazier brazier = new GreedEventBrazier();
        brazier.set(ROOM_INDEX, roomIndex);
        return brazier;
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    public int getRoomIndex() {
        // Reads the field without a has check, so it relies on the index that inRoom sets.
        return this.get(ROOM_INDEX);
    }

    public boolean isPlaced() {
        return this.has(PLACED);
    }

    public Optional<BlockPos> getPos() {
        return this.has(POS) ? Optional.of(this.get(POS)) : Optional.empty();
    }

    public boolean isAt(BlockPos pos) {
        // Must return false when no position is stored, as after placeWithoutBlock.
        return this.has(POS) && this.get(POS).equals(pos);
    }

    public void placeAt(BlockPos pos) {
        this.set(POS, pos.m_7949_());
        this.set(PLACED);
    }

    /**
     * Marks the brazier as placed and lit without a position.
     */
    public void placeWithoutBlock() {
        this.set(PLACED);
        this.markLit();
    }

    public boolean isLit() {
        return this.has(LIT);
    }

    public void markLit() {
        // Sets the flag only when it is absent, so an already-lit brazier is left untouched and
        // repeated calls change nothing.
        if (!this.isLit()) {
            this.set(LIT);
        }
    }

    public static class BrazierList extends DataList<BrazierList, GreedEventBrazier> {
        public BrazierList() {
            super(new ArrayList<>(), CompoundAdapter.of(GreedEventBrazier::new));
        }

        public int countLit() {
            return (int) this.stream().filter(GreedEventBrazier::isLit).count();
        }

        public boolean areAllLit() {
            // allMatch returns true on an empty list, so a list with no braziers counts as all
            // lit.
            return this.stream().allMatch(GreedEventBrazier::isLit);
        }
    }
}

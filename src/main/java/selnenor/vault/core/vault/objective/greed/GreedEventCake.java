/*
 * Tracks a cake event across rooms, using int bit masks indexed by room. inRooms sets the target
 * to the number of rooms and calls startInRooms, which builds the ROOMS_USED mask and clears
 * LEGACY_ROOM_INDEX and LEGACY_POS. Each placeAt or skipRoom sets that room's bit in PLACED_ROOMS,
 * and getRoomsWaitingForCake returns the rooms that are used but not yet placed. Eating a cake
 * removes its spot and raises EATEN. A skipped room raises EATEN directly, so the target can still
 * be met without a cake in that room.
 */
package selnenor.vault.core.vault.objective.greed;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * The state of a cake event: the rooms chosen at start ({@link #startInRooms}) as a bit mask, the rooms
 * that already got a cake, the placed cake spots, and how many cakes have been eaten out of the target.
 */
public class GreedEventCake extends DataObject<GreedEventCake> {
	public static final FieldRegistry FIELDS = new FieldRegistry();

	public static final FieldKey<Integer> EATEN = FieldKey.of( "eaten", Integer.class )
		.with( Version.v1_83, Adapters.INT, DISK.all().or( CLIENT.all() ) )
		.register( FIELDS );

	public static final FieldKey<Integer> TARGET = FieldKey.of( "target", Integer.class )
		.with( Version.v1_83, Adapters.INT, DISK.all().or( CLIENT.all() ) )
		.register( FIELDS );

	public static final FieldKey<Integer> LEGACY_ROOM_INDEX = FieldKey.of( "room_index", Integer.class )
		.with( Version.v1_83, Adapters.INT, DISK.all().or( CLIENT.all() ) )
		.register( FIELDS );

	public static final FieldKey<BlockPos> LEGACY_POS = FieldKey.of( "pos", BlockPos.class )
		.with( Version.v1_83, Adapters.BLOCK_POS, DISK.all().or( CLIENT.all() ) )
		.register( FIELDS );

	public static final FieldKey<Integer> ROOMS_USED = FieldKey.of( "rooms_used", Integer.class )
		.with( Version.v1_83, Adapters.INT, DISK.all() )
		.register( FIELDS );

	/**
	 * usesRoomSpots checks whether this field is present; startInRooms always sets it, to 0.
	 */
	public static final FieldKey<Integer> PLACED_ROOMS = FieldKey.of( "placed_rooms", Integer.class )
		.with( Version.v1_85, Adapters.INT, DISK.all() )
		.register( FIELDS );

	public static final FieldKey<BlockPos[]> SPOTS = FieldKey.of( "spots", BlockPos[].class )
		.with( Version.v1_85, Adapters.ofArray( BlockPos[]::new, Adapters.BLOCK_POS ), DISK.all().or( CLIENT.all() ) )
		.register( FIELDS );

	public static GreedEventCake inRooms( List<Integer> roomIndexes ) {
		GreedEventCake cake = new GreedEventCake();
		cake.set( EATEN, 0 );
		// The target equals the number of rooms given, duplicates included, even though a
		// duplicate sets the same mask bit.
		cake.set( TARGET, roomIndexes.size() );
		cake.startInRooms( roomIndexes );
		return cake;
	}

	@Override
	public FieldRegistry getFields() {
		return FIELDS;
	}

	public int getEaten() {
		return this.get( EATEN );
	}

	public int getTarget() {
		return this.get( TARGET );
	}

	public boolean isAllEaten() {
		// With an empty room list the target is 0, so the event counts as all eaten at once.
		return this.getEaten() >= this.getTarget();
	}

	public int countLeft() {
		// Clamped so that eating past the target never gives a negative count.
		return Math.max( 0, this.getTarget() - this.getEaten() );
	}

	public boolean usesRoomSpots() {
		return this.has( PLACED_ROOMS );
	}

	/**
	 * Room indexes must lie between 0 and 31, because Java takes the shift count modulo 32 and
	 * index 32 would set the same bit as index 0. Example: rooms [0, 2] give the mask 0b101 = 5.
	 */
	public void startInRooms( List<Integer> roomIndexes ) {
		int roomMask = 0;

		for ( int roomIndex : roomIndexes ) {
			roomMask |= 1 << roomIndex;
		}

		this.remove( LEGACY_ROOM_INDEX );
		this.remove( LEGACY_POS );
		this.set( ROOMS_USED, roomMask );
		this.set( PLACED_ROOMS, 0 );
		this.set( SPOTS, new BlockPos[0] );
	}

	public List<Integer> getRoomsWaitingForCake() {
		// Example: a used mask of 5 with room 2 placed (mask 4) leaves 5 & ~4 = 1, so only room 0
		// waits.
		int waitingMask = this.get( ROOMS_USED ) & ~this.getPlacedRoomMask();
		List<Integer> waiting = new ArrayList<>( Integer.bitCount( waitingMask ) );

		// The loop stops once no higher bits remain, so it runs only up to the highest waiting
		// room.
		for ( int roomIndex = 0; roomIndex < Integer.SIZE && waitingMask >>> roomIndex != 0; roomIndex++ ) {
			if ( (waitingMask & (1 << roomIndex)) != 0 ) {
				waiting.add( roomIndex );
			}
		}

		return waiting;
	}

	public List<BlockPos> getSpots() {
		return this.has( SPOTS ) ? Arrays.asList( this.get( SPOTS ) ) : List.of();
	}

	public boolean isAt( BlockPos pos ) {
		return this.getSpots().contains( pos );
	}

	public void placeAt( int roomIndex, BlockPos pos ) {
		// Copies into a new list because Arrays.asList has a fixed size; the stored array is then
		// replaced whole.
		List<BlockPos> spots = new ArrayList<>( this.getSpots() );
		spots.add( pos.m_7949_() );
		this.set( SPOTS, spots.toArray( BlockPos[]::new ) );
		this.markRoomPlaced( roomIndex );
	}

	public void markEaten( BlockPos pos ) {
		List<BlockPos> spots = new ArrayList<>( this.getSpots() );
		// Removes only the first equal spot, and EATEN rises by one either way.
		spots.remove( pos );
		this.set( SPOTS, spots.toArray( BlockPos[]::new ) );
		this.set( EATEN, this.getEaten() + 1 );
	}

	public void skipRoom( int roomIndex ) {
		this.markRoomPlaced( roomIndex );
		this.set( EATEN, this.getEaten() + 1 );
	}

	private void markRoomPlaced( int roomIndex ) {
		this.set( PLACED_ROOMS, this.getPlacedRoomMask() | (1 << roomIndex) );
	}

	private int getPlacedRoomMask() {
		return this.has( PLACED_ROOMS ) ? this.get( PLACED_ROOMS ) : 0;
	}
}

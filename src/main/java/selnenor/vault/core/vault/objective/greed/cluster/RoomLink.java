package selnenor.vault.core.vault.objective.greed.cluster;

// A tunnel between two neighbouring rooms of the room grid, running from first toward second.
public record RoomLink(RoomSpot first, RoomSpot second) {
}

package selnenor.vault.core;

import selnenor.vault.core.vault.objective.greed.GreedEventCake;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A cake event in room 31, the last room of the documented range, lists that room once as waiting. */
class GreedEventCakeRoomsTest {

    @Test
    void roomThirtyOneWaitsOnce() {
        GreedEventCake cake = GreedEventCake.inRooms(List.of(2, 31));
        assertEquals(List.of(2, 31), assertTimeoutPreemptively(Duration.ofSeconds(5), cake::getRoomsWaitingForCake));
    }
}

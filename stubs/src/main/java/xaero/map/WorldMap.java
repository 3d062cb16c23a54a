// Stand-in for Xaero's World Map: xaero.map.WorldMap (only what the mod uses).
package xaero.map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WorldMap {
    public static final Logger LOGGER = LogManager.getLogger("xaeroworldmap");
    public static Thread mapRunnerThread;

    /** Called once a map session has been cleaned up; this stand-in keeps no session state to release. */
    public static void onSessionFinalized() {
    }
}

package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.config.HauntedObjectiveConfig;
import selnenor.vault.core.data.sync.context.ClientSyncContext;
import selnenor.vault.core.net.ArrayBitBuffer;
import selnenor.vault.core.vault.objective.HauntedObjective;
import selnenor.vault.core.vault.objective.Objectives;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job "haunted objective": the client's HUD (render) draws the rage bar from RAGE / MAX_RAGE and picks its
 * line from HAUNTED, so the vault's objectives as sent to a client must carry them.
 */
class HauntedHudSyncTest {

    @Test
    void theRageMeterReachesTheClient() {
        TestHost.get();
        HauntedObjective.HauntedValuesMap values = new HauntedObjective.HauntedValuesMap();
        values.put(HauntedObjectiveConfig.Type.KILL, 0.5F);
        HauntedObjective haunted = HauntedObjective.create(values, 4.0F);
        haunted.set(HauntedObjective.RAGE, 3.0F);
        haunted.set(HauntedObjective.HAUNTED);
        Objectives objectives = new Objectives().add(haunted);

        ClientSyncContext client = new ClientSyncContext(Version.latest(), UUID.randomUUID());
        ArrayBitBuffer buffer = ArrayBitBuffer.empty();
        objectives.write(buffer, client);
        buffer.setPosition(0);
        HauntedObjective seen = new Objectives().read(buffer, client).getAll(HauntedObjective.class).get(0);

        assertEquals(3.0F, seen.get(HauntedObjective.RAGE));
        assertEquals(4.0F, seen.get(HauntedObjective.MAX_RAGE));
        assertTrue(seen.has(HauntedObjective.HAUNTED));
    }
}

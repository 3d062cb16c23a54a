/*
 * Checks that a discover-map pandora action keeps a null roomType, which the class comment calls
 * discover-all, in two cases. The first is a copy made inside a group action; the second is a
 * write to NBT and a read back through Adapters.PANDORA_ACTION. In the group case the action sits
 * beside a CHALLENGE-typed sibling, so the copy must keep each child's room type apart.
 */
package selnenor.vault.core;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.vault.RoomCache;
import selnenor.vault.core.vault.pandora.DiscoverMapPandoraAction;
import selnenor.vault.core.vault.pandora.GroupPandoraAction;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** A box's discover-all action keeps revealing everything through a copy (a pool draw, a placed box) and a save. */
class DiscoverMapCopyTest {

    @Test
    void aDiscoverAllActionStaysDiscoverAllWhenCopiedBesideAnother() {
        DiscoverMapPandoraAction.Config challenge = new DiscoverMapPandoraAction.Config();
        challenge.roomType = RoomCache.RoomType.CHALLENGE;
        GroupPandoraAction group = new GroupPandoraAction(new GroupPandoraAction.Config(List.of(
                new DiscoverMapPandoraAction(new DiscoverMapPandoraAction.Config()),
                new DiscoverMapPandoraAction(challenge))));

        // The group is copied and the children of the copy are read, in the order they were given
        // to the config.
        List<?> copied = ((GroupPandoraAction) group.copy()).getConfig().getChildren();

        assertNull(((DiscoverMapPandoraAction) copied.get(0)).getConfig().roomType);
        assertEquals(RoomCache.RoomType.CHALLENGE, ((DiscoverMapPandoraAction) copied.get(1)).getConfig().roomType);
    }

    @Test
    void aSavedDiscoverAllActionLoadsAsDiscoverAll() {
        DiscoverMapPandoraAction action = new DiscoverMapPandoraAction(new DiscoverMapPandoraAction.Config());

        // This is a write-then-read round trip; if either Optional comes back empty, orElseThrow
        // fails the test.
        DiscoverMapPandoraAction loaded = (DiscoverMapPandoraAction) Adapters.PANDORA_ACTION
                .readNbt(Adapters.PANDORA_ACTION.writeNbt(action).orElseThrow()).orElseThrow();

        assertNull(loaded.getConfig().roomType);
    }
}

/*
 * Places a rune pillar with the block test kit and locks a fight at it into a fresh
 * RuneBossFights. The fights' fury bits are written into a bit buffer and then read back into a
 * second RuneBossFights from the buffer's long array. Equal client sync states show that the round
 * trip carried the fight. The pillar must report BOSS_1 as its room style, and the kit is cleared
 * in finally.
 */
package selnenor.vault.core;

import selnenor.vault.VaultMod;
import selnenor.vault.block.BlockTestKit;
import selnenor.vault.block.entity.BossRunePillarTileEntity;
import selnenor.vault.core.data.sync.context.SyncContext;
import selnenor.vault.core.net.ArrayBitBuffer;
import selnenor.vault.core.vault.objective.rune.RuneBossFight;
import selnenor.vault.core.vault.objective.rune.RuneBossFights;
import selnenor.vault.init.ModBlocks;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A fight locked at a rune pillar without template data reaches the client (its room style is the default one). */
class RunePillarRoomStyleTest {

    @Test
    void aFightAtAPlainPillarSyncsToTheClient() {
        BlockTestKit kit = new BlockTestKit();
        try {
            BossRunePillarTileEntity pillar = (BossRunePillarTileEntity) kit.tile(kit.place(ModBlocks.RUNE_PILLAR));
            RuneBossFights fights = new RuneBossFights();
            fights.add(RuneBossFight.lock(pillar, 1, VaultMod.id("boss")));
            ArrayBitBuffer written = ArrayBitBuffer.empty();
            fights.writeFuryBits(written, new SyncContext(Version.latest()));

            RuneBossFights read = new RuneBossFights();
            // The reading buffer is backed by the written longs starting at offset 0, and it is
            // built to fail past their end, so reading beyond the written data shows up as an
            // error rather than as extra bits.
            read.readFuryBits(ArrayBitBuffer.backingFailingPastEnd(written.toLongArray(), 0), new SyncContext(Version.latest()));
            assertEquals(fights.getClientSyncState(), read.getClientSyncState());
            assertEquals(RuneBossFight.RoomStyle.BOSS_1, pillar.getRoomStyle());
        } finally {
            kit.clear();
        }
    }
}

/*
 * Tests the artifact projector. Artifacts are placed one at a time, a duplicate is refused, and
 * the set is marked complete. The owner's click then consumes it over ticks into the greed record.
 * A missing artifact's ghost is drawn with reduced alpha. The owner's completed-artifacts flag is
 * saved before each test and restored after, because the first test changes it.
 */
package selnenor.vault.block;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.entity.ArtifactProjectorTileEntity;
import selnenor.vault.block.render.ArtifactProjectorRenderer;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.world.data.PlayerGreedData;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 37: each artifact goes onto the projector once; with all of them placed, the owner's click consumes the set and
 * records it as completed; before that, a click only says how many are missing, and a missing artifact's ghost is
 * drawn faint.
 */
class ArtifactProjectorTest {

    private BlockTestKit kit;
    /**
     * The player's completed-artifacts flag as it stood before the test, written back in tearDown.
     */
    private boolean completedBefore;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
        completedBefore = greed().hasCompletedArtifacts();
    }

    @AfterEach
    void tearDown() {
        greed().setCompletedArtifacts(completedBefore);
        kit.clear();
    }

    private PlayerGreedData.GreedData greed() {
        return PlayerGreedData.get().get(kit.player().m_142081_());
    }

    @Test
    void fullSetIsConsumedIntoACompletedRecord() {
        // Starts from not completed, so the final assertion shows that the consume set the flag.
        greed().setCompletedArtifacts(false);
        BlockPos pos = kit.place(ModBlocks.ARTIFACT_PROJECTOR);
        ArtifactProjectorTileEntity projector = (ArtifactProjectorTileEntity) kit.tile(pos);

        kit.hold(VaultArtifactBlock.createArtifact(1));
        kit.use(pos);
        // With an empty hand the use only reports progress. One artifact placed and 24 reported
        // missing means a full set of 25.
        kit.hold(ItemStack.f_41583_);
        kit.use(pos);
        assertTrue(kit.output().contains("24 artifacts are still missing"), kit.output());

        kit.hold(VaultArtifactBlock.createArtifact(1));
        kit.use(pos);
        assertTrue(kit.output().contains("Artifact #1 is already in place"), kit.output());
        // The duplicate must stay in the hand, one item still held.
        assertEquals(1, kit.held().m_41613_());

        for (int order = 2; order <= VaultArtifactBlock.ARTIFACT_COUNT; order++) {
            kit.hold(VaultArtifactBlock.createArtifact(order));
            kit.use(pos);
            // Each accepted artifact must leave the hand empty. After the last one, the
            // projector's completed flag is expected to be set.
            assertTrue(kit.held().m_41619_());
        }
        assertTrue(projector.completed);

        // Once the set is complete, the owner's click starts consuming instead of reporting.
        kit.use(pos);
        assertTrue(projector.consuming);
        // The consume gets 100 ticks to finish. After it, no artifacts remain placed and the
        // owner's record shows the set completed.
        for (int t = 0; t < 100; t++) {
            kit.tick(pos);
        }
        assertFalse(projector.consuming);
        assertEquals(0, projector.getPlacedCount());
        assertTrue(greed().hasCompletedArtifacts());
    }

    // A missing artifact is drawn through the ghost buffers: the colour each vertex gets carries their alpha.
    @Test
    void aMissingArtifactsGhostIsDrawnFaint() {
        // A one-element array lets the anonymous buffer record the last alpha it received; -1
        // means no vertex colour was seen.
        int[] alpha = {-1};
        BufferBuilder drawn = new BufferBuilder(256) {
            @Override
            public VertexConsumer m_6122_(int red, int green, int blue, int a) {
                alpha[0] = a;
                return super.m_6122_(red, green, blue, a);
            }
        };
        // The ghost source wraps a plain source over the recording buffer with a factor of 0.25.
        // The full-alpha colour below is expected to arrive as 63, because 255 × 0.25 = 63.75, cut
        // down to 63.
        MultiBufferSource ghost = new ArtifactProjectorRenderer.TransparentRenderType(MultiBufferSource.m_109898_(drawn), 0.25F, null);
        ghost.m_6299_(RenderType.m_110457_()).m_85950_(1.0F, 1.0F, 1.0F, 1.0F);
        assertEquals(63, alpha[0]);
    }
}

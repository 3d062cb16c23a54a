/*
 * Gathers every block entity near the casting player whose block maps to a Target, turns each into
 * a HighlightPosition, and sends the whole list to that player alone in one
 * ClientboundHunterPositionsMessage, then starts the cooldown at once. targetOf decides the kind
 * of a block, getHighlightType applies it to a block entity, and selectPositions does the spatial
 * search with any selector function, so other code can reuse it with its own mapping. Only the
 * radius is stored, and it is serialized after the parent's fields in the bit, NBT and JSON forms.
 */
package selnenor.vault.skill.ability.effect.spi;

import com.google.gson.JsonObject;

import selnenor.vault.block.CoinPileBlock;
import selnenor.vault.block.DungeonDoorBlock;
import selnenor.vault.block.GodObeliskBlock;
import selnenor.vault.block.GreedChestBlock;
import selnenor.vault.block.ObeliskBlock;
import selnenor.vault.block.PylonBlock;
import selnenor.vault.block.ScavengerAltarBlock;
import selnenor.vault.block.TreasureDoorBlock;
import selnenor.vault.block.VaultChestBlock;
import selnenor.vault.block.VendorDoorBlock;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundHunterPositionsMessage;
import selnenor.vault.skill.ability.effect.spi.core.InstantManaAbility;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.util.calc.AreaOfEffectHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Shows the player the chests, coin piles, doors, altars and objectives around them: every block
 * of a hunted kind within the radius is highlighted on their screen for a moment.
 */
public class HunterAbility extends InstantManaAbility {

    /**
     * Base search radius; doAction scales it per caster and never writes it back.
     */
    private float radius;

    /**
     * The first five arguments go to InstantManaAbility; only the radius is kept here.
     */
    public HunterAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks, float manaCost, float radius) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost);
        this.radius = radius;
    }

    /**
     * Leaves the radius at 0 until a read method fills it.
     */
    public HunterAbility() {
    }

    public float getUnmodifiedRadius() {
        return this.radius;
    }

    /**
     * The kinds of things the hunter finds, each highlighted in its own colour. The order is the
     * wire format of the highlight messages.
     */
    public enum Target {
        WOODEN,
        GILDED,
        LIVING,
        ORNATE,
        COINS,
        HARDENED,
        ENIGMA,
        FLESH,
        OBJECTIVES,
        GOD_ALTARS,
        DUNGEONS,
        VENDOORS,
        TREASURE_DOORS,
        PYLONS,
        GREED_CHESTS;

        /** The target after this one, back to the first after the last. */
        public Target next() {
            Target[] targets = values();
            // There are 15 targets, so GREED_CHESTS at ordinal 14 gives (14 + 1) % 15 = 0, which
            // is WOODEN.
            return targets[(this.ordinal() + 1) % targets.length];
        }
    }

    /**
     * A highlighted block: its kind (none for a plain highlight) and a colour (0 for the kind's).
     */
    public record HighlightPosition(BlockPos blockPos, @Nullable Target target, int color) {
    }

    /**
     * The kind the block is hunted as, if any.
     */
    public static Optional<Target> targetOf(Block block) {
        // Chest types are matched one to one by name; a chest type outside these seven gets no
        // highlight.
        if (block instanceof VaultChestBlock chest) {
            return switch (chest.getType()) {
                case WOODEN -> Optional.of(Target.WOODEN);
                case GILDED -> Optional.of(Target.GILDED);
                case LIVING -> Optional.of(Target.LIVING);
                case ORNATE -> Optional.of(Target.ORNATE);
                case HARDENED -> Optional.of(Target.HARDENED);
                case ENIGMA -> Optional.of(Target.ENIGMA);
                case FLESH -> Optional.of(Target.FLESH);
                default -> Optional.empty();
            };
        }

        if (block instanceof CoinPileBlock) {
            return Optional.of(Target.COINS);
        }

        // Checked before the objectives case, so a block that is both a god obelisk and an obelisk
        // is counted as a god altar.
        if (block instanceof GodObeliskBlock) {
            return Optional.of(Target.GOD_ALTARS);
        }

        // Obelisks and scavenger altars share one kind and so one colour.
        if (block instanceof ObeliskBlock || block instanceof ScavengerAltarBlock) {
            return Optional.of(Target.OBJECTIVES);
        }

        if (block instanceof DungeonDoorBlock) {
            return Optional.of(Target.DUNGEONS);
        }

        if (block instanceof VendorDoorBlock) {
            return Optional.of(Target.VENDOORS);
        }

        if (block instanceof TreasureDoorBlock) {
            return Optional.of(Target.TREASURE_DOORS);
        }

        if (block instanceof PylonBlock) {
            return Optional.of(Target.PYLONS);
        }

        if (block instanceof GreedChestBlock) {
            return Optional.of(Target.GREED_CHESTS);
        }

        // Blocks of every other kind are not hunted.
        return Optional.empty();
    }

    public static Optional<Target> getHighlightType(BlockEntity tile) {
        // Classifies by the block of the block entity's state, so it agrees with targetOf for the
        // same block.
        return targetOf(tile.m_58900_().m_60734_());
    }

    /**
     * The highlights the selector makes of the block entities in loaded chunks within the radius
     * of the player.
     */
    public static List<HighlightPosition> selectPositions(Level world, ServerPlayer player, double radius,
                                                          Function<BlockEntity, Optional<HighlightPosition>> selector) {
        List<HighlightPosition> positions = new ArrayList<>();
        BlockPos center = player.m_142538_();
        // Distances are compared squared so no square root is needed per block entity.
        double radiusSq = radius * radius;
        // Math.floor matters for negative coordinates: with x at -5 and radius 10, (-15) / 16 is
        // -0.9375, floor gives chunk -1 while an int cast would give 0 and miss that chunk; with x
        // at 20 the range is chunks 0 to 1.
        int minChunkX = (int) Math.floor((center.m_123341_() - radius) / 16.0);
        int maxChunkX = (int) Math.floor((center.m_123341_() + radius) / 16.0);
        int minChunkZ = (int) Math.floor((center.m_123343_() - radius) / 16.0);
        int maxChunkZ = (int) Math.floor((center.m_123343_() + radius) / 16.0);

        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                // Chunks that fail this check are skipped rather than fetched.
                if (!world.m_7232_(chunkX, chunkZ)) {
                    continue;
                }

                LevelChunk chunk = world.m_6325_(chunkX, chunkZ);

                // Iterating a copy of the chunk's block entities keeps the loop unaffected if that
                // map changes while the selector runs.
                for (BlockEntity tile : new ArrayList<>(chunk.m_62954_().values())) {
                    // The chunk range is a square; this distance test trims it to the radius, and
                    // only then does the selector run.
                    if (tile.m_58899_().m_123331_(center) <= radiusSq) {
                        // The selector returning empty drops the block entity, so only hunted
                        // blocks reach the list.
                        selector.apply(tile).ifPresent(positions::add);
                    }
                }
            }
        }

        return positions;
    }

    @Override
    protected ActionResult doAction(SkillContext context) {
        return context.getSource().as(ServerPlayer.class).map(player -> {
            // Scaled per cast through AreaOfEffectHelper with this ability; the stored base stays
            // the same.
            float radius = AreaOfEffectHelper.adjustAreaOfEffect(player, this, this.radius);
            List<HighlightPosition> positions = selectPositions(player.f_19853_, player, radius,
                    tile -> getHighlightType(tile).map(target -> new HighlightPosition(tile.m_58899_(), target, 0)));
            // The list goes to the caster only, even when it is empty.
            ModNetwork.sendTo(new ClientboundHunterPositionsMessage(positions), player);
            // The cooldown starts at once, since the ability has nothing that lasts after the
            // message.
            return ActionResult.successCooldownImmediate();
        }).orElse(ActionResult.fail());
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // The radius follows the parent's bits; readBits must read in this same order.
        Adapters.FLOAT.writeBits(this.radius, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // An unreadable value becomes 0.
        this.radius = Adapters.FLOAT.readBits(buffer).orElse(0.0F);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            // Nothing is written when the parent yields no tag.
            Adapters.FLOAT.writeNbt(this.radius).ifPresent(tag -> nbt.m_128365_("radius", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // An absent key leaves the radius at 0.
        this.radius = Adapters.FLOAT.readNbt(nbt.m_128423_("radius")).orElse(0.0F);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            // Added only when the parent yields a JSON object and the adapter produces an element.
            Adapters.FLOAT.writeJson(this.radius).ifPresent(element -> json.add("radius", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // A missing key gives a radius of 0.
        this.radius = Adapters.FLOAT.readJson(json.get("radius")).orElse(0.0F);
    }
}

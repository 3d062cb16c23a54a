package selnenor.vault.block.entity;

import selnenor.vault.config.AlchemyTableConfig;
import selnenor.vault.container.AlchemyArchiveContainer;
import selnenor.vault.container.oversized.OverSizedInventory;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.bottle.PotionEffect;
import selnenor.vault.item.bottle.PotionRolls;
import selnenor.vault.world.data.DiscoveredAlchemyEffectsData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.NetworkHooks;

/**
 * The alchemy archive. Each player who opens it is offered a few draught effects with a rolled
 * strength: a first find rolls up to the configured maximum, a known effect steps up from the
 * player's best roll (sometimes by a special, larger step). Picking one records that roll as the
 * player's discovery. A player's offers stay the same until they pick one.
 */
public class AlchemyArchiveTileEntity extends BlockEntity {
    private static final int OFFER_COUNT = 3;
    private static final int MAX_ROLL = 100;

    private final Map<UUID, List<Offer>> offers = new HashMap<>();
    private final Random random = new Random();

    public AlchemyArchiveTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.ALCHEMY_ARCHIVE_TILE_ENTITY, pos, state);
    }

    public boolean stillValid(Player player) {
        return OverSizedInventory.stillValidTile().test(this, player);
    }

    /** Opens the archive's menu with the player's offers. */
    public void open(ServerPlayer player) {
        List<Offer> playerOffers = this.offers.computeIfAbsent(player.m_142081_(), id -> this.rollOffers(player));
        BlockPos pos = this.m_58899_();
        NetworkHooks.openGui(player,
                new SimpleMenuProvider((id, inventory, opener) -> new AlchemyArchiveContainer(id, opener.f_19853_, pos, opener, playerOffers),
                        new TranslatableComponent(this.m_58900_().m_60734_().m_7705_())),
                buffer -> {
                    buffer.m_130064_(pos);
                    buffer.m_178352_(playerOffers, (buf, offer) -> offer.write(buf));
                });
    }

    private List<Offer> rollOffers(ServerPlayer player) {
        AlchemyTableConfig config = ModConfigs.VAULT_ALCHEMY_TABLE;
        AlchemyTableConfig.ArchiveRolls rolls = config.getArchiveRolls();
        List<PotionEffect> candidates = new ArrayList<>();
        for (AlchemyTableConfig.EffectEntry entry : config.getEffects()) {
            PotionEffect effect = entry.getEffect();
            if (effect.isDraught() && config.isEnabled(effect) && PotionRolls.bestRollOf(player, effect) < MAX_ROLL) {
                candidates.add(effect);
            }
        }
        Collections.shuffle(candidates, this.random);
        List<Offer> rolled = new ArrayList<>();
        for (PotionEffect effect : candidates.subList(0, Math.min(OFFER_COUNT, candidates.size()))) {
            int previous = PotionRolls.bestRollOf(player, effect);
            if (previous <= 0) {
                rolled.add(new Offer(effect, 1 + this.random.nextInt(Math.max(1, rolls.getFirstFindRollMax())), 0, false));
                continue;
            }
            boolean special = this.random.nextFloat() < rolls.getSpecialChance();
            int min = special ? rolls.getSpecialStepMin() : rolls.getStepMin();
            int max = special ? rolls.getSpecialStepMax() : rolls.getStepMax();
            int step = min + this.random.nextInt(Math.max(1, max - min + 1));
            rolled.add(new Offer(effect, Math.min(MAX_ROLL, previous + step), previous, special));
        }
        return rolled;
    }

    /** Records the roll of the offered effect the player picked; their offers are then used up. */
    public void discover(ServerPlayer player, PotionEffect effect) {
        List<Offer> playerOffers = this.offers.get(player.m_142081_());
        if (playerOffers == null) {
            return;
        }
        Optional<Offer> picked = playerOffers.stream().filter(offer -> offer.effect() == effect).findFirst();
        if (picked.isEmpty()) {
            return;
        }
        this.offers.remove(player.m_142081_());
        DiscoveredAlchemyEffectsData data = DiscoveredAlchemyEffectsData.get(player.f_8924_);
        data.recordRoll(player.m_142081_(), effect, picked.get().roll());
        data.syncTo(player);
    }

    /** One offered effect: the rolled strength, the player's best roll before it and whether the step was special. */
    public record Offer(PotionEffect effect, int roll, int previous, boolean special) {
        public void write(FriendlyByteBuf buffer) {
            buffer.m_130070_(this.effect.getId());
            buffer.writeInt(this.roll);
            buffer.writeInt(this.previous);
            buffer.writeBoolean(this.special);
        }

        public static Offer read(FriendlyByteBuf buffer) {
            PotionEffect effect = PotionEffect.byId(buffer.m_130277_()).orElseThrow();
            return new Offer(effect, buffer.readInt(), buffer.readInt(), buffer.readBoolean());
        }
    }
}

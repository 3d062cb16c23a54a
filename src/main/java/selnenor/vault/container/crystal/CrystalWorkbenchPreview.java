package selnenor.vault.container.crystal;

import selnenor.vault.block.entity.CrystalWorkbenchWorkspace;
import selnenor.vault.core.vault.modifier.VaultModifierStack;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.InfusedCatalystItem;
import selnenor.vault.item.InscriptionItem;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.modifiers.CrystalModifiers;
import selnenor.vault.item.crystal.objective.ChaosCrystalObjective;
import selnenor.vault.item.crystal.properties.CapacityCrystalProperties;
import selnenor.vault.item.data.InscriptionData;
import selnenor.vault.recipe.anvil.AnvilExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Previews what the workbench's sockets and list rows would do to the crystal: which sockets hold
 * something that fits, what the result would be, and why something won't fit if it won't.
 *
 * <p>Each application is asked of {@link AnvilExecutor}. The capacity check is done here: an entry
 * applied while the crystal has less capacity left than the entry's size is counted as cursed.
 */
public final class CrystalWorkbenchPreview {
    /** The size an infused catalyst counts as when it has none of its own. */
    public static final int DEFAULT_LIST_ITEM_SIZE = 10;

    /** The sockets applied before the list rows, in application order. */
    private static final List<CrystalWorkbenchWorkspace.Socket> SOCKETS_BEFORE_LIST = List.of(
            CrystalWorkbenchWorkspace.Socket.SEAL,
            CrystalWorkbenchWorkspace.Socket.AUGMENT,
            CrystalWorkbenchWorkspace.Socket.SIGIL,
            CrystalWorkbenchWorkspace.Socket.OBJECTIVE_MODIFIER);

    /** What a socket's box is telling the player. {@code reason} is empty when it fits, or when it is empty. */
    public record SocketState(boolean filled, boolean applies, String reason) {
        /**
         * filled is false, so notApplied never counts an empty socket.
         */
        public static final SocketState EMPTY = new SocketState(false, false, "");

        void write(FriendlyByteBuf buf) {
            buf.writeBoolean(this.filled);
            buf.writeBoolean(this.applies);
            // write and read must keep the same field order; change both together.
            buf.m_130070_(this.reason);
        }

        static SocketState read(FriendlyByteBuf buf) {
            // Fields are read in exactly the order write put them.
            return new SocketState(buf.readBoolean(), buf.readBoolean(), buf.m_130277_());
        }
    }

    /**
     * What a list line's box is telling the player.
     *
     * @param applied entries from the head of the line that went onto the candidate, in order
     * @param cursed  of those, how many were applied with too little capacity left
     * @param sizeEach the size a single entry of this line adds
     */
    public record RowState(int applied, int cursed, int sizeEach, String reason) {
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(this.applied);
            buf.m_130130_(this.cursed);
            buf.m_130130_(this.sizeEach);
            buf.m_130070_(this.reason);
        }

        static RowState read(FriendlyByteBuf buf) {
            // Fields are read in exactly the order write put them.
            return new RowState(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130277_());
        }
    }

    /**
     * The whole preview, written to and read from the network.
     */
    public record Report(
            boolean hasCrystal,
            boolean changed,
            List<SocketState> sockets,
            List<RowState> rows,
            int cursesAdded
    ) {
        /**
         * Holds one EMPTY per socket, so socket() on NONE always gives EMPTY.
         */
        public static final Report NONE = new Report(false, false, emptySockets(), List.of(), 0);

        public SocketState socket(CrystalWorkbenchWorkspace.Socket socket) {
            // Sockets are indexed by Socket ordinal, so reordering the enum changes the layout
            // both sides rely on. Anything past the list's end reads as EMPTY.
            return socket.ordinal() < this.sockets.size() ? this.sockets.get(socket.ordinal()) : SocketState.EMPTY;
        }

        public RowState row(int index, int total, int sizeEach) {
            // A row that is missing reads as nothing applied, using the caller's sizeEach.
            return index < this.rows.size() ? this.rows.get(index) : new RowState(0, 0, sizeEach, "");
        }

        /** Entries in the list that would not be applied, plus filled sockets that don't apply. */
        public int notApplied(List<ItemStack> listItems) {
            int missing = 0;
            for (int i = 0; i < listItems.size(); i++) {
                int row = i < this.rows.size() ? this.rows.get(i).applied() : 0;
                // For example: a line of 5 with 3 applied adds 2, and lines past the end of rows
                // count in full.
                missing += Math.max(0, listItems.get(i).m_41613_() - row);
            }
            for (SocketState socket : this.sockets) {
                if (socket.filled() && !socket.applies()) {
                    missing++;
                }
            }
            return missing;
        }

        public void write(FriendlyByteBuf buf) {
            buf.writeBoolean(this.hasCrystal);
            buf.writeBoolean(this.changed);
            buf.m_130130_(this.sockets.size());
            this.sockets.forEach(socket -> socket.write(buf));
            buf.m_130130_(this.rows.size());
            this.rows.forEach(row -> row.write(buf));
            // Written last because read takes it last.
            buf.m_130130_(this.cursesAdded);
        }

        public static Report read(FriendlyByteBuf buf) {
            boolean hasCrystal = buf.readBoolean();
            boolean changed = buf.readBoolean();
            int socketCount = buf.m_130242_();
            List<SocketState> sockets = new ArrayList<>(socketCount);
            for (int i = 0; i < socketCount; i++) {
                sockets.add(SocketState.read(buf));
            }
            int rowCount = buf.m_130242_();
            List<RowState> rows = new ArrayList<>(rowCount);
            for (int i = 0; i < rowCount; i++) {
                rows.add(RowState.read(buf));
            }
            return new Report(hasCrystal, changed, sockets, rows, buf.m_130242_());
        }

        private static List<SocketState> emptySockets() {
            List<SocketState> result = new ArrayList<>();
            for (int i = 0; i < CrystalWorkbenchWorkspace.Socket.values().length; i++) {
                result.add(SocketState.EMPTY);
            }
            return result;
        }
    }

    /** The resulting crystal, the extra items produced, and the report describing them. */
    public record Outcome(ItemStack result, List<ItemStack> extras, Report report) {
        public static final Outcome NONE = new Outcome(ItemStack.f_41583_, List.of(), Report.NONE);
    }

    private CrystalWorkbenchPreview() {
    }

    /** How many capacity points one entry of a list line is worth. */
    public static int sizeOf(ItemStack listItem) {
        if (listItem.m_41720_() instanceof InfusedCatalystItem) {
            // A catalyst without a size counts as 10; items of any other kind count 0.
            return InfusedCatalystItem.getSize(listItem).orElse(DEFAULT_LIST_ITEM_SIZE);
        }
        if (listItem.m_41720_() instanceof InscriptionItem) {
            return InscriptionData.from(listItem).getSize();
        }
        return 0;
    }

    /**
     * Compute the whole preview: the seal, augment, sigil and objective modifier sockets first, then
     * the list rows entry by entry, then the capstone last.
     */
    public static Outcome compute(Player player, CrystalWorkbenchWorkspace workspace) {
        ItemStack crystal = workspace.crystal();
        if (crystal.m_41619_()) {
            return Outcome.NONE;
        }

        // All work happens on a copy, so the workspace crystal is never changed here.
        ItemStack current = crystal.m_41777_();
        List<ItemStack> extras = new ArrayList<>();
        // The four sockets before the list plus the capstone cover every Socket constant, as the
        // exhaustive switch in socketRefusalReason shows. Every slot gets written, which List.of
        // needs, since it rejects nulls.
        SocketState[] sockets = new SocketState[CrystalWorkbenchWorkspace.Socket.values().length];
        boolean changed = false;

        for (CrystalWorkbenchWorkspace.Socket socket : SOCKETS_BEFORE_LIST) {
            ItemStack after = applySocket(player, workspace, socket, current, sockets, extras);
            // applySocket hands back the very same stack when nothing applied, so reference
            // inequality means a change.
            changed |= after != current;
            current = after;
        }

        List<ItemStack> listItems = workspace.listRows();
        List<RowState> rows = new ArrayList<>(listItems.size());
        int cursesAdded = 0;
        for (ItemStack listItem : listItems) {
            int sizeEach = sizeOf(listItem);
            int applied = 0;
            int cursed = 0;
            String reason = "";
            // Entries go on one at a time until the first refusal; the rest of the line is then
            // left off.
            for (int i = 0; i < listItem.m_41613_(); i++) {
                // Capacity is read before applying; too little left for this entry counts as a curse.
                int capacityLeftBefore = capacityLeft(current);
                Optional<AnvilExecutor.Application> result = AnvilExecutor.applyOnce(player, current, listItem);
                if (result.isEmpty()) {
                    reason = listRefusalReason(current);
                    break;
                }
                // For example: 8 capacity left and a size of 10 still applies the entry, but
                // counts it as cursed and puts a curse on the crystal.
                current = result.get().output();
                if (capacityLeftBefore < sizeEach) {
                    cursed++;
                    current = withCurse(current);
                }
                extras.addAll(result.get().extras());
                applied++;
            }
            changed |= applied > 0;
            cursesAdded += cursed;
            // A reason is kept only when the line stopped short.
            rows.add(new RowState(applied, cursed, sizeEach, applied < listItem.m_41613_() ? reason : ""));
        }

        // The capstone always goes on last, after every list row.
        ItemStack afterCapstone = applySocket(player, workspace, CrystalWorkbenchWorkspace.Socket.CAPSTONE,
                current, sockets, extras);
        changed |= afterCapstone != current;
        current = afterCapstone;

        Report report = new Report(true, changed, List.of(sockets), rows, cursesAdded);
        // An unchanged crystal gives an empty result and no extras, though the report still says a
        // crystal is present.
        return new Outcome(changed ? current : ItemStack.f_41583_, changed ? extras : List.of(), report);
    }

    private static ItemStack applySocket(Player player, CrystalWorkbenchWorkspace workspace,
                                         CrystalWorkbenchWorkspace.Socket socket, ItemStack current,
                                         SocketState[] out, List<ItemStack> extras) {
        ItemStack item = workspace.socket(socket);
        if (item.m_41619_()) {
            out[socket.ordinal()] = SocketState.EMPTY;
            return current;
        }
        Optional<AnvilExecutor.Application> result = AnvilExecutor.applyOnce(player, current, item);
        if (result.isEmpty()) {
            out[socket.ordinal()] = new SocketState(true, false, socketRefusalReason(socket, item, current));
            return current;
        }
        out[socket.ordinal()] = new SocketState(true, true, "");
        extras.addAll(result.get().extras());
        return result.get().output();
    }

    private static ItemStack withCurse(ItemStack crystal) {
        CrystalData data = CrystalData.read(crystal);
        VaultModifierRegistry.getOpt(CrystalModifiers.CURSE).ifPresent(curse -> data.getModifiers().add(VaultModifierStack.of(curse)));
        data.write(crystal);
        return crystal;
    }

    /** A crystal whose properties carry no capacity counts as having none left. */
    private static int capacityLeft(ItemStack crystal) {
        CrystalData data = CrystalData.read(crystal);
        // A capacity that is absent counts as 0.
        return data.getProperties() instanceof CapacityCrystalProperties capacity
                ? capacity.getCapacity().orElse(0)
                : 0;
    }

    /**
     * Why a socket's item won't fit this crystal. An unmodifiable crystal is named first, then the
     * socket-specific reason.
     */
    private static String socketRefusalReason(CrystalWorkbenchWorkspace.Socket socket, ItemStack item,
                                              ItemStack crystal) {
        CrystalData data = CrystalData.read(crystal);
        // Being unmodifiable refuses every socket, so it is named before any socket-specific
        // reason.
        if (data.getProperties().isUnmodifiable()) {
            return "This crystal can't be changed any more";
        }

        boolean hasLevel = data.getProperties().getLevel().isPresent();
        // There is no default case, so a new Socket constant needs its own case here.
        return switch (socket) {
            case SEAL -> hasLevel
                    ? "This seal doesn't fit this crystal"
                    : "The crystal needs a level first";
            case AUGMENT -> data.getObjective() instanceof ChaosCrystalObjective
                    ? "Chaos picks its own theme"
                    : "This augment's theme doesn't exist any more";
            case OBJECTIVE_MODIFIER -> {
                if (!hasLevel) {
                    yield "The crystal needs a level first";
                }
                if (data.getProperties().hasObjectiveModifier()) {
                    yield "Only one objective modifier per crystal";
                }
                yield item.m_150930_(ModItems.VESSEL_EFFIGY)
                        ? "Needs a Vessel objective (add a Seal of the Vessel)"
                        : "Needs a Bingo or Collector objective (add a seal)";
            }
            case SIGIL -> data.hasSigil()
                    ? "This crystal already has a sigil"
                    : "This sigil doesn't fit this crystal";
            case CAPSTONE -> "This capstone doesn't fit this crystal";
        };
    }

    /**
     * Why the next entry of a list line won't go on.
     */
    private static String listRefusalReason(ItemStack crystal) {
        // This reads the crystal as it stands after the earlier entries, not the original.
        CrystalData data = CrystalData.read(crystal);
        if (data.getProperties().isUnmodifiable()) {
            return "The crystal can't be changed any more";
        }
        if (data.getProperties().getLevel().isEmpty()) {
            return "The crystal needs a level first";
        }
        return "Won't go on this crystal";
    }
}

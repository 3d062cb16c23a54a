/*
 * Exposes a card deck stored on an item stack as a 57-slot container: slots 0 to 55 form the card
 * grid and slot 56 holds the deck core. The constructor copies the deck's cards and core into the
 * slots while loading is set. After that, every change notification rebuilds the deck from the
 * slots, writes it back onto the delegate stack and bumps version. The menu asks positionOf,
 * takesCard, allowsSwap and takesCore whether an item may go into a slot.
 */
package selnenor.vault.container.inventory;

import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.CardDeck;
import selnenor.vault.core.card.CardNeighborType;
import selnenor.vault.core.card.CardPos;
import selnenor.vault.core.card.deck.DeckCore;
import selnenor.vault.core.card.deck.DeckRows;
import selnenor.vault.core.card.deck.DeckShape;
import selnenor.vault.item.CardDeckItem;
import selnenor.vault.item.CardItem;
import selnenor.vault.item.DeckSocketItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class CardDeckContainer extends SimpleContainer {

    /**
     * The grid uses indexes 0 to 55, so the core slot is the last one and SIZE is one more than
     * CORE_SLOT.
     */
    public static final int CORE_SLOT = 56;
    public static final int SIZE = 57;

    private final ItemStack delegate;
    private final CardDeck deck;
    private final DeckShape shape;

    /** While the slots are first filled, {@link #m_6596_} runs per slot and must not write back. */
    private boolean loading = true;

    /**
     * Increases by one on every write-back, so a caller can compare two readings to tell whether
     * the deck changed.
     */
    private int version;

    public CardDeckContainer(ItemStack delegate) {
        super( SIZE );

        this.delegate = delegate;
        // A missing or unshaped deck is replaced with an empty default-shaped deck. The delegate
        // stack keeps its old data until the first change is written back.
        this.deck = CardDeckItem.getCardDeck( delegate )
            .filter( CardDeck::isShaped )
            .orElseGet( () -> CardDeck.empty( DeckShape.defaultShape() ) );

        // A deck whose shape is unknown is shown in the default shape.
        this.shape = DeckShape.of( this.deck.getShape() ).orElseGet( DeckShape::defaultShape );

        // Only cards that have entries are put into the slots.
        for( CardPos pos : this.shape.slots() ) {
            this.deck.getCard( pos )
                .filter( card -> !card.getEntries().isEmpty() )
                .ifPresent( card -> this.m_6836_( DeckShape.gridIndex( pos ), CardItem.create( card ) ) );
        }

        if( this.deck.getCore() != null ) {
            this.m_6836_( CORE_SLOT, DeckSocketItem.create( this.deck.getCore() ) );
        }

        // From here on, each change is written back to the delegate stack.
        this.loading = false;
    }

    public CardDeck getDeck() {
        return this.deck;
    }

    /** The deck's shape - the menu draws its grid from this. */
    public DeckShape getShape() {
        return this.shape;
    }

    /**
     * The place on the card grid behind a slot index, if that place is part of the
     * shape. Slots on holes hold nothing and the menu hides them.
     */
    public Optional<CardPos> positionOf( int containerSlot ) {
        // Negative indexes and the core slot are not grid places, so both give no position.
        if( containerSlot < 0 || containerSlot >= CORE_SLOT ) {
            return Optional.empty();
        }
        CardPos pos = DeckShape.gridPos( containerSlot );
        return this.shape.contains( pos ) ? Optional.of( pos ) : Optional.empty();
    }

    public boolean takesCard(int containerSlot, ItemStack stack) {
        if( !(stack.m_41720_() instanceof CardItem) ) {
            return false;
        }

        Optional<CardPos> pos = this.positionOf( containerSlot );
        // Non-card items are rejected before any rule check. The placement rules themselves are
        // decided by DeckRows.takes against the current deck.
        return pos.isPresent() && DeckRows.takes( this.deck, pos.get(), CardItem.getCard( stack ) );
    }

    /**
     * Whether the cards at two slots may change places: the moving card must fit its new
     * place, and the card it displaces, if any, must fit the place the other one left.
     */
    public boolean allowsSwap(int fromContainerSlot, int toContainerSlot) {
        Optional<CardPos> from = this.positionOf( fromContainerSlot );
        Optional<CardPos> to = this.positionOf( toContainerSlot );
        if( from.isEmpty() || to.isEmpty() ) {
            return false;
        }

        Card fromCard = this.deck.getCard( from.get() ).orElse( null );
        Card toCard = this.deck.getCard( to.get() ).orElse( null );
        // An empty source slot has nothing to move, so no swap is allowed.
        if( fromCard == null ) {
            return false;
        }

        // Judge each card as though the other were already gone and it has arrived.
        Map<CardPos, Card> after = new HashMap<>();
        after.put( from.get(), toCard );
        // The target is cleared so the arriving card is not judged against the card it is
        // replacing.
        after.put( to.get(), null );
        if( !DeckRows.takes( this.deck.withCards( after ), to.get(), fromCard ) ) {
            return false;
        }
        // Moving onto an empty place needs only the first check.
        if( toCard == null ) {
            return true;
        }

        Map<CardPos, Card> then = new HashMap<>();
        then.put( to.get(), fromCard );
        then.put( from.get(), null );
        // This is the mirror check: the displaced card is tested at the vacated place, with the
        // arriving card already in the target.
        return DeckRows.takes( this.deck.withCards( then ), from.get(), toCard );
    }

    public static boolean takesCore(ItemStack stack) {
        // Any stack that decodes to a deck core is accepted; the slot it goes to is not
        // considered.
        return DeckSocketItem.getCore( stack ).isPresent();
    }

    @Override
    public void m_6596_() {
        super.m_6596_();

        if( this.loading ) {
            return;
        }

        // Every shape place is rewritten, so a slot that was emptied clears its card. Entry-less
        // cards, which are never put into slots, are kept. Holes are never touched.
        for( CardPos pos : this.shape.slots() ) {
            ItemStack stack = this.m_8020_( DeckShape.gridIndex( pos ) );
            if( stack.m_41619_() && this.deck.getCard( pos ).filter( c -> c.getEntries().isEmpty() ).isPresent() ) {
                continue;
            }
            Card card = stack.m_41619_() ? null : CardItem.getCard( stack );
            this.deck.setCard( pos, card );
        }
        DeckCore core = DeckSocketItem.getCore( this.m_8020_( CORE_SLOT ) ).orElse( null );
        // An empty core slot, or an item that does not decode to a core, clears the deck's core.
        this.deck.setCore( core );

        // The deck is saved onto the stack it was read from, so the item itself carries the edit.
        CardDeckItem.setCardDeck( this.delegate, this.deck );
        this.version++;
    }

    public int getVersion() {
        return this.version;
    }

    /**
     * Whether the card at the slot works in this deck: there is a card, and every condition of its
     * entries holds where it sits. Empty slots and holes are not active.
     */
    public boolean isCardActive(int containerSlot) {
        Optional<CardPos> pos = this.positionOf( containerSlot );
        Card card = pos.flatMap( this.deck::getCard ).orElse( null );
        if( card == null ) {
            return false;
        }
        return card.getEntries().stream()
            .allMatch( entry -> entry.getCondition() == null || entry.getCondition().test( card.getTier(), pos.get(), this.deck ) );
    }

    /**
     * The cards beside the one at the slot (its four sides) that share a colour with it, each
     * with the slot index and the shared colour.
     */
    public List<SlotColor> getMatchingNeighbors(int containerSlot) {
        Optional<CardPos> pos = this.positionOf( containerSlot );
        Card card = pos.flatMap( this.deck::getCard ).orElse( null );
        if( card == null ) {
            return List.of();
        }

        List<SlotColor> matching = new ArrayList<>();
        for( CardPos other : CardNeighborType.ADJACENT.get( pos.get(), this.deck ) ) {
            this.deck.getCard( other ).flatMap( neighbor -> neighbor.getColors().stream()
                    .filter( card.getColors()::contains )
                    .sorted()
                    .findFirst() )
                .ifPresent( color -> matching.add( new SlotColor( DeckShape.gridIndex( other ), color.getRgb() ) ) );
        }
        return matching;
    }

    /** A slot of the card grid and the colour (RGB) it is marked with. */
    public record SlotColor(int slotIndex, int color) {
    }
}

/*
 * Builds the Greedy house's built-in text as two new mutable maps on each call. defaultWords()
 * maps a key to one line of interface text, and defaultVoice() maps a key to a list of spoken
 * alternatives. Both maps are LinkedHashMaps, so iteration follows the order of the put calls.
 * Nothing here substitutes fills or reads emphasis marks; callers do that. Many keys pair across
 * the two maps by a shared stem, such as bribe with hover_bribe and expectCard with askCard.
 */
package selnenor.vault.config.greed;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The default text of the Greedy house: the wording of his offers, his refusals and his voice lines.
 *
 * <p>Deal wording uses {@code {placeholder}} fills, and {@code **term**} marks emphasis.
 */
public final class GreedHouseWords {
    /**
     * The class only holds static factories, so it cannot be instantiated from outside.
     */
    private GreedHouseWords() {
    }

    /**
     * Each deal's keys follow one stem. The title key (squeeze) has blurbSqueeze, squeezeDetail
     * and whySqueeze, and the same holds for each of the thirteen deal titles below. The plain
     * spark breaks the pattern: it uses plainSparkBlurb, whyPlainSpark and the sparkDetail pair.
     */
    public static Map<String, String> defaultWords() {
        Map<String, String> words = new LinkedHashMap<>();
        // the buttons
        words.put("plainSpark", "Just a plain **spark**");
        words.put("plainSparkBlurb", "Cheap and honest, but a fail drops a level");

        // the rethink shelf
        words.put("rethinkTitle", "I could always offer **other things**...");
        words.put("rethinkBlurb", "...for a bit of coin");
        words.put("rethinkArmed", "Click again and he rethinks");
        words.put("neverMind", "Never mind");
        words.put("confirm", "Confirm");
        words.put("confirmDone", "Done");
        words.put("sparkButton", "Spark");
        // {tier} takes a greed tier number, e.g. "The Drip opens at greed tier 2".
        words.put("dripLocked", "The Drip opens at greed tier {tier}");

        // the drip
        words.put("hisWord", "My **Word** on your next drip");
        words.put("double", "**Double** up, or double down?");
        words.put("luckyThree", "A **Lucky Three** for fresh gear?");

        // the trades
        words.put("bribe", "I could **bribe** the blacksmiths");
        words.put("legendaryWard", "I'll keep the smiths off your **Legendaries**");
        words.put("greaterWard", "Hands off your **Greater** affixes");
        words.put("clean", "That seal? I can make it **vanish**");
        words.put("restore", "Bricked it at the altar? I know a **guy**");

        // the cards and catalysts
        words.put("push", "That card could roll **better**");
        words.put("squeeze", "I could **squeeze** a catalyst");
        words.put("makeSuper", "Make it **Super**? Maybe.");

        // the etchings
        words.put("reroll", "**Reroll** that etching?");
        words.put("polish", "**Polish** an etching perhaps hmm?");

        // offer blurbs
        words.put("blurbHisWord", "Guaranteed to +1, no luck needed");
        words.put("blurbDouble", "A success is +2, but a failure... is the opposite");
        words.put("blurbLuckyThree", "Straight to +3, no luck needed");
        words.put("blurbBribe", "and give you a better chance at a clean seal");
        words.put("blurbLegendaryWard", "Your next seal won't touch them");
        words.put("blurbGreaterWard", "Your next seal won't touch them");
        words.put("blurbClean", "The seal comes off, the slot stays empty");
        words.put("blurbRestore", "He makes it workable again, no questions asked");
        words.put("blurbPush", "A new roll for it, never a worse one");
        words.put("blurbSqueeze", "A chance at a smaller catalyst, down to size 1");
        words.put("blurbMakeSuper", "A coin flip at Super");
        words.put("blurbReroll", "A new roll inside its tier, it could drop");
        words.put("blurbPolish", "A new roll inside its tier, never a worse one");

        // detail lines
        words.put("hisWordDetail", "+{next}, guaranteed");
        // Three fills: {odds} for the chance, then the level reached on a win ({up}) and on a fail
        // ({down}).
        words.put("doubleDetail", "{odds}% to +{up}, a fail drops it to +{down}");
        words.put("luckyThreeDetail", "+{next}, guaranteed");
        words.put("bribeDetail", "Next seal: {odds}% clean new affix");
        words.put("legendaryWardDetail", "Next seal skips Legendary affixes");
        words.put("greaterWardDetail", "Next seal skips Greater affixes");
        words.put("cleanDetail", "The seal comes off");
        words.put("restoreDetail", "Workable again");
        words.put("pushDetail", "{growth}% now, rolls up to {top}%");
        // {floor} and {top} bound the possible new size. Following whySqueeze, a size 4 catalyst
        // with floor 1 would read "size 1-3".
        words.put("squeezeDetail", "{chance}% to shrink it to size {floor}-{top}");
        words.put("makeSuperDetail", "{chance}% chance, else nothing");
        words.put("rerollDetail", "A new roll, it could drop");
        words.put("polishDetail", "Same roll or better");
        // Two forms of the spark line: sparkDetailFall adds the level a fail drops to through
        // {down}, and sparkDetail has no fail clause.
        words.put("sparkDetail", "{odds}% to +{next}");
        words.put("sparkDetailFall", "{odds}% to +{next}, a fail drops it to +{down}");

        // the Why tooltips
        words.put("whyHisWord", "A sure +1 on any gear, no roll. One flat price, so it shines on your best gear.");
        words.put("whyDouble", "One spark at the plain odds on any gear: a win is +2, a fail is -2. A flat price, a lottery ticket.");
        words.put("whyLuckyThree", "Gear that has never been sparked goes straight to +{levels}. A flat price, a little over three plain sparks.");
        // {step}, {base} and {cap} each sit before a % sign, so they take whole percentages. For
        // example, a step of 0.20 and a cap of 0.90 would show as 20 and 90.
        words.put("whyBribe", "Rides on the item into the Artisan's Seal tab: +{step}% on the clean new affix for its next seal (normally {base}%). Bribe again and it stacks, up to {cap}%.");
        words.put("whyLegendaryWard", "The next seal can't replace a Legendary affix. Once per piece, until it is sealed.");
        words.put("whyGreaterWard", "The next seal can't replace a Greater affix. Once per piece, until it is sealed.");
        words.put("whyClean", "The seal comes off. If it replaced an affix, that spot becomes an empty affix slot (no new roll), ready for a Faceted Focus. If it was the bonus added row, that row goes away.");
        words.put("whyRestore", "A failed imbuement bricks gear. This makes it modifiable again; the downgraded affix stays as it is.");
        words.put("whyPush", "The greed growth rolls again between what it has and the {top}% top. Never worse.");
        words.put("whySqueeze", "Size eats crystal capacity, so a smaller catalyst fits more on a crystal. A {chance}% chance it shrinks to a size between {floor} and one under its size. A fail keeps it as it was. Keep going and any catalyst gets to size {floor}.");
        words.put("whyMakeSuper", "A {chance}% chance it turns Super (personal vaults). One catalyst or inscription at a time. A fail keeps it as it was.");
        // Here {growth} is followed by "x", so it takes a plain multiplier such as 1.35, not a
        // percentage. whyPolish uses the same fill.
        words.put("whyReroll", "A new roll inside the etching's own tier range, it can go down. Found etchings only. Each reroll of the same etching costs {growth}x more.");
        words.put("whyPolish", "Same roll or better, never worse, and expensive on purpose. Found etchings only. Each reroll of the same etching costs {growth}x more.");
        // This line has four fills: a coin price, the odds at +0, a per-level factor after "x",
        // and a floor percentage.
        words.put("whyPlainSpark", "Always here. {price} coins a spark at today's odds ({odds}% at +0, x{perLevel} per level, {floor}% floor). A fail drops one level. Shift-click sparks ten in a row.");
        words.put("whyRethink", "Three new deals. The price climbs every time. It resets when you beat your greed tier, or when you take Greedy's Reset at a Greed Rush wager pillar.");

        // placement hints, naming the item each deal takes
        words.put("expectGear", "Any vault gear item");
        words.put("expectFreshGear", "Vault gear that was never sparked");
        words.put("expectUnsealed", "Unsealed vault gear");
        words.put("expectSealed", "Sealed vault gear");
        words.put("expectBricked", "Bricked vault gear");
        words.put("expectCard", "A Greedy Card");
        words.put("expectCatalyst", "A catalyst");
        words.put("expectSuperable", "A catalyst or an inscription");
        words.put("expectEtching", "A found etching");

        // item refusals
        words.put("notFresh", "Fresh gear only. That one has been sparked.");
        words.put("cantSpark", "Nej, that one can't take a spark");
        words.put("alreadyWarded", "Already warded, greedy guts.");
        words.put("needGear", "Show me some gear, then we talk.");
        words.put("needSealed", "Nothing sealed on that one.");
        words.put("oldSeal", "That seal is older than my deals. Can't touch it.");
        words.put("needBricked", "That one's not bricked.");
        words.put("alreadySealed", "Sealed already. Clean it first.");
        words.put("bricked", "Bricked. Get it restored first.");
        words.put("noLegendary", "No Legendaries on it to guard.");
        words.put("noGreater", "No Greater affixes on it to guard.");
        words.put("bribeCapped", "The smiths are bribed enough on that one.");

        // cards and catalysts
        words.put("needCard", "Show me a Greedy Card, then we talk.");
        words.put("maxGrowth", "That card is already perfect.");
        words.put("needCatalyst", "Bring me a catalyst for that one.");
        words.put("tooSmall", "As small as it gets, friend.");
        words.put("needSuperable", "Catalysts or inscriptions, my friend.");
        words.put("alreadySuper", "Already Super, greedy guts.");

        // etchings
        words.put("needEtching", "Show me an etching you found.");
        words.put("boughtEtching", "Bought at the table? Nej, I only touch found ones.");

        // a finished deal
        words.put("dealDone", "Done. Pleasure doing business.");

        // the intro
        words.put("introHello", "Hallo...");
        words.put("introAsk", "How greedy would you like to be...");
        words.put("introName", "**{player}**?");
        words.put("introContinue", "Click to continue");
        return words;
    }

    /**
     * Every value is a non-empty List.of list. Such lists hold no nulls and throw
     * UnsupportedOperationException on add or remove. The map itself is a mutable LinkedHashMap,
     * though, so a whole list can still be replaced. Some keys, such as cleaned or locked, have
     * only one line.
     */
    public static Map<String, List<String>> defaultVoice() {
        Map<String, List<String>> voice = new LinkedHashMap<>();
        // Greeting keys: greet, plus variants for a rich player, a broke player and a player back
        // after a loss.
        voice.put("greet", List.of("Hallo! You have coins?!", "Right now I can offer...", "Psst... special deals, just for you."));
        voice.put("greetRich", List.of("Ooh, heavy pockets today...", "I can hear your coins from here."));
        voice.put("greetBroke", List.of("No coins? Then why are you here?", "Come back when you jingle."));
        voice.put("greetAfterLoss", List.of("Back for more? I like you.", "The sparks were mean to you, ja?"));

        // Hover keys are "hover_" plus a key from defaultWords(). The exception is hover_rethink,
        // whose word keys start with rethinkTitle and rethinkBlurb.
        voice.put("hover_hisWord", List.of("My word is gold. Literally.", "A Greedy always keeps his word."));
        voice.put("hover_double", List.of("Feeling lucky, are we?", "Double or nothing. Mostly nothing."));
        voice.put("hover_luckyThree", List.of("Fresh gear? Lucky you.", "Three steps, zero luck."));
        voice.put("hover_bribe", List.of("The smiths owe me favours.", "A coin here, a wink there..."));
        voice.put("hover_legendaryWard", List.of("Keep your shiny ones safe.", "Nobody touches the gold. Nobody."));
        voice.put("hover_greaterWard", List.of("Greaters are precious, no?", "Wrapped in my best cloth."));
        voice.put("hover_clean", List.of("Regrets? I fix regrets.", "Seal gone, nobody saw a thing."));
        voice.put("hover_restore", List.of("Broken things are my business.", "Bad day at the altar? I know a guy."));
        voice.put("hover_push", List.of("That card could do better.", "A little push never hurt. Much."));
        voice.put("hover_squeeze", List.of("Smaller is better, trust me.", "Squeeze, squeeze..."));
        voice.put("hover_makeSuper", List.of("Super, or nothing!", "A tiny chance at greatness."));
        voice.put("hover_reroll", List.of("Roll the bones!", "Could go up. Could go down. Fun!"));
        voice.put("hover_polish", List.of("Shiny, never worse. Pricey though.", "Only up. Like my prices."));
        voice.put("hover_plainSpark", List.of("The cheap stuff. Fine.", "Boring, but honest. Mostly."));
        voice.put("hover_rethink", List.of("Not good enough for you?", "I always have more. For coin."));

        // Spoken asks for an item, matching the expect placement hints one for one.
        voice.put("askGear", List.of("Fine, put the gear in here.", "Show me the goods."));
        voice.put("askFreshGear", List.of("Something fresh. Never sparked.", "Fresh gear only, friend."));
        voice.put("askUnsealed", List.of("Which piece goes to the blacksmiths?", "Hand it over, I'll talk to the smiths."));
        voice.put("askSealed", List.of("Show me the sealed piece then.", "Which seal is the regret?"));
        voice.put("askBricked", List.of("Let me see the poor thing.", "Bring me the broken one."));
        voice.put("askCard", List.of("Fine, place a Greedy Card in here.", "Which card is being lazy?"));
        voice.put("askCatalyst", List.of("Fine, put a catalyst in here.", "One catalyst. Just one."));
        voice.put("askSuperable", List.of("Catalysts or inscriptions, in here.", "Show me something to make Super."));
        voice.put("askEtching", List.of("Fine, place an etching in here.", "Which etching? A found one."));

        // Reactions when an item is placed: high or low for gear, plus general gear, etching and
        // fallback lines.
        voice.put("placedHigh", List.of("Ooh... careful now, that one's precious.", "Now THAT is drip."));
        voice.put("placedLow", List.of("Fresh meat. I mean, gear.", "No drip at all? Sad."));
        voice.put("placedGear", List.of("Ooh, let me see...", "Nice piece. Nice."));
        voice.put("placedEtching", List.of("Ahh, a found one. Lovely.", "Ooh, shiny little thing."));
        voice.put("placedOther", List.of("Ja ja, this works.", "Perfect, perfect."));

        // Outcome lines for each deal's win, fail or finish. They have no fills, so numbers like
        // +3 are literal.
        voice.put("sparkWin", List.of("Someone is lucky...", "Up it goes!"));
        voice.put("sparkTier", List.of("Omega luck... Grats", "Look at that drip!"));
        voice.put("sparkFail", List.of("Oh noes... well, again?", "Ouch. The spark said no."));
        voice.put("sparkFailStreak", List.of("The sparks hate you today.", "Maybe a deal, hm?"));
        voice.put("wordKept", List.of("A Greedy always keeps his word.", "As promised. Grats."));
        voice.put("doubleWin", List.of("Double! Someone is lucky...", "Two up! I'm sweating."));
        voice.put("doubleFail", List.of("Nothing... ouch. Again?", "Two down. I did say nothing."));
        // luckyThree is also a key in defaultWords(). The two maps are separate, so the key means
        // the offer title there and a spoken line here without clashing.
        voice.put("luckyThree", List.of("Three! As promised.", "Fresh to +3. Easy."));
        voice.put("sparkHigh", List.of("Woah... that is a LOT of drip.", "My coins... my beautiful coins."));
        voice.put("etchingJackpot", List.of("Woah... that is lucky!", "Hey! That roll was mine!"));
        voice.put("blessed", List.of("The smiths owe me one.", "Done. They'll be gentle."));
        voice.put("cleaned", List.of("Clean as new. Our secret."));
        voice.put("restored", List.of("Good as new. Our secret."));
        voice.put("pushed", List.of("Pushed! Grats.", "Better card, happy deck."));
        voice.put("squeezed", List.of("Squeezed. Tight fit, eh?"));
        voice.put("squeezedTiny", List.of("Size one! Tiny and perfect.", "Can't get smaller than that."));
        voice.put("squeezeFail", List.of("It didn't budge. Again?", "Too stubborn today."));
        voice.put("superWin", List.of("Super! Grats.", "SUPER! I'm good at this."));
        voice.put("superFail", List.of("Oh noes... still normal.", "Not today. Normal stays normal."));
        voice.put("rerollUp", List.of("Up it went!", "Better! The table will remember, once it's on gear."));
        voice.put("rerollDown", List.of("Down... gambling, ja?", "Oops. Again?"));
        voice.put("polished", List.of("Shiny. Never worse.", "Polished. Pricey, but shiny."));

        // General lines for refusals, lack of coin, locked tiers, rethinks, sell-outs, idling,
        // price resets and tier-ups.
        voice.put("refused", List.of("Nej, not that one.", "That's not what I asked for."));
        voice.put("broke", List.of("Haha, out of coin!", "Your purse is crying."));
        voice.put("locked", List.of("Not yet. Climb higher first."));
        voice.put("rethought", List.of("Hmm... how about these then?", "Fine, fine. New stuff."));
        voice.put("soldOut", List.of("Sold out, friend. More for a bit of coin?", "That's all my good stuff."));
        voice.put("backNoBuy", List.of("Changed your mind? Pfft.", "Fine. Look around."));
        voice.put("idle", List.of("Hello? Coins?", "Tick tock, coins rot.", "Hmm hm hmm..."));
        voice.put("reset", List.of("Fine, fine. Fresh prices."));
        voice.put("tierUp", List.of("Tier up! Richer, I hope?"));
        return voice;
    }
}

// Stand-in for Mojang Brigadier: com.mojang.brigadier.CommandDispatcher (only what the mod uses): parses input against the
// registered tree (literals first, then arguments, keeping the parse that got furthest), then runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    public static final String ARGUMENT_SEPARATOR = " ";
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

    private final RootCommandNode<S> root;
    /**
     * In this stub the consumer always stays this no-op because there is no setter. Brigadier's
     * setConsumer can replace it, but here the callbacks made in execute reach nobody.
     */
    private ResultConsumer<S> consumer = (c, s, r) -> {
    };

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        this.root.addChild(build);
        return build;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return this.execute(new StringReader(input), source);
    }

    public int execute(StringReader input, S source) throws CommandSyntaxException {
        return this.execute(this.parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getReader().canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            }
            if (parse.getContext().getRange().isEmpty()) {
                throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(parse.getReader());
            }
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument().createWithContext(parse.getReader());
        }
        int result = 0;
        int successfulForks = 0;
        boolean forked = false;
        boolean foundCommand = false;
        String command = parse.getReader().getString();
        CommandContext<S> original = parse.getContext().build(command);
        List<CommandContext<S>> contexts = Collections.singletonList(original);
        ArrayList<CommandContext<S>> next = null;
        while (contexts != null) {
            for (CommandContext<S> context : contexts) {
                CommandContext<S> child = context.getChild();
                if (child != null) {
                    forked |= context.isForked();
                    if (child.hasNodes()) {
                        foundCommand = true;
                        RedirectModifier<S> modifier = context.getRedirectModifier();
                        if (modifier == null) {
                            if (next == null) {
                                next = new ArrayList<>(1);
                            }
                            next.add(child.copyFor(context.getSource()));
                        } else {
                            try {
                                Collection<S> results = modifier.apply(context);
                                if (!results.isEmpty()) {
                                    if (next == null) {
                                        next = new ArrayList<>(results.size());
                                    }
                                    for (S source : results) {
                                        next.add(child.copyFor(source));
                                    }
                                }
                            } catch (CommandSyntaxException e) {
                                this.consumer.onCommandComplete(context, false, 0);
                                if (!forked) {
                                    throw e;
                                }
                            }
                        }
                    }
                } else if (context.getCommand() != null) {
                    foundCommand = true;
                    try {
                        int value = context.getCommand().run(context);
                        result += value;
                        this.consumer.onCommandComplete(context, true, value);
                        successfulForks++;
                    } catch (CommandSyntaxException e) {
                        this.consumer.onCommandComplete(context, false, 0);
                        if (!forked) {
                            throw e;
                        }
                    }
                }
            }
            contexts = next;
            next = null;
        }
        if (!foundCommand) {
            this.consumer.onCommandComplete(original, false, 0);
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(parse.getReader());
        }
        return forked ? successfulForks : result;
    }

    public ParseResults<S> parse(String command, S source) {
        return this.parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source) {
        CommandContextBuilder<S> context = new CommandContextBuilder<>(this, source, this.root, command.getCursor());
        return this.parseNodes(this.root, command, context);
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader originalReader, CommandContextBuilder<S> contextSoFar) {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = null;
        List<ParseResults<S>> potentials = null;
        int cursor = originalReader.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(originalReader)) {
            if (!child.canUse(source)) {
                continue;
            }
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(originalReader);
            try {
                try {
                    child.parse(reader, context);
                } catch (RuntimeException ex) {
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherParseException().createWithContext(reader, ex.getMessage());
                }
                if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherExpectedArgumentSeparator().createWithContext(reader);
                }
            } catch (CommandSyntaxException ex) {
                if (errors == null) {
                    errors = new LinkedHashMap<>();
                }
                errors.put(child, ex);
                reader.setCursor(cursor);
                continue;
            }
            context.withCommand(child.getCommand());
            if (reader.canRead(child.getRedirect() == null ? 2 : 1)) {
                reader.skip();
                if (child.getRedirect() != null) {
                    CommandContextBuilder<S> childContext = new CommandContextBuilder<>(this, source, child.getRedirect(), reader.getCursor());
                    ParseResults<S> parse = this.parseNodes(child.getRedirect(), reader, childContext);
                    context.withChild(parse.getContext());
                    return new ParseResults<>(context, parse.getReader(), parse.getExceptions());
                }
                ParseResults<S> parse = this.parseNodes(child, reader, context);
                if (potentials == null) {
                    potentials = new ArrayList<>(1);
                }
                potentials.add(parse);
            } else {
                if (potentials == null) {
                    potentials = new ArrayList<>(1);
                }
                potentials.add(new ParseResults<>(context, reader, Collections.emptyMap()));
            }
        }
        if (potentials != null) {
            if (potentials.size() > 1) {
                potentials.sort((a, b) -> {
                    if (!a.getReader().canRead() && b.getReader().canRead()) {
                        return -1;
                    }
                    if (a.getReader().canRead() && !b.getReader().canRead()) {
                        return 1;
                    }
                    if (a.getExceptions().isEmpty() && !b.getExceptions().isEmpty()) {
                        return -1;
                    }
                    if (!a.getExceptions().isEmpty() && b.getExceptions().isEmpty()) {
                        return 1;
                    }
                    return 0;
                });
            }
            return potentials.get(0);
        }
        return new ParseResults<>(contextSoFar, originalReader, errors == null ? Collections.emptyMap() : errors);
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        return this.getCompletionSuggestions(parse, parse.getReader().getTotalLength());
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        CommandContextBuilder<S> context = parse.getContext();
        // This stub always uses the deepest child context and looks only at its last one or two
        // parsed nodes. Brigadier walks the contexts to find the node whose range holds the
        // cursor. So a cursor placed before the last two arguments gets the children of the
        // second-to-last node here.
        CommandContextBuilder<S> nodeContext = context.getLastChild();
        CommandNode<S> parent;
        int start;
        List<com.mojang.brigadier.context.ParsedCommandNode<S>> nodes = nodeContext.getNodes();
        if (nodes.isEmpty()) {
            parent = nodeContext.getRootNode();
            start = nodeContext.getRange().getStart();
        } else {
            com.mojang.brigadier.context.ParsedCommandNode<S> last = nodes.get(nodes.size() - 1);
            if (last.getRange().getEnd() < cursor) {
                parent = last.getNode();
                start = last.getRange().getEnd() + 1;
            } else if (nodes.size() > 1) {
                parent = nodes.get(nodes.size() - 2).getNode();
                start = nodes.get(nodes.size() - 2).getRange().getEnd() + 1;
            } else {
                parent = nodeContext.getRootNode();
                start = nodeContext.getRange().getStart();
            }
        }
        String fullInput = parse.getReader().getString();
        // The cursor is clamped to the input length here. Brigadier takes the substring up to the
        // cursor directly, so it throws when the cursor is past the end.
        String truncated = fullInput.substring(0, Math.min(cursor, fullInput.length()));
        String truncatedLower = truncated.toLowerCase(Locale.ROOT);
        List<Suggestions> all = new ArrayList<>();
        for (CommandNode<S> node : parent.getChildren()) {
            if (!node.canUse(context.getSource())) {
                continue;
            }
            try {
                // This stub blocks on each child's future with join and also swallows
                // RuntimeException, so the returned future is always already complete. Brigadier
                // ignores only CommandSyntaxException and merges the futures asynchronously once
                // all of them finish.
                all.add(node.listSuggestions(context.build(truncated), new SuggestionsBuilder(truncated, truncatedLower, Math.min(start, truncated.length()))).join());
            } catch (CommandSyntaxException | RuntimeException ignored) {
            }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(fullInput, all));
    }

    public RootCommandNode<S> getRoot() {
        return this.root;
    }

}

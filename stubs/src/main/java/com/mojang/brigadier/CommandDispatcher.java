// Stand-in for Brigadier's CommandDispatcher: registers command trees and parses and runs input against them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    private record Parse<S>(CommandContextBuilder<S> context, StringReader reader,
                            Map<CommandNode<S>, CommandSyntaxException> errors) {}

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() { return root; }

    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parseNodes(root, new StringReader(input), new CommandContextBuilder<>(source));
        StringReader reader = parse.reader();
        if (reader.canRead()) {
            if (parse.errors().size() == 1) {
                throw parse.errors().values().iterator().next();
            }
            if (parse.context().isRangeEmpty()) {
                throw CommandSyntaxException.at(reader, "Unknown or incomplete command, see below for error");
            }
            throw CommandSyntaxException.at(reader, "Incorrect argument for command");
        }
        Command<S> command = parse.context().getCommand();
        if (command == null) {
            throw CommandSyntaxException.at(reader, "Unknown or incomplete command, see below for error");
        }
        return command.run(parse.context().build(input));
    }

    private Parse<S> parseNodes(CommandNode<S> node, StringReader originalReader, CommandContextBuilder<S> contextSoFar) {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<Parse<S>> potentials = new ArrayList<>();
        int cursor = originalReader.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(originalReader)) {
            if (!child.canUse(source)) {
                continue;
            }
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(originalReader);
            try {
                // Only CommandSyntaxException is caught here, so a RuntimeException thrown by a
                // node's parse escapes execute; Brigadier instead turns it into a parse error for
                // that child.
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw CommandSyntaxException.at(reader,
                            "Expected whitespace to end one argument, but found trailing data");
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            context.withCommand(child.getCommand());
            // Redirects are not followed: parsing always goes on into the child's own children,
            // whereas Brigadier continues at a node's redirect target.
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, context));
            } else {
                potentials.add(new Parse<>(context, reader, Map.of()));
            }
        }
        if (!potentials.isEmpty()) {
            potentials.sort(Comparator.<Parse<S>>comparingInt(p -> p.reader().canRead() ? 1 : 0)
                    .thenComparingInt(p -> p.errors().isEmpty() ? 0 : 1));
            return potentials.get(0);
        }
        StringReader reader = new StringReader(originalReader);
        reader.setCursor(cursor);
        return new Parse<>(contextSoFar, reader, errors);
    }
}

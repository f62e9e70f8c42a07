// Stand-in for Brigadier's LiteralCommandNode: matches one fixed word.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    @Override
    public String getName() { return literal; }

    @Override
    public void parse(StringReader reader, CommandContextBuilder<S> context) throws CommandSyntaxException {
        int start = reader.getCursor();
        int end = start + literal.length();
        String text = reader.getString();
        if (text.startsWith(literal, start) && (end == text.length() || text.charAt(end) == ' ')) {
            reader.setCursor(end);
            context.withNode(start, end);
            return;
        }
        // Brigadier throws its built-in literalIncorrect exception here instead of this message.
        throw CommandSyntaxException.at(reader, "Expected literal " + literal);
    }
}

// Stand-in for Brigadier's CommandContextBuilder: what the parser has collected so far along one path.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandContextBuilder<S> {
    private final S source;
    private final Map<String, Object> arguments = new LinkedHashMap<>();
    private Command<S> command;
    private int rangeStart = -1;
    private int rangeEnd = -1;

    public CommandContextBuilder(S source) {
        this.source = source;
    }

    public S getSource() { return source; }
    public void withArgument(String name, Object value) { arguments.put(name, value); }
    public void withCommand(Command<S> command) { this.command = command; }
    public Command<S> getCommand() { return command; }

    public void withNode(int start, int end) {
        rangeStart = rangeStart < 0 ? start : Math.min(rangeStart, start);
        rangeEnd = Math.max(rangeEnd, end);
    }

    /** True when no node has been parsed yet. */
    public boolean isRangeEmpty() { return rangeStart < 0; }

    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> copy = new CommandContextBuilder<>(source);
        copy.arguments.putAll(arguments);
        copy.command = command;
        copy.rangeStart = rangeStart;
        copy.rangeEnd = rangeEnd;
        return copy;
    }

    /**
     * The built context holds only the source, the input and the arguments; Brigadier's context
     * also carries the command, the parsed nodes, the range and any child context.
     */
    public CommandContext<S> build(String input) {
        return new CommandContext<>(source, input, Map.copyOf(arguments));
    }
}

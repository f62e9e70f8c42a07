// Stand-in for Minecraft's ComponentSerialization: the codec chat text is saved with (item names on stacks).
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ComponentSerialization {
    /**
     * A component as a map: {@code text} for a literal, or {@code translate} with its {@code with} arguments
     * (components as maps, other arguments as strings or numbers), and {@code bold} when the style sets it.
     */
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Component input) {
            // Always writes a map holding only text or translate, with and bold; colour, other
            // style fields and siblings are dropped, and the real codec collapses unstyled plain
            // text to a bare string.
            MutableComponent c = (MutableComponent) input;
            Map<String, T> map = new LinkedHashMap<>();
            if (c.key == null) {
                map.put("text", ops.createString(c.text));
            } else {
                map.put("translate", ops.createString(c.key));
                if (c.args.length > 0) {
                    List<T> with = new ArrayList<>();
                    for (Object arg : c.args) {
                        with.add(arg instanceof Component a ? encodeStart(ops, a).getOrThrow()
                                : arg instanceof Number n ? ops.createNumeric(n) : ops.createString(String.valueOf(arg)));
                    }
                    map.put("with", ops.createList(with));
                }
            }
            if (c.getStyle().bold() != null) {
                map.put("bold", ops.createBoolean(c.getStyle().bold()));
            }
            return DataResult.success(ops.createMap(map));
        }

        @Override
        public <T> DataResult<Component> parse(DynamicOps<T> ops, T input) {
            // Reads maps only, so a bare string component, which the real codec accepts, fails
            // here.
            return ops.getMap(input).flatMap(map -> {
                Style style = map.containsKey("bold")
                        ? Style.EMPTY.withBold(ops.getBooleanValue(map.get("bold")).getOrThrow()) : Style.EMPTY;
                if (map.containsKey("text")) {
                    return ops.getStringValue(map.get("text")).map(text -> Component.literal(text).withStyle(style));
                }
                if (!map.containsKey("translate")) {
                    return DataResult.error(() -> "Neither text nor translate in " + input);
                }
                List<Object> args = new ArrayList<>();
                if (map.containsKey("with")) {
                    for (T arg : ops.getList(map.get("with")).getOrThrow()) {
                        DataResult<String> s = ops.getStringValue(arg);
                        DataResult<Number> n = ops.getNumberValue(arg);
                        args.add(s.isSuccess() ? s.getOrThrow() : n.isSuccess() ? n.getOrThrow() : parse(ops, arg).getOrThrow());
                    }
                }
                String key = ops.getStringValue(map.get("translate")).getOrThrow();
                return DataResult.success(Component.translatable(key, args.toArray()).withStyle(style));
            });
        }
    };

    private ComponentSerialization() {
    }
}

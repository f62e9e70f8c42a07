// Stand-in for DataFixerUpper's Codec: a two-way conversion between a value and any DynamicOps format.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

public interface Codec<A> {
    Codec<String> STRING = new PrimitiveCodec<>(PrimitiveCodec.Kind.STRING);
    Codec<Boolean> BOOL = new PrimitiveCodec<>(PrimitiveCodec.Kind.BOOL);
    Codec<Integer> INT = new PrimitiveCodec<>(PrimitiveCodec.Kind.INT);
    Codec<Long> LONG = new PrimitiveCodec<>(PrimitiveCodec.Kind.LONG);
    Codec<Float> FLOAT = new PrimitiveCodec<>(PrimitiveCodec.Kind.FLOAT);
    Codec<Double> DOUBLE = new PrimitiveCodec<>(PrimitiveCodec.Kind.DOUBLE);

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> input) {
                List<T> out = new ArrayList<>();
                for (A a : input) {
                    DataResult<T> r = element.encodeStart(ops, a);
                    // A failing element ends the list at once with that element's message and no
                    // partial value, both here and in parse. DFU's list codec carries on, joins
                    // the errors and keeps the elements that succeeded as a partial result.
                    if (r.isError()) {
                        return DataResult.error(() -> r.error().get().message());
                    }
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out));
            }

            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getList(input).flatMap(items -> {
                    List<A> out = new ArrayList<>();
                    for (T item : items) {
                        DataResult<A> r = element.parse(ops, item);
                        if (r.isError()) {
                            return DataResult.error(() -> r.error().get().message());
                        }
                        out.add(r.getOrThrow());
                    }
                    return DataResult.success(out);
                });
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return comapFlatMap(a -> DataResult.success(to.apply(a)), from);
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
                                      Function<? super S, ? extends A> from) {
        Codec<A> base = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) {
                return base.encodeStart(ops, from.apply(input));
            }

            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return base.parse(ops, input).flatMap(to);
            }
        };
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> codec = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) {
                    return DataResult.error(() -> "No key " + name + " in MapLike" + input);
                }
                return codec.parse(ops, value);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> prefix) {
                return codec.encodeStart(ops, value).map(t -> {
                    prefix.put(name, t);
                    return prefix;
                });
            }
        };
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> codec = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                return value == null ? DataResult.success(Optional.empty()) : codec.parse(ops, value).map(Optional::of);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(Optional<A> value, DynamicOps<T> ops, Map<String, T> prefix) {
                if (value.isEmpty()) {
                    return DataResult.success(prefix);
                }
                return codec.encodeStart(ops, value.get()).map(t -> {
                    prefix.put(name, t);
                    return prefix;
                });
            }
        };
    }

    /** An absent field reads as {@code defaultValue}; a value equal to it is left out when encoding. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        MapCodec<Optional<A>> optional = optionalFieldOf(name);
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                return optional.decode(ops, input).map(o -> o.orElse(defaultValue));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> prefix) {
                Optional<A> present = Objects.equals(value, defaultValue) ? Optional.empty() : Optional.ofNullable(value);
                return optional.encode(present, ops, prefix);
            }
        };
    }

    /** A map whose keys encode to strings (such as STRING or Identifier.CODEC). */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> input) {
                Map<String, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> e : input.entrySet()) {
                    // Each encoded key must read back as a string or the whole map fails, because
                    // this stub's ops build string-keyed maps. DFU's unboundedMap passes encoded
                    // keys of any form to the ops and keeps a partial result when entries fail.
                    DataResult<String> key = keyCodec.encodeStart(ops, e.getKey()).flatMap(ops::getStringValue);
                    DataResult<T> value = valueCodec.encodeStart(ops, e.getValue());
                    if (key.isError() || value.isError()) {
                        String message = key.isError() ? key.error().get().message() : value.error().get().message();
                        return DataResult.error(() -> message);
                    }
                    out.put(key.getOrThrow(), value.getOrThrow());
                }
                return DataResult.success(ops.createMap(out));
            }

            @Override
            public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(entries -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Map.Entry<String, T> e : entries.entrySet()) {
                        DataResult<K> key = keyCodec.parse(ops, ops.createString(e.getKey()));
                        DataResult<V> value = valueCodec.parse(ops, e.getValue());
                        if (key.isError() || value.isError()) {
                            String message = key.isError() ? key.error().get().message() : value.error().get().message();
                            return DataResult.error(() -> message);
                        }
                        out.put(key.getOrThrow(), value.getOrThrow());
                    }
                    return DataResult.success(out);
                });
            }
        };
    }
}

/** Codec of one primitive kind, written and read through the ops' primitive methods. */
final class PrimitiveCodec<A> implements Codec<A> {
    enum Kind { STRING, BOOL, INT, LONG, FLOAT, DOUBLE }

    private final Kind kind;

    PrimitiveCodec(Kind kind) {
        this.kind = kind;
    }

    @Override
    public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return DataResult.success(switch (kind) {
            case STRING -> ops.createString((String) input);
            case BOOL -> ops.createBoolean((Boolean) input);
            case INT -> ops.createInt((Integer) input);
            case LONG -> ops.createLong((Long) input);
            case FLOAT -> ops.createFloat((Float) input);
            case DOUBLE -> ops.createDouble((Double) input);
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        DataResult<?> result = switch (kind) {
            case STRING -> ops.getStringValue(input);
            case BOOL -> ops.getBooleanValue(input);
            case INT -> ops.getNumberValue(input).map(Number::intValue);
            case LONG -> ops.getNumberValue(input).map(Number::longValue);
            case FLOAT -> ops.getNumberValue(input).map(Number::floatValue);
            case DOUBLE -> ops.getNumberValue(input).map(Number::doubleValue);
        };
        return (DataResult<A>) result;
    }

    @Override
    public String toString() { return kind.name(); }
}

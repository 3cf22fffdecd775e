// Stand-in for DataFixerUpper: reads and writes a value, written from this project's calls; not the real API.
package com.mojang.serialization;

/** Plain: the stand-in's codecs keep what they were built from and translate nothing. */
public interface Codec<A> {
    Codec<Boolean> BOOL = new Primitive<>("bool");
    Codec<Integer> INT = new Primitive<>("int");
    Codec<Long> LONG = new Primitive<>("long");
    Codec<Float> FLOAT = new Primitive<>("float");
    Codec<Double> DOUBLE = new Primitive<>("double");
    Codec<String> STRING = new Primitive<>("string");

    /** The codec of a field of a record with this name. */
    default MapCodec<A> fieldOf(String name) {
        return new MapCodec<>(name, this);
    }

    /** A codec of B read and written as A through the two conversions. */
    default <B> Codec<B> xmap(java.util.function.Function<? super A, ? extends B> to, java.util.function.Function<? super B, ? extends A> from) {
        return new Mapped<>(this, to, from);
    }

    /** Writes the value as a value of the ops' format; the stand-in's plain codecs return an error. */
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return DataResult.error(() -> "encoding not supported by " + this);
    }

    /** Reads a value from the ops' format; the stand-in's plain codecs return an error. */
    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return DataResult.error(() -> "decoding not supported by " + this);
    }

    /** A codec made by xmap. */
    record Mapped<A, B>(Codec<A> source, java.util.function.Function<? super A, ? extends B> to,
            java.util.function.Function<? super B, ? extends A> from) implements Codec<B> {
    }

    /** A codec of a primitive value, by name. */
    record Primitive<A>(String name) implements Codec<A> {
    }
}

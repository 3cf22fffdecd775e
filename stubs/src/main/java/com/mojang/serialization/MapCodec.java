// Stand-in for DataFixerUpper: reads and writes a value as fields of a map, written from this project's calls; not the real API.
package com.mojang.serialization;

import com.mojang.datafixers.kinds.App;

/** Plain: it keeps how its value is built and translates nothing. */
public class MapCodec<A> {
    private final App<?, A> builder;

    public MapCodec(App<?, A> builder) {
        this.builder = builder;
    }

    private String field;
    private Codec<A> fieldCodec;

    /** The codec of one named field, read and written with the codec. */
    public MapCodec(String field, Codec<A> fieldCodec) {
        this((App<?, A>) null);
        this.field = field;
        this.fieldCodec = fieldCodec;
    }

    public String field() {
        return field;
    }

    public Codec<A> fieldCodec() {
        return fieldCodec;
    }

    /** This field of a record of type O, read from the record with the getter. */
    public <O> com.mojang.serialization.codecs.RecordCodecBuilder<O, A> forGetter(java.util.function.Function<O, A> getter) {
        return new com.mojang.serialization.codecs.RecordCodecBuilder<>(this, getter);
    }

    public App<?, A> builder() {
        return builder;
    }


    /** The codec of another type made from this one; plain, like the rest of the stand-in codecs. */
    public <S> MapCodec<S> xmap(java.util.function.Function<? super A, ? extends S> to, java.util.function.Function<? super S, ? extends A> from) {
        return new MapCodec<>((App<?, S>) null);
    }
}

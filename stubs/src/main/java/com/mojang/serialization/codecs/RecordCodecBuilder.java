// Stand-in for DataFixerUpper: builds a codec of a record from its fields, written from this project's calls; not the real API.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.K1;
import com.mojang.serialization.MapCodec;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
    private final MapCodec<F> field;
    private final Function<O, F> getter;

    /** One field of a record of type O: its codec and how it is read from the record. */
    public RecordCodecBuilder(MapCodec<F> field, Function<O, F> getter) {
        this.field = field;
        this.getter = getter;
    }

    public MapCodec<F> field() {
        return field;
    }

    public Function<O, F> getter() {
        return getter;
    }

    public static final class Mu<O> implements K1 {
    }

    public static final class Instance<O> {
        /** The record's fields, in the order the constructor takes them. */
        public <T1, T2, T3> com.mojang.datafixers.Products.P3<Mu<O>, T1, T2, T3> group(
                App<Mu<O>, T1> t1, App<Mu<O>, T2> t2, App<Mu<O>, T3> t3) {
            return new com.mojang.datafixers.Products.P3<>(t1, t2, t3);
        }
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        return new MapCodec<>(builder.apply(new Instance<>()));
    }
}

// Stand-in for DataFixerUpper: the fields a record codec is built from, written from this project's calls; not the real API.
package com.mojang.datafixers;

import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.K1;
import java.util.function.Function;

public final class Products {
    private Products() {
    }

    /** One field; apply names what is built from it. */
    public static final class P1<F extends K1, T1> {
        private final App<F, T1> t1;

        public P1(App<F, T1> t1) {
            this.t1 = t1;
        }

        public <R> App<F, R> apply(Object instance, Function<T1, R> function) {
            return new Built<>(function);
        }
    }

    /** Three fields; apply names what is built from them. */
    public static final class P3<F extends K1, T1, T2, T3> {
        private final App<F, T1> t1;
        private final App<F, T2> t2;
        private final App<F, T3> t3;

        public P3(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3) {
            this.t1 = t1;
            this.t2 = t2;
            this.t3 = t3;
        }

        public <R> App<F, R> apply(Object instance, com.mojang.datafixers.util.Function3<T1, T2, T3, R> function) {
            return new Built3<>(function);
        }
    }

    /** What a three-field product was made into: the function that builds the value. */
    public record Built3<F extends K1, T1, T2, T3, R>(com.mojang.datafixers.util.Function3<T1, T2, T3, R> function) implements App<F, R> {
    }

    /** What a product was made into: the function that builds the value. */
    public record Built<F extends K1, T, R>(Function<T, R> function) implements App<F, R> {
    }
}

// Stand-in for Mojang DataFixerUpper: a function of three arguments, written from this project's calls; not the real API.
package com.mojang.datafixers.util;

@FunctionalInterface
public interface Function3<T1, T2, T3, R> {
    R apply(T1 t1, T2 t2, T3 t3);
}

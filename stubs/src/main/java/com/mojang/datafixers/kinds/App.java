// Stand-in for DataFixerUpper: a type constructor applied to a type, written from this project's calls; not the real API.
package com.mojang.datafixers.kinds;

public interface App<F extends K1, A> {
}

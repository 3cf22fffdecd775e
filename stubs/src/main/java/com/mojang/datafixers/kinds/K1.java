// Stand-in for DataFixerUpper: the marker of a type constructor, written from this project's calls; not the real API.
package com.mojang.datafixers.kinds;

public interface K1 {
}

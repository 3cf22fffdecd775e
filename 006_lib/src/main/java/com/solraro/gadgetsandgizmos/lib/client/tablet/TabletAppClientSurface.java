/*
 * Holds a tablet app's screen rectangle and throws at construction if the width or height is zero
 * or negative.
 */
package com.solraro.gadgetsandgizmos.lib.client.tablet;

public record TabletAppClientSurface(int left, int top, int width, int height) {

    public TabletAppClientSurface {
        if(width <= 0 || height <= 0) {
            throw new IllegalArgumentException("[G&G-LIB][Tablet] - Tablet app surface dimensions must be positive");
        }
    }

}

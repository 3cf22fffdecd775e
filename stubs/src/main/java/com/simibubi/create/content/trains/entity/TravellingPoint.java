// Stand-in for Create: a point of a train travelling along the track graph, written from this project's calls; not the real API.
package com.simibubi.create.content.trains.entity;

public class TravellingPoint {
    /** The track edge it is on, or null when it is on none. */
    public Object edge;
}

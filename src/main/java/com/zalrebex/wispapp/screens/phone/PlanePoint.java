/*
 * Pairs a point's x and y with the response action it stands for and a distance that is filled in
 * later. Points order by that distance, so every point needs its distance set before sorting or
 * compareTo throws.
 */
package com.zalrebex.wispapp.screens.phone;

import com.zalrebex.wispapp.actions.ResponseAction;

public class PlanePoint implements Comparable {
    public Double x, y;
    public Double distance;
    public ResponseAction target;

    @Override
    public int compareTo(Object o) {
        return compareDistance((PlanePoint) o);
    }

    public PlanePoint(Double x, Double y, ResponseAction target) {
        this.x = x;
        this.y = y;
        this.target = target;
    }

    @Override
    public String toString() {
        return "P.x = " + this.x + " P.y = " + this.y + " P.distanse = " + this.distance + " P.manEnum = " + this.target.name();
    }

    public int compareDistance(PlanePoint o) {
        return distance.compareTo(o.distance);
    }
}

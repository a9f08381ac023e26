/*
 * Takes a candidate list already sorted by ascending distance, plus the dragged point, and names
 * its first, second and last entries nearest, second nearest and farthest.
 */
package com.zalrebex.wispapp.screens.phone;

import java.util.ArrayList;

public class CandidateSet {
    ArrayList<PlanePoint> candidates;
    PlanePoint nearest;
    PlanePoint secondNearest;
    PlanePoint farthest;
    PlanePoint origin;

    /**
     * Needs at least two candidates or get(1) throws; with the four candidates the controller
     * builds, farthest is index 3.
     */
    public CandidateSet(ArrayList<PlanePoint> candidates, PlanePoint origin) {
        this.candidates = candidates;
        this.origin = origin;
        setNearest(candidates.get(0));
        setSecondNearest(candidates.get(1));
        setFarthest(candidates.get(candidates.size() - 1));
    }

    public PlanePoint getNearest() {
        return nearest;
    }

    public void setNearest(PlanePoint nearest) {
        this.nearest = nearest;
    }

    public PlanePoint getSecondNearest() {
        return secondNearest;
    }

    public void setSecondNearest(PlanePoint secondNearest) {
        this.secondNearest = secondNearest;
    }

    public void setFarthest(PlanePoint farthest) {
        this.farthest = farthest;
    }
}

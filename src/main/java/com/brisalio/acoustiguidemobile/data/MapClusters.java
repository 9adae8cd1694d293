package com.brisalio.acoustiguidemobile.data;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * MapClusters is an object that allows mapping to determine the clusters of coordinates.
 */
public class MapClusters {
    private List<Point> points;
    /**
     * One list per pin index. A leader's entry holds the indices of the pins it covers, and every
     * other entry is empty.
     */
    private List<List> itemToCluster = null;

    private Rect annotationSize;
    private Point annotationCenter;

    /**
     * Return the screen rectangle of a marker at a point with the trailing edge of its annotation at the bottom
     * @param position Index of the point to be converting
     * @param zoom The zoom factor to normalize the points
     * @return rectangle of the annotation in the points coordinate system
     */
    private Rect rectAtIndex(Integer position, Float zoom) {
        // The annotation's bottom-right corner sits at the scaled point plus annotationCenter, and
        // the rectangle extends up and left by the annotation size. For example, p=(10,20), zoom
        // 2, center (5,5) and size 30x40 give Rect(-5,5,25,45). The int casts truncate toward
        // zero.
        Point p = points.get(position);
        return new Rect((int)(p.x * zoom + annotationCenter.x - annotationSize.width()),
                        (int)(p.y * zoom + annotationCenter.y - annotationSize.height()),
                        (int)(p.x * zoom + annotationCenter.x),
                        (int)(p.y * zoom + annotationCenter.y));
    }

    /**
     * setZoom will set the current zoom factor for the cluster algoritm.  The method will return
     * true if the pin clusters have changed.
     * @param zoom zoom factor for the new map
     * @return Returns true if the new map has different clusters.
     */
    public boolean setZoom(float zoom)
    {
        // Without points nothing is clustered, and the previous clusters stay.
        if (points == null) {
            return false;
        }

        // Create three data structures to hold the results of a clustering run
        List<Boolean> pinCovered = new ArrayList<Boolean>(points.size());
        // Squared distance from a covered pin to its leader, only read once the pin is covered.
        List<Double> pinCoverMin = new ArrayList<Double>(points.size());
        // Every pin starts as its own cluster. A pin whose rectangle is empty never intersects
        // anything, itself included, so it keeps this value.
        List<Integer> pinClusterAssignments = new ArrayList<Integer>(points.size());

        //Initialize the data structures
        for(int pinIter = 0; pinIter < points.size(); pinIter++)
        {
            pinCovered.add(pinIter, false);
            pinCoverMin.add(pinIter, 0.);
            pinClusterAssignments.add(pinIter, pinIter);
        }

        //For each pin that hasn't already been collapsed, try to collapse it
        for(int pinIter = 0; pinIter < points.size(); pinIter++)
        {
            //Make sure this pin isn't already collapsed
            if (pinCovered.get(pinIter)) {
                // Pins covered by an earlier leader never lead a cluster themselves.
                continue;
            }

            //Get the rectangle for this pin
            Rect pinFrame = rectAtIndex(pinIter, zoom);
            Log.v("test", pinFrame.toString() );

            //Determine whether any other pins intersect this one
            for(int pin2Iter = 0; pin2Iter < points.size(); pin2Iter++)
            {
                //Get the rectangle for this alternate pin
                Rect altFrame = rectAtIndex(pin2Iter, zoom);

                //If this rectangle intersects the primary pin rectangle
                if (Rect.intersects(pinFrame, altFrame))
                {
                    //If the secondary pin is closer to some other center
                    double centerDistance = (pinFrame.left - altFrame.left) * (pinFrame.left - altFrame.left) + (pinFrame.top - altFrame.top) * (pinFrame.top - altFrame.top);
                    // Distance is measured between top-left corners and squared, so offsets of 3
                    // and 4 pixels give 25. A covered pin moves to this leader only if it is no
                    // farther, so ties go to the later leader.
                    if (pinCovered.get(pin2Iter) && pinCoverMin.get(pin2Iter) < centerDistance) {
                        continue;
                    }

                    //Update the coverage values for the secondary pin
                    pinCoverMin.set(pin2Iter, centerDistance);
                    // Leaders are processed in index order, and a leader's own distance is 0. It
                    // therefore keeps itself unless another leader shares its corner.
                    pinClusterAssignments.set(pin2Iter, pinIter);
                    pinCovered.set(pin2Iter, true);
                }
            }
        }

        //Initialize the working variable for collecting the result of the clusters
        Boolean result = false;

        // itemToCluster is compared and replaced under this object's lock.
        synchronized(this) {
            //If there is already a mapping
            if (itemToCluster != null && itemToCluster.size() == points.size()) {
                //Run through each cluster in the old mapping
                for(int pinIter = 0; pinIter < points.size(); pinIter++) {
                    //Run through each pin in the cluster
                    for(int clusterPinIter = 0; clusterPinIter < itemToCluster.get(pinIter).size(); clusterPinIter++) {
                        //If the new cluster has changed its assignment
                        if (pinClusterAssignments.get((Integer) itemToCluster.get(pinIter).get(clusterPinIter)) != pinIter) {
                            result = true;
                            break;
                        }
                    }
                }
            }
            //This is a new top-level assignment, note the clusters have changed
            else
                result = true;

            //If the clusters have changed, then implement the new cluster change
            if (result) {
                //Allocate the new cluster assignment table
                List<List> newCluster = new ArrayList<List>(points.size());

                //Allocate one ArrayList for each cluster.  This is more than will actually be
                //needed, but it allows the final cluster assignment to easily use index assignment.
                for(int pinIter = 0; pinIter < points.size(); pinIter++)
                    newCluster.add(new ArrayList());

                //Assign the pins in the newCluster
                for(int pinIter = 0; pinIter < points.size(); pinIter++)
                    newCluster.get(pinClusterAssignments.get(pinIter)).add(pinIter);

                //Note the new cluster assignment
                itemToCluster = new ArrayList<List>(newCluster);
            }
        }

        // Always true on the first run with points, since no earlier mapping exists.
        return result;
    }

    /**
     * setAnnotationPoints will set the base clustering points for this instance.
     * @param points List of pixel coordinates for the top left corner of the map pin
     * @param annotationSize Size of the trailing annotation
     * @param annotationCenter Location of the lower left corner of the image
     */
    public void setAnnotationPoints(List<Point> points, Rect annotationSize, Point annotationCenter) {
        //Note all the centers for these pins
        this.points = points;
        // Clusters from the earlier points stay in getClusters() until setZoom runs again.
        this.annotationSize = annotationSize;
        this.annotationCenter = annotationCenter;
    }

    /**
     * getClusters returns the current mapping between the points that were passed in
     * and the cluster that it should map to.
     * @return List of pins to clusters or null if a clustering hasn't been done.
     */
    public List<List> getClusters() {
        // Returns the shared list itself, which is null until setZoom has run with points.
        return itemToCluster;
    }
}

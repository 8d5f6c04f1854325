/*
 * Holds the geometry of one of several equal sectors of the circle inscribed in a box: its centre,
 * radius, start and sweep angles, its centroid, and a matrix that fits an image over it. Angles
 * are in degrees counter-clockwise from east with y pointing up, which is why each y term negates
 * the sine before it becomes a screen offset. getTransform finds the slice's bounding box from its
 * boundary and axis directions, then scales the image around the centroid to cover that box.
 */
package co.zenvafen.messenger.photo;

import android.graphics.Matrix;

public class PieSlice {
    /**
     * Index and count are stored as floats, so the angle divisions below are not integer
     * divisions.
     */
    private final float sliceIndex;
    private final float sliceCount;
    private final float left;
    private final float top;
    private final float right;
    private final float bottom;
    /**
     * Used only in getTransform's bounding box; a value of 0 puts the centre itself among the
     * extreme points.
     */
    private final float innerRadius;

    public PieSlice(int sliceIndex, int sliceCount, float left, float top, float right, float bottom, float innerRadius) {
        this.sliceIndex = sliceIndex;
        this.sliceCount = sliceCount;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.innerRadius = innerRadius;
    }

    public float getCenterX() {
        return ((right - left) / 2) + left;
    }

    public float getCenterY() {
        return ((bottom - top) / 2) + top;
    }

    /**
     * Slice 0 starts at 90 degrees, which is north in this counter-clockwise convention, and each
     * later slice follows counter-clockwise. With three slices, the starts are 90, 210 and 330.
     */
    public float getStartAngle() {
        // Android angles are clockwise and start at east, not north
        return (sliceIndex * getSweepAngle()) + 90;
    }

    private float getStartRadians() {
        return getStartAngle() * (float) Math.PI / 180;
    }

    private float getEndRadians() {
        return getStartRadians() + getSweepRadians();
    }

    public float getSweepAngle() {
        // Three slices give 120 degrees; a single slice gives 360.
        return 360 / sliceCount;
    }

    private float getSweepRadians() {
        return 2 * (float) Math.PI / sliceCount;
    }

    /**
     * Middle direction of the slice, along which the centroid lies.
     */
    private float getBisectorRadians() {
        return (getStartAngle() + (getSweepAngle() / 2.0f)) * (float) Math.PI / 180;
    }

    /**
     * Returns the nine values of an affine Matrix: a uniform scale plus a translation, with no
     * skew. naturalWidth and naturalHeight are the source image size in pixels.
     */
    public float[] getTransform(int naturalWidth, int naturalHeight) {
        float quadrantRads = (float) Math.PI / 2;
        // Room for the two boundary angles plus every multiple of 90 degrees the sweep can
        // contain. For example, a 360-degree slice starting at 90 needs 2 + 4 = 6.
        int edgesCount = (int) Math.ceil(getSweepAngle() / 90) + 2;
        float[] edgeRads = new float[edgesCount];

        edgeRads[0] = getStartRadians();
        edgeRads[1] = getEndRadians();

        int c = 2;

        // Adds each axis direction (a multiple of pi/2) from the start up to, but not including,
        // the end; the arc's x and y extremes can occur only at these or at the two boundary
        // angles.
        for (float radians = (float) Math.ceil(getStartRadians() / quadrantRads) * quadrantRads;
             (getStartRadians() <= radians) && (radians < getEndRadians());
             radians += Math.PI / 2) {
            edgeRads[c++] = radians;
        }

        float farLeft = Float.POSITIVE_INFINITY;
        float farTop = Float.POSITIVE_INFINITY;
        float farRight = Float.NEGATIVE_INFINITY;
        float farBottom = Float.NEGATIVE_INFINITY;

        // Each direction contributes its point at the outer radius and at the inner radius,
        // relative to the centre; y uses -sin because screen y grows downward.
        for (int i = 0; i < c; i++) {
            float cosRad = (float) Math.cos(edgeRads[i]);
            float sinRad = (float) -Math.sin(edgeRads[i]);

            // Bounding box of the slice, covering both the outer
            // and the inner radius
            farLeft = Math.min(
                    Math.min(farLeft, getRadius() * cosRad),
                    innerRadius * cosRad);

            farTop = Math.min(
                    Math.min(farTop, getRadius() * sinRad),
                    innerRadius * sinRad);

            farRight = Math.max(
                    Math.max(farRight, getRadius() * cosRad),
                    innerRadius * cosRad);

            farBottom = Math.max(
                    Math.max(farBottom, getRadius() * sinRad),
                    innerRadius * sinRad);
        }

        // Shifts the box from centre-relative to canvas coordinates.
        farLeft += getCenterX();
        farTop += getCenterY();
        farRight += getCenterX();
        farBottom += getCenterY();

        // Scale so that the image, centred on the slice centroid,
        // covers the whole bounding box
        float scaleXToHandleRect = 2 * Math.max(
                getCentroidX() - farLeft,
                farRight - getCentroidX()
        ) / naturalWidth;

        float scaleYToHandleRect = 2 * Math.max(
                getCentroidY() - farTop,
                farBottom - getCentroidY()
        ) / naturalHeight;

        // The larger scale wins, so the image covers the box in both directions and is cropped in
        // the other. Example: a single slice in a 100x100 box has its centroid at (50,50). A
        // 200x100 image then gets scaleX 0.5 and scaleY 1, so scale is 1 and the shift is (-50,
        // 0), cropping 50 px from each side.
        float scale = Math.max(scaleXToHandleRect, scaleYToHandleRect);

        float[] matrixValues = new float[9];

        float scaledNaturalWidth = scale * naturalWidth;
        float scaledNaturalHeight = scale * naturalHeight;

        matrixValues[Matrix.MSCALE_X] = scale;
        matrixValues[Matrix.MSKEW_X] = 0.0f;
        // The translation puts the centre of the scaled image on the slice centroid.
        matrixValues[Matrix.MTRANS_X] = getCentroidX() - scaledNaturalWidth / 2;

        matrixValues[Matrix.MSKEW_Y] = 0.0f;
        matrixValues[Matrix.MSCALE_Y] = scale;
        matrixValues[Matrix.MTRANS_Y] = getCentroidY() - scaledNaturalHeight / 2;

        matrixValues[Matrix.MPERSP_0] = 0.0f;
        matrixValues[Matrix.MPERSP_1] = 0.0f;
        matrixValues[Matrix.MPERSP_2] = 1.0f;

        return matrixValues;
    }

    public float getRadius() {
        // Half the shorter side, so the circle fits inside a non-square box.
        return Math.min((right - left), (bottom - top)) / 2;
    }

    /**
     * Distance from the circle centre to the sector's centroid, computed as 2r*sin(a)/(3a), where
     * a is the half-angle. Four slices of radius 50 give a = pi/4 and about 30. Sectors wider than
     * 180 degrees use the centre itself.
     */
    public float getCentroidRadius() {
        final float r;

        if (getSweepAngle() > 180) {
            r = 0.0f;
        } else {
            final float arcHalfAngle = getSweepRadians() / 2.0f;
            r = getRadius() * 2.0f * (float) Math.sin(arcHalfAngle) / arcHalfAngle / 3.0f;
        }

        return r;
    }

    public float getCentroidX() {
        return getCentroidRadius() * (float) Math.cos(getBisectorRadians()) + getCenterX();
    }

    public float getCentroidY() {
        return getCentroidRadius() * (float) -Math.sin(getBisectorRadians()) + getCenterY();
    }

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public float getRight() {
        return right;
    }

    public float getBottom() {
        return bottom;
    }
}

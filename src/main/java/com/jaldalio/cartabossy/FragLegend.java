/*
 * Shows the map legend image and lets the user pan it with one finger and pinch-zoom with two by
 * editing a Matrix used as the ImageView's image matrix. initImage runs once after layout to fit
 * the image to the view width and set the zoom bounds. onTouch rebuilds the matrix from a snapshot
 * taken when a gesture starts, then clamps every event first by zoom and then by drag bounds. The
 * action bar height passed to newInstance shortens the vertical drag range.
 */
package com.jaldalio.cartabossy;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class FragLegend extends Fragment implements View.OnTouchListener {

    private ImageView ivLegend;
    /**
     * matrix is what is shown; matrixSave is the snapshot from the start of a gesture, so each
     * move applies the total offset or scale since then instead of accumulating per event.
     */
    private Matrix matrix = new Matrix();
    private Matrix matrixSave = new Matrix();
    private PointF start = new PointF();
    /**
     * Pinch centre, set when the second finger goes down and used as the scaling pivot.
     */
    private static PointF mid = new PointF();
    private float oldDist;

    /**
     * Shared scratch copy of the nine matrix values; every method refreshes it with getValues
     * before reading it.
     */
    private float[] matrixValues = new float[9];
    /**
     * Set to 10% and 90% of the image size by initImage, but limitDrag overwrites all four on
     * every touch event.
     */
    private float xMin;
    private float xMax;
    private float yMin;
    private float yMax;
    private float zoomMin;
    private float zoomMax;
    private float imageHeight;
    private float imageWidth;
    /**
     * Scale that makes the image exactly as wide as the view; also used as the zoom lower bound.
     */
    private float initialScale = 0;
    private float localScale = 0;

    private int viewWidth;
    private int viewHeight;
    private int actionBarHeight;

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private static final float MAX_SCALE = 3f;
    private static int mode = NONE;

    private static final String APP_BAR_HEIGHT = "app_bar_height";


    /**
     * The action bar height travels in the arguments bundle and is read back in onCreateView.
     */
    static public FragLegend newInstance(int actionBarHeight) {
        FragLegend fragment = new FragLegend();
        Bundle args = new Bundle();
        args.putInt(APP_BAR_HEIGHT, actionBarHeight);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @NonNull ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.frag_legend, container, false);


        getActivity().setTitle(R.string.map_legend);
        actionBarHeight = getArguments().getInt(APP_BAR_HEIGHT);

        ivLegend = rootView.findViewById(R.id.ivLegend);
        ivLegend.setOnTouchListener(this);
        // Posted so it runs after layout; before that getWidth returns 0 and initialScale would be
        // 0.
        ivLegend.post(new Runnable() {

                          @Override
                          public void run() {
                              initImage();
                          }
                      }
        );

        return rootView;
    }


    private void initImage() {

        matrix.getValues(matrixValues);

        imageWidth = ivLegend.getDrawable().getIntrinsicWidth();
        imageHeight = ivLegend.getDrawable().getIntrinsicHeight();
        // For a view 1080 px wide and an image 540 px wide, initialScale is 2, giving zoomMin 2
        // and zoomMax 6.
        initialScale = (float) ivLegend.getWidth() / imageWidth;

        xMin = 0.1f * imageWidth;
        xMax = 0.9f * imageWidth;
        yMin = 0.1f * imageHeight;
        yMax = 0.9f * imageHeight;

        viewWidth = getResources().getDisplayMetrics().widthPixels;
        viewHeight = getResources().getDisplayMetrics().heightPixels;

        // Translate then scale about the top centre maps image x to s*(x - w/2) + W/2, so with s =
        // W/w the image spans 0 to W with its top at y 0.
        matrix.setTranslate(
                (float) ivLegend.getWidth() / 2 - imageWidth / 2,
                0);
        matrix.postScale(
                initialScale, initialScale,
                (float) ivLegend.getWidth() / 2,
                0);

        zoomMin = initialScale;
        zoomMax = initialScale * MAX_SCALE;

        ivLegend.setImageMatrix(matrix);
        matrix.getValues(matrixValues);
    }


    public boolean onTouch(View v, MotionEvent event) {

        // Masking strips the pointer index so second-finger down and up events match their cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                matrixSave.set(matrix);
                start.set(event.getX(), event.getY());
                mode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Zoom starts only when the fingers are over 10 px apart, keeping oldDist away
                // from zero before it is used as a divisor.
                oldDist = spacing(event);
                if (oldDist > 10f) {
                    matrixSave.set(matrix);
                    midPoint(mid, event);
                    mode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting either finger ends the gesture, and moves are ignored until a fresh
                // first-finger press sets DRAG again.
                mode = NONE;
                break;
            case MotionEvent.ACTION_UP:
                mode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    matrix.set(matrixSave);
                    matrix.getValues(matrixValues);
                    matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                } else if (mode == ZOOM) {
                    float newDist = spacing(event);
                    if (newDist > 10f) {
                        // Ratio to the distance at pinch start: fingers 100 px apart spreading to
                        // 150 px give 1.5 times the snapshot's scale.
                        localScale = newDist / oldDist;
                        matrix.set(matrixSave);
                        matrix.getValues(matrixValues);
                        matrix.postScale(localScale, localScale, mid.x, mid.y);
                    }
                }
                break;
        }
        // Zoom limits are applied before drag limits, so the drag bounds use the clamped scale.
        limitZoom(matrix);
        limitDrag(matrix);
        ivLegend.setImageMatrix(matrix);
        matrix.getValues(matrixValues);
        return true; // indicate event was handled
    }


    private float spacing(MotionEvent event) {
        // Straight-line distance between the first two pointers; called only for events that have
        // a second pointer.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }


    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }


    /**
     * Each scale component is clamped on its own while translation is left untouched; a scale of 7
     * with zoomMax 6 becomes 6.
     */
    private void limitZoom(Matrix matrix) {
        matrix.getValues(matrixValues);
        if (matrixValues[Matrix.MSCALE_X] > zoomMax) {
            matrixValues[Matrix.MSCALE_X] = zoomMax;
        } else if (matrixValues[Matrix.MSCALE_X] < zoomMin) {
            matrixValues[Matrix.MSCALE_X] = zoomMin;
        }
        if (matrixValues[Matrix.MSCALE_Y] > zoomMax) {
            matrixValues[Matrix.MSCALE_Y] = zoomMax;
        } else if (matrixValues[Matrix.MSCALE_Y] < zoomMin) {
            matrixValues[Matrix.MSCALE_Y] = zoomMin;
        }
        matrix.setValues(matrixValues);
    }


    private void limitDrag(Matrix matrix) {

        matrix.getValues(matrixValues);

        // With a 1080 px screen, a 540 px image and scale 3, xMin is 1080 - 1620 = -540, so
        // translation stays within [-540, 0]. Vertical bounds also subtract 1.3 action bar
        // heights, and both axes use the X scale.
        xMin = viewWidth - imageWidth * matrixValues[Matrix.MSCALE_X];
        xMax = 0;
        yMin = viewHeight - actionBarHeight*1.3f - imageHeight * matrixValues[Matrix.MSCALE_X];
        yMax = 0;

        if (matrixValues[Matrix.MTRANS_X] > xMax) {
            matrixValues[Matrix.MTRANS_X] = xMax;
        } else if (matrixValues[Matrix.MTRANS_X] < xMin) {
            matrixValues[Matrix.MTRANS_X] = xMin;
        }
        if (matrixValues[Matrix.MTRANS_Y] > yMax) {
            matrixValues[Matrix.MTRANS_Y] = yMax;
        } else if (matrixValues[Matrix.MTRANS_Y] < yMin) {
            matrixValues[Matrix.MTRANS_Y] = yMin;
        }

        matrix.setValues(matrixValues);
    }

}

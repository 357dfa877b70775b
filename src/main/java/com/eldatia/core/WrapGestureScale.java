package com.eldatia.core;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class WrapGestureScale {
    static {
        // Loading this class fails if ScaleGestureDetector cannot be found. That makes
        // checkAvailable() return true only when scale gestures are usable, and throw otherwise.
        try {
            Class.forName("android.view.ScaleGestureDetector");
        } catch( Exception e ){
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static boolean checkAvailable(){
        return true;
    }


    // Callback class for receiving scale gesture events
    public static abstract class GestureCallback {
        /**
         * Callback function for "scale start" event. The default implementation
         * does nothing.
         *
         * @param focusX X coordinate of the midpoint of the gesture scale motion.
         * @param focusY Y coordinate of the midpoint of the gesture scale motion.
         */
        public void beginScale( float focusX, float focusY ){}

        /**
         * Callback function for "scale change" event.
         *
         * @param scaleFactor Relative scale adjustment for specified focus point
         * @param focusX X coordinate of the midpoint of the gesture scale motion.
         * @param focusY Y coordinate of the midpoint of the gesture scale motion.
         */
        public abstract void adjustScale( float scaleFactor, float focusX, float focusY );

        /**
         * Callback function for "scale end" event. The default implementation
         * does nothing.
         *
         */
        public void endScale(){}
    }

    private ScaleGestureDetector sgd;
    private MotionEvent motionEvent;

    /**
     * The raw event is exposed only while the detector handles it, so GestureCallback methods can
     * read it through getTouchEvent(). At all other times it is null.
     */
    public boolean onTouchEvent( MotionEvent e ){
        motionEvent = e;
        boolean result = sgd.onTouchEvent( e );
        motionEvent = null;

        return result;
    }

    public MotionEvent getTouchEvent(){
        return motionEvent;
    }

    public WrapGestureScale( Context context, final GestureCallback gc ){
        ScaleGestureDetector.OnScaleGestureListener onScaleGestureListener =
            new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale( ScaleGestureDetector sgd ) {
                gc.adjustScale( sgd.getScaleFactor(), sgd.getFocusX(), sgd.getFocusY() );
                // Returning false makes the detector keep accumulating, so each scale factor is
                // relative to the span when the gesture began, not to the previous event.
                return false;
            }

            @Override
            public boolean onScaleBegin( ScaleGestureDetector sgd ) {
                gc.beginScale( sgd.getFocusX(), sgd.getFocusY() );
                // true accepts the gesture, so onScale and onScaleEnd will follow.
                return true;
            }

            @Override
            public void onScaleEnd( ScaleGestureDetector sgd ) {
                gc.endScale();
            }
        };

        sgd = new ScaleGestureDetector( context, onScaleGestureListener );
    }

}

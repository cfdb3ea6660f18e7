/*
 * Hosts the new-post camera fragment in a fullscreen window that ignores the sensor for screen
 * orientation and tracks device tilt itself. While resumed, a listener sorts each reading into one
 * of four orientations; when that changes, changeRotation turns it into degrees and hands them to
 * the fragment created by SingleFragmentActivity.
 */
package fm.finch.thtclub;

import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import fm.finch.fragments.NewPostCameraFragment;

public class NewPostCameraActivity extends SingleFragmentActivity {

    private static final String TAG = "NewPostCameraActivity";

    private static final int ORIENTATION_PORTRAIT_NORMAL = 1;
    private static final int ORIENTATION_PORTRAIT_INVERTED = 2;
    private static final int ORIENTATION_LANDSCAPE_NORMAL = 3;
    private static final int ORIENTATION_LANDSCAPE_INVERTED = 4;

    private OrientationEventListener mOrientationEventListener;
    /**
     * Starts at -1, which matches no orientation constant, so the first reading always counts as a
     * change and the fragment gets an initial rotation.
     */
    private int mOrientation = -1;

    @Override
    protected NewPostCameraFragment createFragment() {
        return new NewPostCameraFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView();
        // Sensor-driven rotation is turned off so the layout does not turn with the device; the
        // listener below reports tilt instead.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // The listener is built once, on the first resume, and reused; onPause only disables it.
        if (mOrientationEventListener == null) {
            mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

                @Override
                public void onOrientationChanged(int orientation) {
                    int lastOrientation = mOrientation;

                    // Readings are degrees: 315 to 44 is portrait, 225 to 314 landscape, 135 to
                    // 224 inverted portrait, and the rest, 45 to 134, inverted landscape.
                    if (orientation >= 315 || orientation < 45) {
                        if (mOrientation != ORIENTATION_PORTRAIT_NORMAL) {
                            mOrientation = ORIENTATION_PORTRAIT_NORMAL;
                        }
                    } else if (orientation < 315 && orientation >= 225) {
                        if (mOrientation != ORIENTATION_LANDSCAPE_NORMAL) {
                            mOrientation = ORIENTATION_LANDSCAPE_NORMAL;
                        }
                    } else if (orientation < 225 && orientation >= 135) {
                        if (mOrientation != ORIENTATION_PORTRAIT_INVERTED) {
                            mOrientation = ORIENTATION_PORTRAIT_INVERTED;
                        }
                    } else { // orientation < 135 && orientation >= 45
                        if (mOrientation != ORIENTATION_LANDSCAPE_INVERTED) {
                            mOrientation = ORIENTATION_LANDSCAPE_INVERTED;
                        }
                    }

                    // Only a change of range reaches the fragment, so small tilts within one range
                    // cause no calls.
                    if (lastOrientation != mOrientation) {
                        changeRotation(mOrientation, lastOrientation);
                    }
                }
            };
        }
        // On devices that cannot detect orientation the listener stays off and no rotation is ever
        // sent.
        if (mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        }
        super.onResume();
    }

    private void changeRotation(int orientation, int lastOrientation) {

        int degrees = 0;
        // Example: a reading of 270 is landscape normal, so 0 degrees is sent; a reading of 10 is
        // portrait normal, so 90.
        switch (orientation) {
            case ORIENTATION_PORTRAIT_NORMAL:
                degrees = 90;
                Log.v("CameraActivity", "Orientation = 90");
                break;

            case ORIENTATION_PORTRAIT_INVERTED:
                degrees = 270;
                Log.v("CameraActivity", "Orientation = 270");
                break;

            case ORIENTATION_LANDSCAPE_NORMAL:
                degrees = 0;
                Log.v("CameraActivity", "Orientation = 0");

                break;
            case ORIENTATION_LANDSCAPE_INVERTED:
                degrees = 180;
                Log.v("CameraActivity", "Orientation = 180");
                break;
        }

        if (fragment != null)
            fragment.orientationChange(degrees);

    }

    @Override
    protected void onPause() {
        mOrientationEventListener.disable();
        super.onPause();
    }
}

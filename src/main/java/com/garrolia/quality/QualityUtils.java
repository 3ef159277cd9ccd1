/*
 * Helpers that read the default display's supported modes and ask the activity window to switch to
 * one of them, chosen either by refresh rate or by mode id. Both setters look the mode up, set
 * preferredDisplayModeId on the window's layout params, and post setAttributes to the UI thread.
 * The switch therefore happens after the method has already returned the previous mode id.
 */
package com.garrolia.quality;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

public class QualityUtils {

    public static final String TAG = QualityUtils.class.getCanonicalName();

    /**
     * Holds one entry per supported mode, in the same order; the same rate can repeat when modes
     * differ only in resolution.
     */
    public static float[] GetAvailableRefreshRates(Context context){
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display.Mode[] supportedModes = windowManager.getDefaultDisplay().getSupportedModes();
        float[] ret = new float[supportedModes.length];
        for (int i = 0; i < supportedModes.length; ++i) {
            ret[i] = supportedModes[i].getRefreshRate();
        }

        return ret;
    }

    private static Display.Mode findBestDisplayMode(Activity activity, int requestedRefreshRate) {

        Display display = activity.getWindowManager().getDefaultDisplay();
        Display.Mode[] modes = display.getSupportedModes();
        for (Display.Mode mode : modes) {
            // small bias so rates like 59.94 match 60
            if (requestedRefreshRate == Math.round(mode.getRefreshRate() + 0.1f)) {
                return mode;
            }
        }
        return null;
    }

    public static int SetRefreshRate(final Activity activity, int refreshRate) {
        Display.Mode currentMode = activity.getWindowManager().getDefaultDisplay().getMode();
        // The returned value is the mode id before any change, including when no mode matches or
        // the display is already in the best mode.
        int result = currentMode.getModeId();
        final Display.Mode bestMode = findBestDisplayMode(activity, refreshRate);
        if (bestMode != null) {
            Log.i(TAG, String.format("*** Best refresh mode is: %s/%s", bestMode.getModeId(), bestMode.getRefreshRate()));
            if (currentMode.getModeId() != bestMode.getModeId()) {
                Log.i(TAG, String.format("*** Attempting to change refresh rate from %s/%s",
                        currentMode.getModeId(), currentMode.getRefreshRate()));

                WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                params.preferredDisplayModeId = bestMode.getModeId();

                Window window = activity.getWindow();

                // setAttributes is posted rather than called here so that it runs on the UI
                // thread; the lambda captures the params object, which is already modified.
                activity.runOnUiThread(
                        () -> {
                            Log.i(TAG, String.format("*** UiThread apply mode to %s/%s",
                                    bestMode.getModeId(), bestMode.getRefreshRate()));
                            window.setAttributes(params);
                        });

            } else {
                Log.i(TAG, "Display is already in best mode");
            }
        } else {
            Log.i(TAG, "*** Unable to find display mode for refresh rate: ");
        }

        return result;
    }

    public static int SetRefreshRateMode(final Activity activity, int modeId) {
        // -1 is returned only when modeId is not among the supported modes; otherwise the result
        // is the previous mode id.
        int result = -1;
        final Display display = activity.getWindowManager().getDefaultDisplay();
        Display.Mode currentMode = display.getMode();
        for (final Display.Mode mode : display.getSupportedModes())
        {
            if (mode.getModeId() == modeId) {
                result = currentMode.getModeId();

                Log.i(TAG, String.format("*** Attempting to change mode to %s/%s", mode.getModeId(), mode.getRefreshRate()));

                WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                params.preferredDisplayModeId = modeId;

                Window window = activity.getWindow();
                activity.runOnUiThread(
                        () -> {
                            Log.i(TAG, String.format("*** UiThread apply mode to %s/%s",
                                    mode.getModeId(), mode.getRefreshRate()));
                            window.setAttributes(params);
                        });

                return result;
            }
        }

        Log.i(TAG, String.format("*** Unable to find mode with id = %s", modeId));
        return result;
    }
}

package com.quarotor.branded.helper;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;

public class Utility {

    /** The app's settings file and its station-directory setting. */
    public static final String SETTINGS = "branded_settings";
    public static final String SETTING_RADIOPUP = "radiopup";

    /**
     * True when the app is a station directory (many stations, by market and genre), false when it
     * is one station with its podcasts. The setting defaults to R.bool.radiopup.
     */
    public static boolean isRadiopup() {
        // A stored setting wins; the R.bool.radiopup resource only applies while none has been
        // stored.
        Context context = BrandedApplication.getContext();
        return context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
                .getBoolean(SETTING_RADIOPUP, context.getResources().getBoolean(R.bool.radiopup));
    }

    /** True while the device runs in car mode, as with Android Auto. */
    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // A missing UiModeManager counts as not being in car mode.
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }
}

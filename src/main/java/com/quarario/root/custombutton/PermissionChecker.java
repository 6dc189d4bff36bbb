package com.quarario.root.custombutton;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Tells which of the two permissions the app needs are granted.
 */
public class PermissionChecker {
    public static boolean isDialogNeed(Context context){
        return !isDrawOverlayOn(context) || !isAccSetOn(context);
    }

    // Below Android 6 the overlay permission is granted at install.
    public static boolean isDrawOverlayOn(Context context){
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    // On when CBAccService is among the enabled services, a ':'-separated list of components.
    public static boolean isAccSetOn(Context context){
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if(enabled == null){
            return false;
        }
        ComponentName service = new ComponentName(context, CBAccService.class);
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(enabled);
        for(String name : splitter){
            if(service.equals(ComponentName.unflattenFromString(name))){
                return true;
            }
        }
        return false;
    }
}

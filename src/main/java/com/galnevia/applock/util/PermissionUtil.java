/*
 * Decides whether LockAppService is switched on by searching the secure setting that lists the
 * enabled accessibility services.
 */
package com.galnevia.applock.util;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

import com.galnevia.applock.service.LockAppService;

public class PermissionUtil {

    /**
     * True only when the system's list of enabled accessibility services holds LockAppService.
     */
    public static boolean isAccessibilitySettingsOn(Context context) {
        String enabledServices = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // A null setting means there is no list to search, so the service counts as off.
        if (enabledServices == null) {
            return false;
        }
        ComponentName lockAppService = new ComponentName(context, LockAppService.class);
        // The setting is a colon-separated list of flattened component names, for example
        // "com.other/.Reader:com.galnevia.applock/.service.LockAppService". Parsing each entry
        // into a ComponentName lets the short ".service..." form match the full class name.
        for (String service : enabledServices.split(":")) {
            if (lockAppService.equals(ComponentName.unflattenFromString(service))) {
                return true;
            }
        }
        return false;
    }
}

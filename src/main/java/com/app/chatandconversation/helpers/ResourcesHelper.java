/*
 * Resolves a string resource by its name at run time.
 */
package com.app.chatandconversation.helpers;

import android.content.Context;

public class ResourcesHelper {

    public static String getStringResourceByKey(Context context, String key) {
        // getIdentifier returns 0 for an unknown key, and getString(0) then throws
        // Resources.NotFoundException.
        int resourceId = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return context.getResources().getString(resourceId);
    }

}

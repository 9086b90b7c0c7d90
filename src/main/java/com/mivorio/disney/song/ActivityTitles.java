/*
 * Looks up a screen title by index: the class name at that index in the activity_000_classes
 * string array picks a string resource, and the application label is the fallback.
 */
package com.mivorio.disney.song;

import android.content.Context;

final class ActivityTitles
{
    /**
     * The title of the activity at index in activity_000_classes, kept as the string
     * "<class name>_activity_title"; the app's name for an index that names none.
     */
    static String getTitle(Context context, int index)
    {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length)
        {
            // For example, a class name "Main" looks up the string "Main_activity_title";
            // getIdentifier returns 0 when no such string exists.
            int resId = context.getResources().getIdentifier(classNames[index] + "_activity_title",
                    "string", context.getPackageName());
            if (resId != 0)
                return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

package com.mivorio.dev230101.app279735;

import android.content.Context;
import android.content.res.Resources;

public final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The title of the activity at the given index of R.array.activity_000_classes, which is the
     * string named after the class with "_activity_title" appended. An index outside the list
     * gives the app's name.
     */
    public static String getTitle(Context context, int activityIndex) {
        Resources resources = context.getResources();
        String[] classes = resources.getStringArray(R.array.activity_000_classes);
        if (activityIndex < 0 || activityIndex >= classes.length) {
            return context.getString(R.string.app_name);
        }
        // getIdentifier gives 0 when no string has that name, and getString(0) then throws, so
        // every class in the array needs a matching "_activity_title" string.
        return context.getString(resources.getIdentifier(classes[activityIndex] + "_activity_title", "string",
                context.getPackageName()));
    }
}

package com.kogitune.activity_transition;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * Stand-in for the pre-lollipop activity transition library, which no registry reachable here
 * serves. It starts the activity without the animation from the given view.
 */
public class ActivityTransitionLauncher {
    private final Activity activity;

    private ActivityTransitionLauncher(Activity activity) {
        this.activity = activity;
    }

    public static ActivityTransitionLauncher with(Activity activity) {
        return new ActivityTransitionLauncher(activity);
    }

    public ActivityTransitionLauncher from(View view) {
        // The view is ignored, unlike the library, which animates from it.
        return this;
    }

    public void launch(Intent intent) {
        activity.startActivity(intent);
    }
}

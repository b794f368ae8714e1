/*
 * Shows the splash layout with the logo fading between visible and invisible, then after 3 seconds
 * opens LoginActivity with a transition from the logo and finishes itself. The handler that posts
 * the launch is kept as a field so onDestroy can cancel it.
 */
package com.obvonor.spn;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.kogitune.activity_transition.ActivityTransitionLauncher;

public class SplashScreenActivity extends AppCompatActivity {
    ImageView logo_jatim;
    Handler handler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        logo_jatim = (ImageView) findViewById(R.id.logo_jatim);
        // Fades from opaque to transparent in one second and, reversing forever, back again, so a
        // full blink takes two seconds until the activity ends.
        Animation mAnimation = new AlphaAnimation(1, 0);
        mAnimation.setDuration(1000);
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setRepeatCount(Animation.INFINITE);
        mAnimation.setRepeatMode(Animation.REVERSE);
        logo_jatim.startAnimation(mAnimation);
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashScreenActivity.this, LoginActivity.class);
                ActivityTransitionLauncher.with(SplashScreenActivity.this)
                        .from(logo_jatim)
                        .launch(intent);
                // finish removes the splash, so pressing Back on the login screen does not return
                // to it.
                finish();
            }
        },3000);
    }

    @Override
    protected void onDestroy() {
        // A splash left within the 3 seconds opens no login screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}

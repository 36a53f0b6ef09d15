/*
 * Runs the app once in Robolectric and asserts nothing, so its printed output is the result. It
 * opens MainActivity and calls ativarAlerta with the cargo, cidade and habilidades system
 * properties, which are empty strings when unset. It then prints one line per posted notification
 * with the title, the text and what a tap opens.
 */
package com.selroria.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start here, with Robolectric as its Android host (see README): opens MainActivity,
 * activates the alert as the page's button would, prints each notification and what its tap opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // Has to come before the activity is built, so that the WorkManager that agendar reaches
        // is this test instance, which runs work synchronously.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        // WorkManager runs the first daily check as soon as ativarAlerta schedules it.
        Robolectric.buildActivity(MainActivity.class).setup().get().ativarAlerta(System.getProperty("cargo", ""),
                System.getProperty("cidade", ""), System.getProperty("habilidades", ""));

        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // The intent saved in the notification's PendingIntent is what a tap would launch.
            Intent abrir = shadowOf(n.contentIntent).getSavedIntent();
            System.out.println(n.extras.getString(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getString(Notification.EXTRA_TEXT) + " | toque abre "
                    + (abrir.getComponent() == null ? abrir.getDataString() : abrir.getComponent().getClassName()));
        }
    }
}

package com.lordezo.meriam;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertFalse;

/**
 * Starts the app as a user would: opens every launcher screen of the manifest, prints what it
 * shows and writes a picture of it to target/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void opensEveryLauncherScreen() throws Exception {
        assertFalse(host.launcherScreens().isEmpty());
        for (Class<? extends Activity> screen : host.launcherScreens()) {
            Activity activity = host.launch(screen).get();
            System.out.println("== " + activity.getTitle());
            for (String text : AppHost.texts(activity.getWindow().getDecorView())) {
                System.out.println("   " + text);
            }
            File png = new File("target", screen.getSimpleName() + ".png");
            AppHost.screenshot(activity, png);
            System.out.println("   picture: " + png);
        }
    }
}

package com.example.tiot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as it runs here: Robolectric stands in for the phone. MainActivity is started from
 * the launcher intent of the manifest, then each button of its menu is pressed and the screen it
 * opens is started. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws ClassNotFoundException {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.example.tiot");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Prints the activity's title and the class that the launcher intent names.
        System.out.println("Started " + main.getTitle() + ": " + launcher.getComponent().getClassName());

        ViewGroup menu = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < menu.getChildCount(); i++) {
            // Every child of the menu must be a Button, or this cast fails.
            Button button = (Button) menu.getChildAt(i);
            button.performClick();
            // The intent this click started; a button that starts nothing ends the run here.
            Intent intent = shadowOf(main).getNextStartedActivity();
            Class<? extends Activity> screenClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // Started with the button's own intent through the full create, start and resume.
            Activity screen = Robolectric.buildActivity(screenClass, intent).setup().get();
            System.out.println("[" + button.getText() + "] opens " + screen.getClass().getSimpleName());
        }
    }
}

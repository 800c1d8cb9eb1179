/*
 * Acts as a home screen under Robolectric: it asks the package manager for this package's
 * MAIN/LAUNCHER activities, keeps the entry whose label equals the application label, and builds
 * that activity. It then polls until the splash finishes, takes the intent the splash started from
 * the activity shadow, and builds that activity in turn. With the second activity open, it prints
 * the R.id.time text and the options menu titles. Last, it draws the laid-out decor view into a
 * bitmap and writes it as a PNG.
 */
package ankit.developer.unknowns.screenwakeupapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric plays Android, and this plays the launcher. It opens the app's launch
 * activity, lets the splash pass, opens what the splash asked for, then prints the main screen and
 * saves its picture as target/main-screen.png. Run: mvn -q test -Dtest=LauncherStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStart {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageManager packages = app.getPackageManager();
        // The query is limited to this app's package, so it lists only the app's own launcher
        // entries, which is the same query a home screen makes.
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        Intent launch = null;
        // The app has two launcher entries; the user taps the one named like the app.
        for (ResolveInfo entry : packages.queryIntentActivities(query, 0)) {
            CharSequence label = entry.loadLabel(packages);
            System.out.println("Launcher entry: " + label + " (" + entry.activityInfo.name + ")");
            // The loop does not break, so if several entries carry the application label, the last
            // one wins.
            if (label.equals(app.getApplicationInfo().loadLabel(packages))) {
                // Copying the query keeps its action and category, so the opened activity receives
                // a real launcher intent with an explicit class added.
                launch = new Intent(query).setClassName(app, entry.activityInfo.name);
            }
        }
        Activity splash = open(launch);
        System.out.println("Launched " + splash.getClass().getSimpleName());
        // Polls every 100 ms, at most 100 times, so it waits about 10 seconds; if the splash never
        // finishes, the null check below reports it.
        for (int i = 0; i < 100 && !splash.isFinishing(); i++) {
            Thread.sleep(100);
        }
        // getNextStartedActivity removes the intent from the shadow's queue as it returns it.
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("the splash started nothing");
        }
        Activity main = open(next);
        System.out.println("Opened " + main.getClass().getSimpleName());
        System.out.println("Text: " + ((TextView) main.findViewById(R.id.time)).getText());
        View screen = main.getWindow().getDecorView();
        // The PopupMenu is never shown; it only supplies an empty Menu for onCreateOptionsMenu to
        // fill.
        Menu menu = new PopupMenu(main, screen).getMenu();
        main.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle());
        }
        // setup() has laid the decor view out, so it has a size; Bitmap.createBitmap throws if the
        // width or height is 0.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // A relative path resolves against the working directory, and FileOutputStream fails if
        // the target folder does not exist.
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    /** Starts the activity that the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component, because getComponent() is read without a
        // null check.
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() drives create, start, postCreate, resume and visible, so the activity's views
        // are laid out when this returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}

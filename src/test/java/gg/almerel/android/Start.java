package gg.almerel.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The program's start on the Robolectric host (README): `mvn -q test -Dtest=Start`. Starts
 * MainActivity (or, with -Dstart.activity=development, DevelopmentGameActivity the way the lobby
 * starts it), runs the optional -Dstart.steps (README), prints the screen's texts top to bottom
 * and writes its picture to target/start/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Start {
    @Test public void start() throws Exception {
        Screen.standIns();
        // With the property unset, the split yields one empty step, and both passes skip it.
        String[] steps = System.getProperty("start.steps", "").split(";");
        // The server's data comes first: the app cannot make it (characters need real game files).
        Map<String, String> profiles = new HashMap<>();
        // character steps remember the returned profile id under the character name, so a later
        // progress step can name the character; progress takes an optional fifth number that
        // defaults to 0.
        for (String step : steps) {
            // Splitting on colon, equals or comma turns "character:acct,Red,kanto,nuzlocke" into
            // [character, acct, Red, kanto, nuzlocke], so value[1] is the first field after the
            // prefix.
            String[] value = step.trim().split("[:=,]");
            if (step.trim().startsWith("account:")) ServerStandIn.start().putAccount(value[1], value[2]);
            else if (step.trim().startsWith("character:")) profiles.put(value[2], ServerStandIn.start()
                    .putCharacter(value[1], value[2], value[3], value.length > 4 && "nuzlocke".equals(value[4])));
            else if (step.trim().startsWith("progress:")) ServerStandIn.start().putProgress(
                    profiles.get(value[1]), Integer.parseInt(value[2]), Integer.parseInt(value[3]),
                    Integer.parseInt(value[4]), value.length > 5 ? Integer.parseInt(value[5]) : 0);
            else if (step.trim().startsWith("update:")) ServerStandIn.start().putUpdate(
                    Integer.parseInt(value[1]), "0.7." + value[1], "Version " + value[1] + " is ready.");
            else if (step.trim().startsWith("admin:")) ServerStandIn.start().putAdmin(value[1]);
            else if (step.trim().startsWith("present:")) ServerStandIn.start().putPresent(ServerStandIn.start().profileOf(value[1]), 0);
            else if (step.trim().startsWith("gift:")) ServerStandIn.start().putGift(ServerStandIn.start().profileOf(value[1]));
        }
        // Only the value development builds DevelopmentGameActivity with development_mode set; any
        // other value, or none, builds MainActivity.
        Activity activity = "development".equals(System.getProperty("start.activity"))
                ? Robolectric.buildActivity(DevelopmentGameActivity.class,
                        new Intent(RuntimeEnvironment.getApplication(), DevelopmentGameActivity.class)
                                .putExtra("development_mode", true)).setup().get()
                : Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives the first screen five seconds of app time before it is printed as "start".
        Screen.settle(5_000);
        show("start", activity);
        for (String step : steps) {
            step = step.trim();
            // Seed steps were handled before the activity existed and are skipped here; only tap,
            // card and type steps reach the settle and print below, because every other branch
            // continues or throws.
            if (step.startsWith("tap:")) Screen.tap(activity, step.substring(4).trim());
            else if (step.startsWith("card:")) Screen.tapCard(activity, step.substring(5).trim());
            else if (step.startsWith("type:")) {
                // The limit of 2 keeps any later '=' in the typed text, so "type:Password=a=b"
                // types "a=b" into the Password field.
                String[] field = step.substring(5).split("=", 2);
                Screen.type(activity, field[0].trim(), field[1]);
            } else if (step.matches("(account|character|progress|update|admin|present|gift):.*")) continue;
            else if (!step.isEmpty()) throw new IllegalArgumentException("Unknown step: " + step);
            else continue;
            Screen.settle(3_000);
            show(step, activity);
        }
        // Screen.top picks the latest showing dialog's window over the activity's, so an open
        // dialog is what gets pictured.
        View window = Screen.top(activity);
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File out = new File("target/start/main.png");
        // Creates target/start when it does not exist yet, so the stream can open the file.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Picture: " + out.getAbsolutePath());
    }

    private static void show(String title, Activity activity) {
        System.out.println("--- " + title);
        for (String line : Screen.texts(Screen.top(activity))) System.out.println(line);
        // Items of a showing popup menu are printed separately, because texts reads only the top
        // window's views.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        if (menu != null && Shadows.shadowOf(menu).isShowing())
            for (int i = 0; i < menu.getMenu().size(); i++)
                System.out.println("[" + menu.getMenu().getItem(i).getTitle() + "] (menu)");
        // What the app hands to another app (a browser, the document picker), which this host lacks.
        Intent intent;
        // Drains every started intent but prints only implicit ones, those with no component: the
        // last segment of the action in lower case, then the data URI or else the MIME type, so a
        // VIEW of a link prints "→ view" and the link.
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (intent.getComponent() == null) System.out.println("→ " + intent.getAction().substring(
                    intent.getAction().lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) + " "
                    + (intent.getData() != null ? intent.getData() : intent.getType()));
    }
}

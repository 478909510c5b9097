package plus.sbs.DeshExpressPro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/** The start: `mvn -q test -Dtest=Launcher` runs the app's launcher against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        // The backend listens on port 8077 for this run only; the finally block stops it even when
        // the launch or a write throws.
        Backend backend = Backend.start(8077);
        try {
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity activity = null;
            // Follows each activity that starts another until one starts nothing, so `activity`
            // ends as the screen a user would be left on. There must be a launch intent, or
            // `activity` stays null below.
            while (intent != null) {
                activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().get();
                // Null when the activity started nothing, which ends the loop.
                intent = shadowOf(activity).getNextStartedActivity();
            }
            View root = activity.getWindow().getDecorView();
            // Runs before measuring, so hidden tab content takes no space in the layout.
            showCurrentTabs(root);
            // Measure and layout use the same 1080x1920 size, so the drawing fills the bitmap
            // exactly.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            // ARGB_8888 takes 4 bytes a pixel: 1080 * 1920 * 4 = 8,294,400 bytes.
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/launcher.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Activity: " + activity.getClass().getName());
            System.out.println("Screen: " + png.getPath());
            printTexts(root);
        } finally {
            backend.stop();
        }
    }

    /** Robolectric's TabHost shadow keeps every tab's content shown; show only the current tab, as a phone does. */
    private static void showCurrentTabs(View view) {
        if (view instanceof TabHost) {
            TabHost tabHost = (TabHost) view;
            for (int i = 0; i < tabHost.getTabContentView().getChildCount(); i++) {
                // Only the tab at the current index stays visible; every sibling is GONE.
                tabHost.getTabContentView().getChildAt(i).setVisibility(i == tabHost.getCurrentTab() ? View.VISIBLE : View.GONE);
            }
        }
        // A TabHost is itself a ViewGroup, so tab hosts nested inside its tabs are handled too.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                showCurrentTabs(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void printTexts(View view) {
        // isShown is false when any ancestor is hidden, so a whole hidden tab's subtree is
        // skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // An empty field prints its hint in brackets. A field with neither text nor a hint
            // prints nothing.
            if (text.length() > 0) {
                System.out.println("  " + text);
            } else if (hint != null) {
                System.out.println("  [" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

package ru.galvarix.rbt;

import static ru.galvarix.rbt.AppTestSupport.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.galvarix.rbt.view.activity.FirstLaunchActivity;
import stubs.backend.BackendStub;

/**
 * The start command: `mvn -B test -Dtest=AppStart`. Starts the backend stand-in
 * (stubs.backend.BackendStub) on a free port, then the app as Android does (the Application from
 * the manifest, then the launcher activity TabsActivity, then any activity it opens), prints the
 * texts on each screen and writes target/start.png of the last one. On a first launch the app
 * opens the region choice; there it taps the region named by -Dstart.region (e.g.
 * -Dstart.region=Москва) and Save, or else Skip, as a user would, and so ends on the tabs.
 * -Dstart.region=none stays on the region choice.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendStub backend = startBackend();
        try {
            System.out.println("Backend stand-in: http://127.0.0.1:" + backend.port());
            Activity activity = startTabs();
            // The empty default means Skip, "none" means stay, and any other value is searched as
            // text among the regions.
            String region = System.getProperty("start.region", "");
            // Three hops bound the chain, so screens that keep opening others cannot loop forever.
            for (int hop = 0; hop < 3; hop++) {
                show(activity);
                Activity next = startNext(activity);
                // The region choice is made only when the first-launch screen started no activity
                // on its own.
                if (next == null && activity instanceof FirstLaunchActivity && !region.equals("none")) {
                    if (region.isEmpty()) {
                        click(activity.findViewById(R.id.bm_skip_button));
                    } else {
                        // The region list is opened first so the region's text is on screen for
                        // clickText; Save is pressed after choosing.
                        click(activity.findViewById(R.id.bm_call_list));
                        clickText(root(activity), region);
                        click(activity.findViewById(R.id.save_branch_button));
                    }
                    // Save or Skip asks for the next activity, which is picked up here.
                    next = startNext(activity);
                }
                if (next == null) {
                    break;
                }
                activity = next;
            }
            View decor = root(activity);
            // The qualifiers give 360×640 dp at xhdpi, so the decor view is about 720×1280 px.
            // Native graphics mode makes the drawing produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            stopBackend(backend);
        }
    }

    private static void show(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        System.out.print(screenTexts(root(activity)));
    }
}

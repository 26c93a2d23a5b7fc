/*
 * Starts the app here: the stand-in mirror (stubs/mirror) serving a small release and the GWSC
 * stand-in (stubs/gwsc) run on loopback, then LauncherActivity is launched under Robolectric,
 * the app's host on this machine. It prints what the screen shows and saves target/launcher.png;
 * then it opens the game screen and saves target/game.png, with the touch overlay drawing the
 * engine stand-in's controls.
 */
package start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    /** A release of the four files the game needs (random bytes) and a driver pack, in target/start-mirror. */
    static File release() throws Exception {
        File folder = new File("target/start-mirror");
        Random random = new Random(7);
        for (String name : new String[]{"common.rpf", "androida.rpf", "update/update.rpf", "update/update2.rpf"}) {
            File file = new File(folder, "files/" + name);
            file.getParentFile().mkdirs();
            byte[] data = new byte[256 * 1024];
            random.nextBytes(data);
            try (OutputStream out = new FileOutputStream(file)) { out.write(data); }
        }
        mirror.Mirror.driverPack(folder);
        return folder;
    }

    @Test
    public void launcher() throws Exception {
        tls.LoopbackTls.trust();
        mirror.Mirror mirror = new mirror.Mirror(release(), 47443);
        gwsc.Gwsc gwsc = new gwsc.Gwsc(47480);
        try {
            com.bratelio.fuzzy.LauncherActivity activity =
                    Robolectric.buildActivity(com.bratelio.fuzzy.LauncherActivity.class).setup().get();
            Thread.sleep(1500);
            ShadowLooper.idleMainLooper();
            View root = activity.getWindow().getDecorView();
            System.out.println("package " + activity.getPackageName());
            print(root);
            save(root, null, "target/launcher.png");
            System.out.println("screenshot: target/launcher.png");
            // The overlay asks the engine for its controls every frame; frames come as time passes.
            ShadowChoreographer.setPaused(true);
            com.bratelio.fuzzy.GTAVNativeActivity game =
                    Robolectric.buildActivity(com.bratelio.fuzzy.GTAVNativeActivity.class).setup().get();
            for (int frame = 0; frame < 10; frame++) ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Field overlay = game.getClass().getDeclaredField("overlay");
            overlay.setAccessible(true);
            save(game.getWindow().getDecorView(), (View) overlay.get(game), "target/game.png");
            System.out.println("screenshot: target/game.png");
        } finally {
            mirror.stop();
            gwsc.stop();
        }
    }

    /** The screen and, when given, the window drawn over it, into a PNG file. */
    static void save(View screen, View over, String path) throws Exception {
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        screen.draw(canvas);
        if (over != null && over.getWidth() == 0) over.layout(0, 0, screen.getWidth(), screen.getHeight());
        if (over != null) over.draw(canvas);
        try (OutputStream out = new FileOutputStream(path)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}

package com.lorbetix.mobilecarriers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.lorbetix.mobilecarrierspro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.LookupServer;

/**
 * The host's part of a start, Robolectric being the Android host here (run: mvn -B test -Dtest=Start):
 * gives the device's key store (FakeKeyStore), starts the lookup server of stubs/, points the app's LOOKUP_HOST setting at it, launches the manifest's
 * MAIN/LAUNCHER activity as the device does, and saves what shows as PNG screenshots under target/screens/:
 * the first-run intro, then the drawer home.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        FakeKeyStore.install();
        LookupServer server = LookupServer.start(LookupServer.DEFAULT_PORT);
        try {
            Application app = RuntimeEnvironment.getApplication();
            app.getSharedPreferences("PREFERENCE", 0).edit()
                    .putString("LOOKUP_HOST", "http://127.0.0.1:" + server.getPort()).commit();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity home = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            Intent intro = shadowOf(home).getNextStartedActivity();
            Activity introActivity = Robolectric.buildActivity(
                    Class.forName(intro.getComponent().getClassName()).asSubclass(Activity.class), intro).setup().get();
            save(introActivity, "1-intro.png");
            introActivity.findViewById(R.id.intro_btn_skip).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            save(home, "2-home.png");
        } finally {
            server.stop();
        }
    }

    private static void save(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

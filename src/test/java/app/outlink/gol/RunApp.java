package app.outlink.gol;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * The host's part: starts the manifest's launcher activity under Robolectric, as the device would, and writes a PNG of its
 * screen (system property "screenshot", default target/screenshots/app.png). Run with: mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    public static void main(String[] args) {
        JUnitCore.main(RunApp.class.getName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        // trust in the server stand-in's self-signed certificate, for a URL https://127.0.0.1:PORT in the settings
        HttpsURLConnection.setDefaultSSLSocketFactory(stubs.server.GolServer.tls().getSocketFactory());
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screenshot", "target/screenshots/app.png"));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}

package stubs.server;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;


import com.ralvotro.es.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command: the app launched as a user starts it, against the stub server. Prints the
 * home screen's texts and writes target/home.png. Not part of the default test run:
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        server.reset();
        System.out.println("[start] stub server " + server.url(""));
        MainActivity main = AppDriver.launch(new Intent(Intent.ACTION_MAIN));
        // home is up when the settings check (A62) and the home images have been answered
        File lastMenuImage = new File(main.getFilesDir(),
                "menu" + (server.data().getAsJsonObject("design").getAsJsonArray("MainMenuList").size() - 1) + ".png");
        AppDriver.waitFor(() -> server.calls("A62") > 0 && server.calls("A60") > 0 && lastMenuImage.exists(), 15000);
        AppDriver.settle();
        String screen = AppDriver.screenName(main);
        if (screen.equals("CouponView")) {
            // the popup coupon of the settings check: shown once; the home tab leads back home
            System.out.println("[start] popup coupon screen:");
            System.out.print(AppDriver.texts(main.getWindow().getDecorView()));
            AppDriver.tap(main.getTabFragment().getView(), "ホーム");
            AppDriver.waitFor(() -> AppDriver.screenName(main).equals("HomeView"), 5000);
            AppDriver.settle();
            screen = AppDriver.screenName(main);
        }
        assertTrue("home shows, not " + screen, screen.equals("HomeView"));

        System.out.println("[start] home screen:");
        System.out.print(AppDriver.texts(main.getWindow().getDecorView()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[start] dialog over home:");
            System.out.print(AppDriver.texts(dialog.getWindow().getDecorView()));
        }

        View root = main.getWindow().getDecorView();
        int w = 1080, h = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/home.png").getAbsoluteFile();
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream));
        }
        System.out.println("[start] wrote " + out);
    }
}

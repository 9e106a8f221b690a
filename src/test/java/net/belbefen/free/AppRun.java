/*
 * Starts the app against the local config server and prints every visible, non-empty text on home,
 * in view-tree order. It then draws the decor view into an ARGB bitmap and writes it as a PNG to
 * target/screen.png. The Config qualifier fixes a 360 by 640 dp xhdpi screen, so the image size is
 * the same on every run.
 */
package net.belbefen.free;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import net.belbefen.free.ui.vpn.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start command (README): starts the app from its launcher against the stand-in server,
 * prints the home screen's texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRun {
    @Test
    public void start() throws Exception {
        AppHost.prepare();
        UserInfo home = AppHost.startHome();
        View root = home.getWindow().getDecorView();
        print(root);
        // The decor view was laid out by setup, so its width and height are non-zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with all its children, even visible ones.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}

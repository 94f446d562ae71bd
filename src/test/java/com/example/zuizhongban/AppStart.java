/*
 * Launches MainTabActivity from a launcher intent under Robolectric with native graphics, then
 * lets the main looper and real time run side by side so background network work can finish. It
 * then draws the decor view into a bitmap saved as a PNG and walks the view tree to print every
 * visible, non-empty text.
 */
package com.example.zuizhongban;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.zuizhongban.activity.MainTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as a phone would: MyApplication, then MainTabActivity from its launcher intent.
 * Run with `mvn test -Dtest=AppStart -Dzuizhongban.server=http://127.0.0.1:18080`; it lets the main
 * looper run a few seconds, writes target/app-start.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class, launcher).setup().get();
        // 50 rounds of 100 ms of looper time plus 100 ms of real sleep give about five seconds of
        // each, so threads waiting on the server get real time and their posted results still run
        // on the main looper.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which setup() has already measured and
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("截图: " + png.getAbsolutePath());
        printTexts(root);
    }

    /**
     * Depth-first walk that returns at the first view not shown; because isShown also checks
     * ancestors, a hidden parent skips its whole subtree, and empty texts are never printed.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("屏幕文字: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

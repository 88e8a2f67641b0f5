/*
 * Builds MainActivity under Robolectric with native graphics and saves its window as
 * target/main-screen.png, so the main screen can be looked at without a device. The activity is
 * set up in full, its decor view is drawn into an ARGB_8888 bitmap of the laid-out size, and the
 * bitmap is written with PNG compression.
 */
package uk.co.beldevex.corelightdesk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import uk.co.beldevex.corelightdesk.home.ui.MainActivity;

/**
 * The host's part of starting the app: Robolectric runs MainActivity, and what its screen shows
 * is saved as a PNG. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        View screen = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        // Width and height come from the layout pass run by setup(); if either were zero,
        // createBitmap would throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory and made absolute so the printed location
        // can be opened directly; the target directory must already exist.
        File file = new File("target/main-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen saved to " + file);
    }
}

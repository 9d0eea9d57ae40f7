package xyz.dalnozo.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: runs the app in its host (Robolectric) against the stand-in server, waits for
 * the first screen, prints its visible texts and saves a picture of it as target/first-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstScreen {
    @Test public void show() throws Exception {
        Ui ui = Ui.guest();
        System.out.println("Stand-in server: " + Ui.SERVER.origin());
        System.out.println("First screen:");
        for (String text : ui.texts()) System.out.println("  " + text);
        View decor = ui.activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        File file = new File("target/first-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Picture: " + file.getAbsolutePath());
    }
}

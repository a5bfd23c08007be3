/*
 * Starts MainActivity through Robolectric's full lifecycle, makes it visible, reads the texts
 * under its window's decor view and checks that both titles appear. Native graphics mode then lets
 * the window be drawn into a real bitmap.
 */
package com.solneria.paraninewsongs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertTrue;

/**
 * The start: the launcher as the program opens it. It prints what the screen shows and saves a
 * picture of it to target/launcher.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    @Test
    public void launcherListsTheScreensByTitle() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        View root = launcher.getWindow().getDecorView();
        List<String> shown = texts(root);
        System.out.println("The launcher shows: " + shown);
        assertTrue(shown.contains("Parani New Songs"));
        assertTrue(shown.contains("New Songs"));

        // Measures and lays out the decor view at exactly 480 by 800 pixels, the size of the
        // bitmap below, so the drawing fills it.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or opening the stream throws; the stream is
        // closed even if compressing fails.
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved a picture of it to target/launcher.png");
    }
}

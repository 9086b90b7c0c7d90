/*
 * A single Robolectric test that drives the app through AppHost. It prints the title, the visible
 * rows, the now-playing line, the times, the seek bar's state and the player buttons, then draws
 * the window into a PNG.
 */
package com.mivorio.disney.song;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as a launcher would (README: mvn test -Dtest=AppRunner), prints what the screen
 * shows and saves a screenshot to target/screen.png. The normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner
{
    @Test
    public void run() throws Exception
    {
        // A new host clears the app's statics, so each run starts like a fresh process.
        AppHost host = new AppHost();
        Audio370489 activity = host.launchScreen();
        View root = activity.getWindow().getDecorView();

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.recyclerView;
        // Only rows laid out in the 800-pixel window are children, so a longer playlist prints
        // just the rows on screen.
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View row = list.getChildAt(i);
            System.out.println("Track " + (i + 1) + ": " + ((TextView) row.findViewById(android.R.id.text1)).getText()
                    + " - " + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        System.out.println("Time: " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText()
                + ", seek bar " + (((SeekBar) activity.findViewById(R.id.seekbar)).isEnabled() ? "enabled" : "disabled"));
        for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat})
        {
            View button = activity.findViewById(id);
            System.out.println("Button " + activity.getResources().getResourceEntryName(id) + ": "
                    + (button.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        }

        // NATIVE graphics mode makes draw fill real pixels; the size comes from launchScreen's
        // layout.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the write fails if the target folder
        // does not exist.
        try (OutputStream out = new FileOutputStream("target/screen.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}

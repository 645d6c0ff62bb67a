/*
 * Drives the activity on the tone microphone and checks its behaviour from outside. start sets the
 * tone, installs the microphone, runs the activity through setup and fills a menu. The monitor and
 * fft threads work in the background, so tests poll with await, which idles the main looper
 * between checks. Private statics are read through StartApp.staticField. Every thread ever seen is
 * kept in threads, so stop can pause the activity and join them all before the next test begins.
 */
package com.dalsalix.apps.MusiciansSpectrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioRecord;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusiciansSpectrumTest
{
    private ActivityController<MusiciansSpectrum> controller;
    private MusiciansSpectrum activity;
    private Menu menu;
    private final List<Thread> threads=new ArrayList<>();

    private void start( String tone )
    {
        // The property must be set before setup, because ToneMicrophone reads it when the activity
        // constructs its recorder.
        System.setProperty("tone", tone);
        ToneMicrophone.install();
        controller=Robolectric.buildActivity(MusiciansSpectrum.class).setup();
        activity=controller.get();
        // The RoboMenu filled by onCreateOptionsMenu gives select real items to find by id.
        menu=new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        keepThreads();
    }

    private void keepThreads()
    {
        // Called again after each resume and in stop, so threads replaced by a resume are joined
        // too; duplicates do no harm, since joining a finished thread returns at once.
        threads.add(activity.monitorThread);
        threads.add(activity.fftThread);
    }

    @After
    public void stop() throws InterruptedException
    {
        keepThreads();
        // Pausing releases the recorder, which ends the monitor thread; each join waits at most
        // five seconds and then simply returns.
        controller.pause();
        for( Thread thread : threads )
        {
            if (thread!=null) thread.join(5000);
        }
    }

    /** Idles the main looper until the condition holds, for at most five seconds. */
    private static boolean await( BooleanSupplier condition ) throws InterruptedException
    {
        // Sleeps 20 ms between rounds to give the background threads time, and returns false on
        // timeout so the caller's assertTrue fails instead of hanging.
        for( long end=System.currentTimeMillis()+5000; System.currentTimeMillis()<end; Thread.sleep(20) )
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    private static boolean hasPeakNear( double hz )
    {
        float[] fpeak=(float[])StartApp.staticField("fpeak");
        for( int i=0; i<(Integer)StartApp.staticField("nPeaks"); i++ )
        {
            // A peak counts as near hz when it lies within two bins of it.
            if (Math.abs(fpeak[i]-hz)<=2*MusiciansSpectrum.ipos2hz) return true;
        }
        return false;
    }

    private static int maxBin( float[] data )
    {
        // Starts at 1 so bin 0, the constant offset, never wins; if no bin is larger than bin 1,
        // the result is 1.
        int max=1;
        for( int i=1; i<data.length; i++ ) if (data[i]>data[max]) max=i;
        return max;
    }

    private static boolean alive( Thread thread )
    {
        return thread.isAlive();
    }

    private View content()
    {
        return ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private View graph()
    {
        // The graph is the first child of linLayout's first child, and the store buttons sit in
        // its second child; a changed layout makes these casts fail.
        return ((ViewGroup)activity.linLayout.getChildAt(0)).getChildAt(0);
    }

    private Button storeButton( int index )
    {
        return (Button)((ViewGroup)activity.linLayout.getChildAt(1)).getChildAt(index);
    }

    private void select( int item )
    {
        // Preparing first updates titles and state as a real menu opening would.
        activity.onPrepareOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(item));
    }

    /** Draws a view and keeps where each text went and the colour of each line. */
    private static class RecordingCanvas extends Canvas
    {
        /**
         * Keyed by text, so a string drawn twice keeps only its last position.
         */
        final Map<String,float[]> texts=new HashMap<>();
        final Set<Integer> lineColours=new HashSet<>();

        RecordingCanvas( View view )
        {
            // The view must already be laid out, since a bitmap of zero width or height cannot be
            // created.
            super(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
            view.draw(this);
        }

        @Override
        public void drawText( String text, float x, float y, Paint paint )
        {
            // Neither override calls super, so nothing is painted; only this overload of drawText
            // and drawLine is recorded.
            texts.put(text, new float[] { x, y });
        }

        @Override
        public void drawLine( float startX, float startY, float stopX, float stopY, Paint paint )
        {
            lineColours.add(paint.getColor());
        }
    }

    @Test
    public void startShowsGraphAndStoreButtonsAndRecords()
    {
        start("440");
        assertSame(activity.linLayout, content());
        assertTrue(graph().getHeight()>0);
        assertEquals("Store", storeButton(0).getText().toString());
        assertEquals("Store", storeButton(1).getText().toString());
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, MusiciansSpectrum.audio.getRecordingState());
        assertTrue(alive(activity.monitorThread) && alive(activity.fftThread));
    }

    @Test
    public void toneGivesItsPeakAndNearestNoteDrawnTopRight() throws InterruptedException
    {
        // 333 Hz lies closest to E4, about 329.6 Hz, so the note shown must be E.
        start("333");
        assertTrue(await(() -> "E".equals(MusiciansSpectrum.currentNote)));
        Thread.sleep(500); // the smoothed spectrum settles
        assertEquals(1, (int)(Integer)StartApp.staticField("nPeaks"));
        assertTrue(hasPeakNear(333));
        // The loudest bin must be 333/ipos2hz, give or take two bins.
        assertEquals(333/MusiciansSpectrum.ipos2hz, maxBin(MusiciansSpectrum.freqData), 2);
        RecordingCanvas canvas=new RecordingCanvas(graph());
        assertTrue(canvas.lineColours.contains(Color.YELLOW));
        float[] at=canvas.texts.get("E");
        assertNotNull(at);
        // Right half and top third of the graph.
        assertTrue(at[0]>graph().getWidth()/2 && at[1]<graph().getHeight()/3);
    }

    @Test
    public void twoTonesFarApartGiveTwoPeaks() throws InterruptedException
    {
        // Polls until both peaks appear, because they need not show up in the same round.
        start("440,1000");
        assertTrue(await(() -> hasPeakNear(440) && hasPeakNear(1000)));
    }

    @Test
    public void storeButtonsKeepBlueAndGreenTraces() throws InterruptedException
    {
        start("700");
        int bin=Math.round(700/MusiciansSpectrum.ipos2hz);
        // Waits for the live spectrum to settle on 700 Hz before storing, so blueData holds that
        // tone.
        assertTrue(await(() -> Math.abs(maxBin(MusiciansSpectrum.freqData)-bin)<=2));
        storeButton(0).performClick();
        assertEquals(bin, maxBin(MusiciansSpectrum.blueData), 2);
        // The green trace is still empty: no bin from 1 up exceeds 0.
        assertEquals(0, MusiciansSpectrum.greenData[maxBin(MusiciansSpectrum.greenData)], 0);
        storeButton(1).performClick();
        assertEquals(bin, maxBin(MusiciansSpectrum.greenData), 2);
        RecordingCanvas canvas=new RecordingCanvas(graph());
        assertTrue(canvas.lineColours.contains(Color.BLUE) && canvas.lineColours.contains(Color.GREEN));
    }

    private String touchGraph()
    {
        // A down event at (10,10) on the graph's container saves an image; the resulting toast is
        // the only outcome the test reads.
        activity.linLayout.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void touchSavesNumberedJpegAndKeepsNumberAfterFailure() throws Exception
    {
        start("440");
        String toast=touchGraph();
        assertTrue(toast, toast.matches("image\\d+ written"));
        // Takes the image number by stripping every non-digit from the toast.
        int n=Integer.parseInt(toast.replaceAll("\\D", ""));
        File dir=Environment.getExternalStorageDirectory();
        byte[] jpeg=Files.readAllBytes(new File(dir, "image"+n+".jpg").toPath());
        // FF D8 is the JPEG start-of-image marker.
        assertTrue(jpeg[0]==(byte)0xFF && jpeg[1]==(byte)0xD8);
        assertEquals(graph().getWidth(), BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        File blocked=new File(dir, "image"+(n+1)+".jpg");
        // A directory at the next file name makes the write fail.
        assertTrue(blocked.mkdir());
        assertTrue(touchGraph().startsWith("error writing image"));
        assertTrue(blocked.delete());
        // After the failure, the same number is used again, so a failed write does not advance the
        // counter.
        assertEquals("image"+(n+1)+" written", touchGraph());
        assertTrue(blocked.isFile());
    }

    @Test
    public void helpShowsPageAndBackReturns() throws Exception
    {
        start("440");
        select(activity.HELP_M);
        assertEquals("file:///android_asset/help.html", shadowOf((WebView)content()).getLastLoadedUrl());
        assertTrue(activity.getAssets().open("help.html").read()>=0);
        // true means the key was handled, and the graph layout must be back as the content view.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertSame(activity.linLayout, content());
    }

    @Test
    public void keepScreenOnFlipsTitleAndFlagAndResumeReappliesIt()
    {
        start("440");
        // Two rounds cover both directions of the flip.
        for( int flip=0; flip<2; flip++ )
        {
            activity.onPrepareOptionsMenu(menu);
            CharSequence title=menu.findItem(activity.SCREEN_M).getTitle();
            boolean keepOn=activity.linLayout.getKeepScreenOn();
            assertEquals(keepOn ? "Allow Sleep" : "Keep Screen On", title.toString());
            select(activity.SCREEN_M);
            activity.onPrepareOptionsMenu(menu);
            assertNotEquals(title, menu.findItem(activity.SCREEN_M).getTitle());
            assertEquals(!keepOn, activity.linLayout.getKeepScreenOn());
            // Resets the flag without going through the activity, so the resume below must reapply
            // the setting the activity remembers.
            activity.linLayout.setKeepScreenOn(keepOn);
            controller.pause().resume();
            assertEquals(!keepOn, activity.linLayout.getKeepScreenOn());
        }
    }

    @Test
    public void exitReleasesAudioFinishesAndExitsWithZero()
    {
        start("440");
        AudioRecord recorder=MusiciansSpectrum.audio;
        int[] status={ -1 };
        // Every permission is allowed except exit, which records the status and throws so that the
        // JVM keeps running the tests.
        System.setSecurityManager(new SecurityManager()
        {
            @Override public void checkPermission( java.security.Permission permission ) {}
            @Override public void checkExit( int code ) { status[0]=code; throw new SecurityException("exit"); }
        });
        try
        {
            select(activity.EXIT_M);
        }
        catch( SecurityException e )
        {
            // System.exit was called
        }
        finally
        {
            // Restored in finally so later code can exit normally.
            System.setSecurityManager(null);
        }
        assertEquals(0, status[0]);
        // A released AudioRecord reports STATE_UNINITIALIZED.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseReleasesRecorderAndResumeRebuildsIt() throws InterruptedException
    {
        start("440");
        AudioRecord recorder=MusiciansSpectrum.audio;
        Thread monitor=activity.monitorThread;
        controller.pause();
        assertNull(MusiciansSpectrum.audio);
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());
        controller.resume();
        keepThreads();
        // The old monitor thread must already have ended by the time resume returns.
        assertFalse(alive(monitor));
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, MusiciansSpectrum.audio.getRecordingState());
        assertNotSame(monitor, activity.monitorThread);
        assertTrue(alive(activity.monitorThread));
    }
}

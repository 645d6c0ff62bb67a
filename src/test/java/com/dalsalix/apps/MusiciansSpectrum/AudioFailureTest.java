package com.dalsalix.apps.MusiciansSpectrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.AudioRecord;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows=AudioFailureTest.RefusingRecorder.class)
public class AudioFailureTest
{
    /** A recorder that takes only the rates in accepted, as a device without a usable microphone takes none. */
    @Implements(AudioRecord.class)
    public static class RefusingRecorder
    {
        static final Set<Integer> accepted=new HashSet<>();

        @Implementation
        protected static int native_get_min_buff_size( int sampleRate, int channels, int format )
        {
            return accepted.contains(sampleRate) ? 2*channels*(sampleRate/4) : 0;
        }
    }

    private static AlertDialog shown( String text )
    {
        for( Dialog dialog : ShadowDialog.getShownDialogs() )
        {
            if (shadowOf((AlertDialog)dialog).getMessage().toString().contains(text)) return (AlertDialog)dialog;
        }
        throw new AssertionError("no dialog says "+text);
    }

    @Test
    public void refusingRecorderShowsBothDialogs()
    {
        RefusingRecorder.accepted.clear();
        MusiciansSpectrum activity=Robolectric.buildActivity(MusiciansSpectrum.class).setup().get();
        AlertDialog error=shown("There was a problem initialising Audio.");
        assertEquals("Error", shadowOf(error).getTitle().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(error.isShowing());
        shown("not capable of Record").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sampleRateIsTheRequestedOneElseTheFirstFallbackTaken()
    {
        RefusingRecorder.accepted.clear();
        MusiciansSpectrum activity=Robolectric.buildActivity(MusiciansSpectrum.class).setup().get();
        RefusingRecorder.accepted.add(8000);
        RefusingRecorder.accepted.add(44100);
        assertEquals(8000, activity.GetSampleRate(8000));
        assertEquals(44100, activity.GetSampleRate(11025));
        RefusingRecorder.accepted.add(22050);
        assertEquals(22050, activity.GetSampleRate(11025));
    }
}

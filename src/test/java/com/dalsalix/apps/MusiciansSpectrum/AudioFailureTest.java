/*
 * Checks how the activity copes when the recorder cannot start. The RefusingRecorder shadow
 * replaces AudioRecord's native setup, read and minimum-buffer-size calls. Its static accepted set
 * and busy flag, which each test sets before the activity asks, decide which sample rates look
 * supported and whether setup fails. The tests follow the two dialogs shown when no rate is
 * supported, a busy microphone during one resume followed by a later resume, and the fallback
 * order of GetSampleRate.
 */
package com.dalsalix.apps.MusiciansSpectrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.Parcel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows=AudioFailureTest.RefusingRecorder.class)
public class AudioFailureTest
{
    /** A recorder that takes only the rates in accepted, as a device without a usable microphone takes none, and fails to set up while busy, as when another app holds the microphone. */
    @Implements(AudioRecord.class)
    public static class RefusingRecorder
    {
        static final Set<Integer> accepted=new HashSet<>();
        static boolean busy;

        @Implementation
        protected int native_setup( Object recorder, Object attributes, int[] sampleRate, int channelMask, int channelIndexMask, int audioFormat,
                int buffSizeInBytes, int[] sessionId, Parcel attributionSource, long nativeRecord, int maxSharedAudioHistoryMs, int halInputFlags )
        {
            // ERROR leaves the constructed AudioRecord uninitialised, so starting it fails as it
            // does when the microphone is held elsewhere.
            return busy ? AudioRecord.ERROR : AudioRecord.SUCCESS;
        }

        /** Waits a little, as a device's blocking read does, so that the monitor thread does not flood the main looper. */
        @Implementation
        protected int native_read_in_short_array( short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking ) throws InterruptedException
        {
            Thread.sleep(10);
            // Reports the whole request as read without writing anything into audioData.
            return sizeInShorts;
        }

        @Implementation
        protected static int native_get_min_buff_size( int sampleRate, int channels, int format )
        {
            // E.g. 44100 with one channel gives 2*1*11025 = 22050 bytes, a quarter second of
            // 16-bit samples; 0 for any other rate makes getMinBufferSize report ERROR_BAD_VALUE.
            return accepted.contains(sampleRate) ? 2*channels*(sampleRate/4) : 0;
        }
    }

    private static AlertDialog shown( String text )
    {
        // Returns the first shown dialog whose message contains text and throws otherwise, so each
        // call is itself an assertion.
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
        // Idles the main looper so that work posted by the click runs before the dialog's state is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(error.isShowing());
        shown("not capable of Record").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void microphoneBusyOnResumeIsRetriedOnTheNextResume()
    {
        // Every usual rate is accepted, so the only failure left to trigger comes from busy.
        RefusingRecorder.accepted.addAll(Arrays.asList(8000, 11025, 22050, 44100, 48000));
        ActivityController<MusiciansSpectrum> controller=Robolectric.buildActivity(MusiciansSpectrum.class).setup().pause();
        RefusingRecorder.busy=true;
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        shown("There was a problem initialising Audio.");
        RefusingRecorder.busy=false;
        // The failed resume must not stop the next one from building and starting a recorder.
        controller.pause().resume();
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, MusiciansSpectrum.audio.getRecordingState());
        // Pausing releases the recorder before the test ends.
        controller.pause();
    }

    @Test
    public void sampleRateIsTheRequestedOneElseTheFirstFallbackTaken()
    {
        RefusingRecorder.accepted.clear();
        MusiciansSpectrum activity=Robolectric.buildActivity(MusiciansSpectrum.class).setup().get();
        // Rates are added after setup, so GetSampleRate is checked directly without restarting the
        // activity.
        RefusingRecorder.accepted.add(8000);
        RefusingRecorder.accepted.add(44100);
        assertEquals(8000, activity.GetSampleRate(8000));
        // 11025 is refused, so a fallback is used; these assertions and the next require 22050 to
        // be tried before 44100, and 44100 before 8000 if 8000 is tried at all.
        assertEquals(44100, activity.GetSampleRate(11025));
        RefusingRecorder.accepted.add(22050);
        assertEquals(22050, activity.GetSampleRate(11025));
    }
}

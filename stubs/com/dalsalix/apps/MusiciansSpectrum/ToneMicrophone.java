// Stand-in for the device microphone, fed to Robolectric's recorder. Each block is the sum of
// sine tones at the frequencies in the system property "tone" (for example -Dtone=440,1000),
// amplitude 8000 each, at the recorder's own sample rate with the phase carried across blocks.
// A read takes as long as its block lasts, like a device's blocking read.

package com.dalsalix.apps.MusiciansSpectrum;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

public class ToneMicrophone implements ShadowAudioRecord.AudioRecordSource
{
    private final double sampleRate;
    private final double[] tones;
    private long position=0;

    public ToneMicrophone( AudioRecord audioRecord )
    {
        sampleRate=audioRecord.getSampleRate();
        String[] names=System.getProperty("tone","").split(",");
        tones=new double[names.length];
        for( int i=0; i<names.length; i++ )
        {
            tones[i]=names[i].trim().isEmpty() ? 0 : Double.parseDouble(names[i].trim());
        }
    }

    public static void install()
    {
        ShadowAudioRecord.setSourceProvider(ToneMicrophone::new);
    }

    @Override
    public synchronized int readInShortArray( short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking )
    {
        for( int i=0; i<sizeInShorts; i++, position++ )
        {
            double v=0;
            for( double f : tones )
            {
                v+=8000.0*Math.sin(2.0*Math.PI*f*position/sampleRate);
            }
            audioData[offsetInShorts+i]=(short)Math.round(v);
        }
        try
        {
            // isBlocking is ignored, so every read sleeps for its block's length, unlike
            // AudioRecord, where a non-blocking read returns at once with whatever data is ready.
            Thread.sleep((long)(1000.0*sizeInShorts/sampleRate));
        }
        catch( InterruptedException e )
        {
            Thread.currentThread().interrupt();
        }
        return sizeInShorts;
    }
}

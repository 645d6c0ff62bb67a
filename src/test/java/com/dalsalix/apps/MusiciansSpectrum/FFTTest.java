/*
 * Feeds a pure sine of 37 whole cycles in 1024 samples, which lands exactly on bin 37 without
 * leakage, so its magnitude is 1000*1024/2 = 512000 within 0.1% and other bins stay below 1.
 */
package com.dalsalix.apps.MusiciansSpectrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FFTTest
{
    @Test
    public void sineLandsOnItsBinWithHalfTimeSizeGain()
    {
        int n=1024;
        float[] samples=new float[n];
        for( int i=0; i<n; i++ )
        {
            samples[i]=(float)(1000.0*Math.sin(2.0*Math.PI*37*i/n));
        }
        FFT fft=new FFT(n, 44100);
        fft.forward(samples);
        float[] spectrum=fft.getSpectrum();
        assertEquals(1000.0*n/2, spectrum[37], 1000.0*n/2*0.001);
        assertTrue(spectrum[0]<1 && spectrum[36]<1 && spectrum[300]<1 && spectrum[n/2]<1);
    }
}

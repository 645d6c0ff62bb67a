/*
 * Computes the magnitude spectrum of one block of real samples with an in-place iterative
 * Cooley-Tukey transform. The constructor builds the bit-reversal permutation and the twiddle
 * tables once. forward loads the samples in bit-reversed order, runs log2(timeSize) butterfly
 * stages over real and imag, and writes the magnitudes into spectrum. getSpectrum hands out that
 * same array every time, so the next forward overwrites it.
 */
package com.dalsalix.apps.MusiciansSpectrum;

/**
 * Radix-2 FFT of timeSize real samples; timeSize must be a power of two.
 * getSpectrum gives the magnitudes |X[k]| for k = 0..timeSize/2, not windowed and not
 * normalised, so a sine of amplitude A on bin k gives about A*timeSize/2 there.
 */
public class FFT
{
    private int timeSize;
    private float[] real;
    private float[] imag;
    private float[] spectrum;
    private int[] reverse;
    private float[] cosTable;
    private float[] sinTable;

    public FFT( int timeSize, float sampleRate )
    {
        this.timeSize=timeSize;
        real=new float[timeSize];
        imag=new float[timeSize];
        spectrum=new float[timeSize/2+1];
        reverse=new int[timeSize];
        int bits=Integer.numberOfTrailingZeros(timeSize);
        for( int i=0; i<timeSize; i++ )
        {
            // Integer.reverse flips all 32 bits, and the shift keeps only the top bits; e.g.
            // timeSize 8 gives bits 3, so i=1 (001) maps to 4 (100).
            reverse[i]=Integer.reverse(i)>>>(32-bits);
        }
        cosTable=new float[timeSize/2];
        sinTable=new float[timeSize/2];
        for( int i=0; i<timeSize/2; i++ )
        {
            cosTable[i]=(float)Math.cos(-2.0*Math.PI*i/timeSize);
            sinTable[i]=(float)Math.sin(-2.0*Math.PI*i/timeSize);
        }
    }

    public void forward( float[] samples )
    {
        for( int i=0; i<timeSize; i++ )
        {
            real[i]=samples[reverse[i]];
            imag[i]=0;
        }
        for( int half=1; half<timeSize; half*=2 )
        {
            // Maps a stage's twiddle j onto the table: with timeSize 8 and half 2, step is 2, so
            // j=1 reads entry 2, e^(-i*pi/2), and j*step always stays below timeSize/2.
            int step=timeSize/(2*half);
            for( int start=0; start<timeSize; start+=2*half )
            {
                for( int j=0; j<half; j++ )
                {
                    int a=start+j;
                    int b=a+half;
                    float c=cosTable[j*step];
                    float s=sinTable[j*step];
                    float tr=c*real[b]-s*imag[b];
                    float ti=c*imag[b]+s*real[b];
                    // b must take a minus t before a is updated, because both results use the old
                    // value of a.
                    real[b]=real[a]-tr;
                    imag[b]=imag[a]-ti;
                    real[a]+=tr;
                    imag[a]+=ti;
                }
            }
        }
        for( int k=0; k<spectrum.length; k++ )
        {
            spectrum[k]=(float)Math.sqrt(real[k]*real[k]+imag[k]*imag[k]);
        }
    }

    public float[] getSpectrum()
    {
        return spectrum;
    }
}

/*
 * Runs the app end to end so its output can be looked at by hand, with no assertions. It drives
 * the activity on the tone microphone, reads the detected peaks through staticField, renders the
 * whole window into a bitmap, and then tears the activity down so its recorder and threads stop.
 * staticField is also how MusiciansSpectrumTest reads MusiciansSpectrum's private static fields.
 */
package com.dalsalix.apps.MusiciansSpectrum;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app with Robolectric as its host and the tone microphone from stubs/:
 * mvn -q test -Dtest=StartApp -Dtone=440
 * It runs about two seconds, prints the peaks and the note, and writes target/spectrum.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        ToneMicrophone.install();
        ActivityController<MusiciansSpectrum> controller=Robolectric.buildActivity(MusiciansSpectrum.class).setup();
        // Work that the background threads post to the main looper runs only when the test idles
        // it, so the loop idles it every 20 ms.
        for( long end=System.currentTimeMillis()+2000; System.currentTimeMillis()<end; Thread.sleep(20) )
        {
            shadowOf(Looper.getMainLooper()).idle();
        }
        float[] fpeak=(float[])staticField("fpeak");
        int nPeaks=(Integer)staticField("nPeaks");
        for( int i=0; i<nPeaks; i++ )
        {
            System.out.println("peak "+i+": "+fpeak[i]+" Hz");
        }
        System.out.println("note: "+MusiciansSpectrum.currentNote);
        View window=controller.get().getWindow().getDecorView();
        Bitmap bitmap=Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and target must already exist
        // there.
        try( FileOutputStream out=new FileOutputStream("target/spectrum.png") )
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        controller.pause().stop().destroy();
    }

    static Object staticField( String name )
    {
        try
        {
            Field field=MusiciansSpectrum.class.getDeclaredField(name);
            field.setAccessible(true);
            // get(null) reads a static field; a misspelt name raises NoSuchFieldException, which
            // is rethrown below as an unchecked exception.
            return field.get(null);
        }
        catch( ReflectiveOperationException e )
        {
            throw new IllegalStateException(e);
        }
    }
}

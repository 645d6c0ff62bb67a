/*
 * Shows a live microphone spectrum with a piano keyboard strip and the name of the strongest note.
 * onCreate finds a working sample rate, builds a drawing view above two buttons and calls
 * initAudio. initAudio sizes the shared buffers, starts recording and launches two threads:
 * MonitorThread fills micSamples with blocking reads and asks the view to redraw, while FFTThread
 * turns the same samples into a smoothed level, a smoothed spectrum in freqData and up to five
 * peak frequencies. ViewData.onDraw reads those static arrays on the UI thread and plots them on
 * log-frequency and dB axes, together with two reference traces that the buttons store. killAudio
 * stops both threads before releasing the recorder, and onResume rebuilds everything when no
 * recorder is held.
 */
package com.dalsalix.apps.MusiciansSpectrum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

public class MusiciansSpectrum extends Activity implements View.OnClickListener, DialogInterface.OnClickListener
{
    // Message types sent to the Message Handler
    private static final int INITAUDIO = 12;
    private static final int AUDIOPROBLEM = 13;
    private static final int RESPONSEDIALOG = 10;
    private static final int SAVEIMAGE = 11;
    private static final int KEEPSCREENONDIALOG = 14;

    // status bar heights by screen density
    private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
    /**
     * Values are in pixels. onCreate subtracts twice the chosen height from the display height,
     * and any density other than low or high uses the medium value.
     */
    private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
    private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;
    
    /**
     * Shared with both worker threads. It is null whenever no recorder is held, which onResume and
     * MonitorThread treat as the cue to start audio again.
     */
    public static AudioRecord audio;
    public static AudioManager audioManager;
    /**
     * Samples per analysis block. initAudio only ever doubles it, and because it is static it
     * keeps its grown value when the activity is recreated.
     */
    public static int BufferSize = 8192;
    /**
     * Replaced in onCreate by the rate GetSampleRate finds, or by -1 when no rate works.
     */
    private static int MIC_SAMPLERATE = 44100;    
    
    LinearLayout linLayout;
    private static ViewData viewData;

    private static Handler messageHandler;
    private static EditText editInput;
    private static ProgressDialog pdialog;

    /**
     * Filled by MonitorThread's reads and copied into audioData by FFTThread. Both hold BufferSize
     * values, while the four spectrum arrays below hold BufferSize/2 bins.
     */
    private static short[] micSamples;
    public static float[] audioData;
    public static float[] greenData;
    public static float[] blueData;
    public static float[] freqData;
    /**
     * Holds the last smoothed spectrum, so each FFT pass can blend the new one into it.
     */
    public static float[] prevFreqData;
    public static short value;
    /**
     * Hertz per FFT bin, SampleRate/BufferSize. At 44100 Hz and 8192 samples it is about 5.38 Hz.
     */
    public static float ipos2hz;
    private static long SampleRate;
    private static int minBuffer;

    private static double elapsedTime;
    private static long Ticks;

    private static Button analyse1Button;
    private static Button analyse2Button;

    private static int wavPos;
    private static final int MAXPEAKS=5;
    /**
     * fpeak[0] is the strongest bin's frequency, and nPeaks tells how many entries the latest pass
     * filled.
     */
    private static float[] fpeak = new float[MAXPEAKS];

/**
 * Axis ranges for onDraw. Frequency maps on a log scale from minFreq to maxFreq and level from
 * mindB to maxdB, and values outside are clamped to the plot edges.
 */
private static double minFreq=25.0;
private static double maxFreq=8200.0;
private static double mindB=5.0;
private static double maxdB=110.0;

private static int maxMeasurements;
/**
 * Suffix for saved screenshots. It only advances after a successful write.
 */
private static int imageNumber=1;
/**
 * True while the help WebView replaces the main layout, so the back key can restore it.
 */
private static boolean bShowingHelp=false;
    
/**
 * Item ids for the options menu, all added in MAIN_GROUP.
 */
public final int EXIT_M = Menu.FIRST;
public final int HELP_M = Menu.FIRST+1;
public final int SCREEN_M = Menu.FIRST+2;

public final int MAIN_GROUP = Menu.FIRST;

    
public FFTThread fftThread;
public MonitorThread monitorThread;

public static FFT gdxFFT;
public static final String PREF_FILE_NAME = "Calibration";


 // time constant in seconds for smoothing the level and the spectrum
private static final double mediumDecay=0.1;

/**
 * Smoothing time constant read by FFTThread. A larger value makes the level and the spectrum react
 * more slowly.
 */
private static double decayTime=mediumDecay;

/**
 * Twelve semitone names starting at A, indexed by the note number modulo 12 that FFTThread
 * computes.
 */
public static final String[] noteNames = { "A","A#","B","C","C#","D","D#","E","F","F#","G","G#" };
public static String currentNote="?";

   /**
    * Grid-line frequencies and their labels are parallel arrays and must stay the same length. The
    * 8000 Hz line is drawn without a label.
    */
   double markerHz[]={31,62,125,250,500,1000,2000,3000,4000,6000,8000};
   String markerHzT[]={"31","62","125","250","500","1k","2k","3k","4k","6k",""};
   /**
    * Horizontal grid levels. onDraw stops one short of the end, so 120 is never drawn.
    */
   double markerdB[]={15,30,45,60,75,90,105,120};
   // offset added to the measured level to give an approximate dB SPL
   final private static double defaultCalibration = 20.0;
   public static double currentdBSPL=0;

  Bitmap bmp=null;
  /**
   * Frequency ratio of one equal-tempered semitone, about 1.0595, used to place the keyboard
   * edges.
   */
  double twotwelve=Math.pow(2.0,1.0/12.0);
  public Bitmap spectrumBitmap=null;
    
/**
 * Returns the first sample rate at which a mono 16-bit microphone recorder both reports a valid
 * minimum buffer and reaches STATE_INITIALIZED. It tries defaultRate first, then the table from
 * its end: 22050, 44100, 48000, 11025, 8000. Each probe recorder is released at once and audio is
 * left null. A result of -1 means no rate worked.
 */
public int GetSampleRate( int defaultRate )
{
	int rates[]={8000, 11025, 48000, 44100, 22050 };
	int sampleRate=defaultRate;
	int minBuffer = AudioRecord.getMinBufferSize(defaultRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
	boolean bGood=false;
	// A negative error code from getMinBufferSize means the rate is unsupported, so no recorder is
	// attempted at that rate.
	if (minBuffer!=AudioRecord.ERROR_BAD_VALUE && minBuffer!=AudioRecord.ERROR)
	{
        try
        {
          audio = new AudioRecord( MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuffer);    
          if (audio.getState()==AudioRecord.STATE_INITIALIZED)
          {
        	  bGood=true;
          }
        }
        catch( Exception e )
        {
        	bGood=false;
        }
        if (audio!=null)
        {
        	audio.release();
        }
        audio=null;
        if (bGood) return sampleRate;
	}
	
	boolean bFound=false;
	
	// try the fallback rates, last one first
	for( int i=rates.length-1; i>=0; i-- )
	{
	   sampleRate=rates[i];
	   minBuffer = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
	   if ( minBuffer != AudioRecord.ERROR_BAD_VALUE && minBuffer!=AudioRecord.ERROR )
	   {
		   // Assumed good until construction throws or the state check fails.
		   bGood=true;
		   try
		   {
               audio = new AudioRecord( MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuffer);
		       if (audio.getState()!=AudioRecord.STATE_INITIALIZED)
		       {
		     	   bGood=false;   
		       }
		   }
		   catch( Exception e )
		   {
			   bGood=false;
		   }
		   if (audio!=null)
		   {
			   audio.release();
		   }
		   audio=null;
		   if (bGood)
		   {
			   bFound=true;
			   break;
		   }
	   }
	}
	if (bFound)
	{
		return sampleRate;
    }
	return -1;
}    

/**
 * Builds the interface and starts audio. When no sample rate works, the dialog's only button
 * finishes the activity, but showing the dialog does not stop the setup that follows.
 */
@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Piano keyboard image that onDraw stretches under the spectrum.
        bmp = BitmapFactory.decodeResource( getResources(), R.drawable.piano88 );
        MIC_SAMPLERATE = GetSampleRate(MIC_SAMPLERATE);
    	if (MIC_SAMPLERATE==-1)
    	{
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Your device is not capable of Record at the required sampling rate.")
                       .setCancelable(false)
                       .setPositiveButton("OK", new DialogInterface.OnClickListener()
                       {
                           public void onClick(DialogInterface dialog, int id)
                           {
                                MusiciansSpectrum.this.finish();
                           }
                       });
                builder.create().show();
    	}
        linLayout = new LinearLayout(this);
        linLayout.setOrientation(LinearLayout.VERTICAL);
        viewData = new ViewData(this);

        Display display = getWindowManager().getDefaultDisplay(); 
        int screenHeight = display.getHeight();
        int statusBarHeight = 0;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        switch(dm.densityDpi){
        case DisplayMetrics.DENSITY_HIGH:
                statusBarHeight = HIGH_DPI_STATUS_BAR_HEIGHT;   
                break;
        case DisplayMetrics.DENSITY_MEDIUM:
            statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
            break;
        case DisplayMetrics.DENSITY_LOW:
            statusBarHeight = LOW_DPI_STATUS_BAR_HEIGHT;
            break;
        default:
            statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;         
        } 
        

        int border=0;
        // Removes two status-bar heights from the usable height. For example, an 800-pixel
        // high-density display leaves 724 pixels, giving a 579-pixel view and 144-pixel buttons.
        screenHeight=screenHeight-2*statusBarHeight-2*border;
        int nButtons=2;
        int buttonWidth=display.getWidth()/nButtons;
        int scopeHeight=screenHeight*4/5;
        int buttonHeight=screenHeight/5;
        int screenWidth=display.getWidth();
        boolean isLandscape = display.getWidth() > display.getHeight();
        // shrink the view on small screens in portrait
        if (display.getWidth() >=300 && display.getHeight()>=300 || isLandscape)
        {
        }
        else
        {
         	// Reached only in portrait when the width or height is under 300 pixels. The view then
         	// takes 55% of the height instead of 80%.
         	scopeHeight=(int)((screenHeight)*0.55);
        }

        LinearLayout viewLayout= new LinearLayout(this);
        viewLayout.addView(viewData, screenWidth, scopeHeight);
        // touching the view saves a screenshot to external storage
        viewLayout.setOnTouchListener( new View.OnTouchListener() 
			{
				public boolean onTouch(View v, MotionEvent me) 		
				{
					final int actionEvent = me.getAction();
					if (actionEvent == MotionEvent.ACTION_DOWN)
					{
						try
						{
							// Writes the view's drawing cache, enabled in ViewData's constructor,
							// at full JPEG quality. On any failure the error is shown and
							// imageNumber stays the same, so the next touch tries the same name
							// again.
							FileOutputStream out=new FileOutputStream(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/image"+imageNumber+".jpg"));
							viewData.getDrawingCache().compress(Bitmap.CompressFormat.JPEG,100, out);
							out.close();
		                    Toast.makeText(MusiciansSpectrum.this, "image"+imageNumber+" written", Toast.LENGTH_SHORT).show();
		                    imageNumber++;
						}
						catch( Exception e )
						{
                            Toast.makeText(MusiciansSpectrum.this, "error writing image "+e, Toast.LENGTH_SHORT).show();
						}
					}
					// Every touch event is consumed, not only the press that saves.
					return true;
				}
        });
        
        
        linLayout.addView(viewLayout);
        
        LinearLayout linLayoutButtons = new LinearLayout(this);
        linLayoutButtons.setOrientation(LinearLayout.HORIZONTAL);
        linLayoutButtons.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        // Both buttons are labelled Store. The blue one fills the blue trace and the green one the
        // green trace, since onClick checks which button fired.
        analyse1Button = new Button(this);
        analyse1Button.setText("Store");
        analyse1Button.setEnabled(true);
        analyse1Button.setOnClickListener(this);
        analyse1Button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
        analyse1Button.setHeight(buttonHeight);
        analyse1Button.setWidth(buttonWidth);
        analyse1Button.setBackgroundColor(Color.BLUE);
        // The filter multiplies by white and adds a red component, tinting the blue background.
        analyse1Button.getBackground().setColorFilter(new LightingColorFilter(0xFFFFFFFF,0xFFDD0000));
        linLayoutButtons.addView(analyse1Button);
        analyse2Button = new Button(this);
        analyse2Button.setText("Store");
        analyse2Button.setEnabled(true);
        analyse2Button.setOnClickListener(this);
        analyse2Button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
        analyse2Button.setHeight(buttonHeight);
        analyse2Button.setWidth(buttonWidth);
        analyse2Button.setBackgroundColor(Color.GREEN);
        linLayoutButtons.addView(analyse2Button);

        linLayout.addView(linLayoutButtons);

        setContentView(linLayout);

        // initialise must run before initAudio, because initAudio reports failures through the
        // handler that initialise creates.
        initialise();
        initAudio();
    }
    
/**
 * Consumes the back key while help is shown by putting the main layout back. Otherwise the default
 * handling runs.
 */
public boolean onKeyDown(int keyCode, KeyEvent event) 
{
	boolean bKeySent=false;
	if(keyCode == KeyEvent.KEYCODE_BACK && bShowingHelp==true)
	{
		 setContentView(linLayout);
		 bShowingHelp=false;
		 bKeySent=true;
	}
	if (!bKeySent)
	{
	  	bKeySent = super.onKeyDown(keyCode, event);   	
	}
	return(bKeySent);
}	

/**
 * Each copy has the length of freqData, BufferSize/2, so the whole current spectrum is captured.
 * onDraw starts drawing a stored trace once its flag is set.
 */
@Override
public void onClick(View v )
{
  if (v==analyse1Button)
  {
	// store the current spectrum as the blue reference trace  
	System.arraycopy(freqData, 0, blueData, 0, blueData.length);	  
	bBlueDataAvailable=true;
  }
  else if (v==analyse2Button)
  {
	// store the current spectrum as the green reference trace  
	System.arraycopy(freqData, 0, greenData, 0, greenData.length);	  
	bGreenDataAvailable=true;
  }
}
   
   
/**
 * Creates the handler on the UI thread and the error dialog it shows. AUDIOPROBLEM shows the
 * dialog. INITAUDIO, which MonitorThread sends when the recorder is gone, retries initAudio and
 * turns a failure into AUDIOPROBLEM.
 */
public boolean initialise()
{

    getSharedPreferences( PREF_FILE_NAME, MODE_PRIVATE );
    
    // Create Message Handler  
	messageHandler = new Handler()
    {
    	@Override
    	public void handleMessage( Message msg )
    	{
    		if( msg.what == AUDIOPROBLEM )
    		{
   		        message.setTitle( "Error" );
   		        message.setMessage( "There was a problem initialising Audio. Please close other applications using audio and try again." );
   		        message.show();
    		}
    		else if( msg.what == INITAUDIO )
    		{
    			if( !initAudio() )
    			{
       		       messageHandler.sendMessage( Message.obtain( messageHandler, AUDIOPROBLEM ) );
    			}
    		}
    	}
    };

    // Create Dialogs
    message = new AlertDialog.Builder( this )
    .setPositiveButton( "OK", this )
    .create();

 return(true );
}


/**
 * Resets timing state, sizes the buffers, opens and starts the recorder, then starts the two
 * worker threads. If the recorder cannot be built, initialised or started, it posts AUDIOPROBLEM
 * and returns false without starting the threads.
 */
public boolean initAudio()
{
	// initilise variables
	elapsedTime=0;
	wavPos=0;
	SampleRate=MIC_SAMPLERATE;

    minBuffer = AudioRecord.getMinBufferSize(MIC_SAMPLERATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
    
    // Doubles BufferSize until its size in bytes, two per 16-bit sample, covers the device
    // minimum. For example, a 20000-byte minimum turns 8192 into 16384, because 16384 bytes is too
    // small but 32768 is enough.
    while( BufferSize*2<minBuffer )
    {
	 BufferSize=BufferSize*2;
    }
    
	// Each call allocates fresh arrays, so the stored blue and green traces are zeroed whenever
	// audio is restarted.
	micSamples=new short[BufferSize];
    audioData=new float[BufferSize];
    greenData=new float[BufferSize/2];
    blueData=new float[BufferSize/2];
    freqData=new float[BufferSize/2];
    prevFreqData=new float[BufferSize/2];
	gdxFFT = new FFT(BufferSize, MIC_SAMPLERATE);
	ipos2hz = (float)SampleRate/BufferSize;

   // If No Permission is Given ...
   try
   {
         // Initialize Audio Record
         // The record buffer is exactly one block of BufferSize samples, in bytes.
         audio = new AudioRecord( MediaRecorder.AudioSource.MIC, MIC_SAMPLERATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, BufferSize*2);
   }
   catch( Exception e )
   {
		messageHandler.sendMessage( Message.obtain( messageHandler, AUDIOPROBLEM ) );
       return(false);
   }
   
   // And then check the audio state...
   int state = audio.getState();

   if ( state != AudioRecord.STATE_INITIALIZED )
   {
	   // message Handler to say audio is having issues; the recorder is dropped so onResume retries
	   audio.release();
	   audio=null;
		messageHandler.sendMessage( Message.obtain( messageHandler, AUDIOPROBLEM ) );
       return(false);
   }
   else
   {
	   try
	   {
	         // Start audio capture
	         audio.startRecording();
	   }
	   catch( Exception e )
	   {
			messageHandler.sendMessage( Message.obtain( messageHandler, AUDIOPROBLEM ) );
	          return(false);
	   }
   }  
   
            // The microphone is unmuted only after recording has started.
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            audioManager.setMicrophoneMute(false);
			
            // Each flag is set before its thread starts, so the new thread does not see the false
            // value that killAudio left.
            bRunFFT = true;
            fftThread = new FFTThread();
            fftThread.setPriority( Thread.NORM_PRIORITY );
            fftThread.start();
			
            // Start the audio capture thread
            bRunMonitor = true;
            monitorThread = new MonitorThread();
            monitorThread.start();

    return(true);
}    


/**
 * Loops until bRunFFT is cleared, each pass processing whatever block micSamples holds at that
 * moment. It does not wait for a new read, so successive passes can see the same block.
 */
private class FFTThread extends Thread
{
	/**
	 * Wall-clock time of the previous pass in milliseconds, used for time-based smoothing.
	 */
	private double lastTime;
	public void run()
	{
        lastTime=System.currentTimeMillis();
        double lastAve=0;
		while( bRunFFT )
		{
			try
			{
				if( bPaused)
				{
	          		Thread.sleep( 50 /*milliseconds*/ );
	          		continue;
				}

				// get the mean square value
                double ave;
                
                double scale=Short.MAX_VALUE;  // 16-bit samples
                // A block is flagged as clipping when any sample reaches 95% of positive full
                // scale, about 31129.
                double clip=scale*0.95;
                
                bClipping=false;
                ave=0;
                double minval=9999;
                double maxval=-9999;
               for(int z=0;z<BufferSize; z++ ){
                	audioData[z]=micSamples[z];
                    if (audioData[z]>=clip)
                    {
                    	bClipping=true;
                    }
                    ave=ave+audioData[z]*audioData[z];
                    if (audioData[z]<minval) minval=audioData[z];
                    if (audioData[z]>maxval) maxval=audioData[z];
                }
                // Mean square of the block, before smoothing.
                ave = ave /BufferSize;

                long newTime=System.currentTimeMillis();
                elapsedTime = 0.001 * (newTime-lastTime);
                lastTime=newTime;
                // The weight of the old value depends on real elapsed time, so the smoothing does
                // not depend on how fast passes run. With 50 ms between passes and a 0.1 s
                // constant, k is about 0.61, so the new block gets about 39% of the weight.
                double k=Math.exp(-elapsedTime/decayTime);
                ave=(1.0-k)*ave+k*lastAve;
                lastAve=ave;
                
                // For example, a smoothed mean square of 1,000,000 (RMS 1000) gives 60 dB, shown
                // as 80 after calibration. A smoothed value of zero gives negative infinity.
                currentdBSPL=10.0 * Math.log10( ave );
                currentdBSPL=defaultCalibration+currentdBSPL;
                float kf=(float)k; 
        
                // The spectrum read back from gdxFFT is used only up to freqData.length values.
                gdxFFT.forward(audioData);
             	float[]freqFloatData = gdxFFT.getSpectrum();
                float gain=10.0f;
				// Scales the spectrum values by 2*gain/BufferSize, about 0.00244 for 8192 samples.
				float amp2db=2.0f*gain/BufferSize;
				float maxa=0;
			
                // copy half the data, and remember that this is single sided
                 
                int i=1;
                // Bin 0 is skipped and never written, so freqData[0] stays zero. ipeak keeps its
                // previous value when no bin is above zero.
                for( i=1; i<freqData.length; ++i )
                {   
                	freqData[i] = amp2db*freqFloatData[i];
                	// decay curve
                	freqData[i]=kf*prevFreqData[i]+(1.0f-kf)*freqData[i];                                         
                	if (freqData[i]>maxa) 
                	{
                		ipeak=i;
                		maxa=freqData[i];
                	}
                	prevFreqData[i]=freqData[i];
                }
    		    // find peaks
                fpeak[0]=ipeak*ipos2hz;
    		    nPeaks=1;
                // Extra peaks must lie more than 10 bins from the main peak and above half its
                // height. Each is recorded at the first bin where the curve falls after rising,
                // until MAXPEAKS are found.
                if( nPeaks<MAXPEAKS )
                {
					boolean bGoingUp=false;
					for( i=1; i<freqData.length; ++i)
                    {
						// Bins outside the window reset the rising flag, so a secondary peak must
						// both rise and fall inside it.
						if (Math.max(freqData[i-1],freqData[i])>0.5f*maxa && Math.abs(i-ipeak)>10)
						{
						  if (bGoingUp)
						  {
							if (freqData[i-1]>freqData[i])
							{
								bGoingUp=false;
								fpeak[nPeaks++]=i*ipos2hz;
								if (nPeaks>=MAXPEAKS) break;
							}
						  }
						  else
						  {
							  if (freqData[i-1]<freqData[i])
							  {
								bGoingUp=true;
							  }
						  }
						}
						else
						{
						  bGoingUp=false;
						}
                    }
                }                    
                // Counts semitones from A4, plus 48 so that A0 is 0, then keeps the position
                // within the octave; noteNames starts at A. For example, 440 Hz gives 48, which is
                // "A", and 494 Hz gives 50, which is "B". It is rounded to the nearest semitone.
                int inote=  (int)Math.rint(12*Math.log(fpeak[0]/440.0)/Math.log(2.0))+49-1;
                // Frequencies below about 26.7 Hz give a negative index. So does fpeak[0] of 0,
                // where the log is -Infinity. Both are clamped to 0, which shows "A".
                if (inote<0)
                {
                	inote=0;
                }
                inote=inote % 12;
                currentNote=noteNames[inote];
                Thread.yield();
			}
			catch( Exception e)
			{
				// Errors are printed and the loop goes on with the next pass.
				System.err.println( "Whoops! "+e );
			}
		}
	}
} 

	/**
	 * The spectrum view. It keeps no data of its own: each onDraw reads the static arrays the
	 * worker threads fill, and MonitorThread asks for a redraw with postInvalidate after each
	 * read.
	 */
	private class ViewData extends View
	{
		int[] pixels;
		private Paint mPaint = new Paint();
        DashPathEffect dashPath=new DashPathEffect(new float[] {2, 2},1);

		public ViewData( Context context )
		{
			super( context );
			setWillNotDraw(false);
			setDrawingCacheEnabled(true); // allows the touch handler to save a screenshot
		}

/**
 * Converts val in 0 to 1 into a fully saturated, full-brightness colour. It treats val as a hue
 * from 0 to 360 degrees and picks one of six 60-degree sectors.
 */
private int val2RGB(float val)
{
	float h=val*360.0f;
	float s=1.0f;
	float v=1.0f;
	float r=0;
	float g=0;
	float b=0;
	
	h=h/60.0f;
	int i=(int)Math.floor(h);
	float f=h-i;
	float p=v*(1-s);
	float q=v*(1-s*f);
	float t=v*(1-s*(1-f));
	
		switch(i)
		{
		case 0:  r=v;g=t;b=p;
		         break;
		case 1:  r=q;g=v;b=p;
		         break;
		case 2:  r=p;g=v;b=t;
		         break;
		case 3:  r=p;g=q;b=v;
		         break;
		case 4:  r=t;g=p;b=v;
		         break;
		case 5:  r=v;g=p;b=q;
		         break;
		}	
		int rint=(int)(r*255.0f);
		int gint=(int)(g*255.0f);
		int bint=(int)(b*255.0f);
		return(Color.rgb(rint,bint,gint));
}
		
	    /**
	     * Returns without drawing until initAudio has allocated the arrays. The top five-sixths
	     * hold the spectrum and the rest the keyboard. The yellow live trace and any stored traces
	     * are drawn as line segments between successive plotted bins.
	     */
	    @Override 
		protected void onDraw( Canvas canvas )
	    {
	        int idb;	
	    	
	    	if (audioData==null || freqData==null) return;

			Paint paint=mPaint;
	    	canvas.drawColor( Color.BLACK );
	    
			paint.setTextSize(16.0f);
			int height=this.getHeight();
			int width=this.getWidth();
			int border=1;
		    int graphHeight = (height*5)/6;
			int textHeight = height-graphHeight;
			int graphWidth = (width - 2*border);
			RectF fftR=new RectF( border,border,border+graphWidth,border+graphHeight );
			final int rectTop=graphHeight+2;
			Rect pianoR=new Rect( border,rectTop,border+graphWidth,height-border );
			// Pixels per decade of frequency. On a 478-pixel plot, log10(8200) minus log10(25) is
			// about 2.52 decades, giving about 190 pixels per decade.
			double loghzfac=(fftR.right-fftR.left)/(Math.log10(maxFreq)-Math.log10(minFreq));
			// Half a semitone beyond A0 (27.5 Hz) and C8, about 26.7 Hz and 4309 Hz. They set the
			// left and right edges of the keyboard bitmap.
			double Afreq=440*Math.pow(twotwelve, -48.5 );
			double Cfreq=440*Math.pow(twotwelve, 39.5 );
			int Aleftpix=(int)((Math.log10(Afreq)-Math.log10(minFreq))*loghzfac);
			int Crightpix=(int)((Math.log10(Cfreq)-Math.log10(minFreq))*loghzfac);
			// fit the piano keyboard bitmap between the lowest A and the highest C
			Rect rectT=new Rect( Aleftpix,pianoR.top,Crightpix,pianoR.bottom );
            canvas.drawBitmap(bmp, null, rectT, paint);
			paint.setStrokeWidth(1);
			paint.setColor(Color.BLACK);
			canvas.drawRect(fftR,paint);
			int ipos=0;
			// Plots every istep-th bin, so there are about as many points as pixel columns. For
			// example, 4096 bins on a 480-pixel view gives a step of 8. Views wider than the bin
			// count use every bin.
			int istep=freqData.length/width;
			if (istep==0) istep=1;
			float fpos=0;
			double fy=0;
			double fvalue=0;
			double fya=0;
			double fvaluea=0;
			float opos=fftR.left;
              
			// The previous-point heights start at the bottom, so the first segment of each trace
			// rises from the lower left corner.
			float v=fftR.bottom;
			float ov=v;
			float ovGreen=v;
			float ovBlue=v;
			float va=v;
	    	double dbymax=(fftR.bottom-fftR.top)/(maxdB-mindB);
				paint.setStrokeWidth(2);
				for( ipos=1; ipos<freqData.length; ipos=ipos+istep )
				{
					fpos=fftR.left+(float)((Math.log10((double)ipos*ipos2hz)-Math.log10(minFreq))*loghzfac);
					if (fpos<fftR.left) fpos=fftR.left;
					if (fpos>fftR.right) fpos=fftR.right;
					fvalue=freqData[ipos];
					// The 1E-6 offset keeps the log finite for empty bins, giving -120 dB, which
					// is then clamped to the bottom edge.
					fy=20.0*Math.log10(1E-6+fvalue);
					// dbymax is pixels per dB. A 400-pixel plot over the 105 dB range gives about
					// 3.8 pixels per dB.
					v=fftR.bottom-(float)((fy-mindB)*dbymax); // mindB-maxdB range
					if (v<fftR.top) v=fftR.top;
					if (v>fftR.bottom) v=fftR.bottom;
					paint.setColor(Color.YELLOW);
					if (ipos!=0)
	    		       	canvas.drawLine( opos,ov,fpos,v,paint );
					ov=v;
					// The stored traces share opos with the live trace but keep their own previous
					// heights.
					if (bGreenDataAvailable)
					{
					  	fvaluea = greenData[ipos];
						fya=20.0*Math.log10(1E-6+fvaluea);
						va=fftR.bottom-(float)((fya-mindB)*dbymax); // mindB-maxdB range
						if (va<fftR.top) va=fftR.top;
						if (va>fftR.bottom) va=fftR.bottom;
						paint.setColor(Color.GREEN);
						if (ipos!=0)
		    		       	canvas.drawLine( opos,ovGreen,fpos,va,paint ); 
						ovGreen=va;
					}
					if (bBlueDataAvailable)
					{
					  	fvaluea = blueData[ipos];
						fya=20.0*Math.log10(1E-6+fvaluea);
						va=fftR.bottom-(float)((fya-mindB)*dbymax); // mindB-maxdB range
						if (va<fftR.top) va=fftR.top;
						if (va>fftR.bottom) va=fftR.bottom;
						paint.setColor(Color.BLUE);
						if (ipos!=0)
		    		       	canvas.drawLine( opos,ovBlue,fpos,va,paint );
						ovBlue=va;
					}
					opos=fpos;
				}
                // add the dB markers
				paint.setStyle(Paint.Style.FILL);
				paint.setColor( Color.WHITE );
				paint.setStrokeWidth(1);
 
				for( idb=0; idb<markerdB.length-1; idb++ )
				{
					v=fftR.bottom-(float)((markerdB[idb]-mindB)*dbymax); // mindB-maxdB range
					if (v<fftR.top) v=fftR.top;
					if (v>fftR.bottom) v=fftR.bottom;
					paint.setPathEffect(dashPath);
					canvas.drawLine(fftR.left,v,fftR.right,v,paint);
					paint.setPathEffect(null);
					canvas.drawText( Integer.toString((int)markerdB[idb]),fftR.left+5, v+5,paint);
				}
                // add the Hz markers
				for( int ihz=0; ihz<markerHz.length; ihz++ )
				{
	        		fpos=fftR.left+(float)((Math.log10(markerHz[ihz])-Math.log10(minFreq))*loghzfac);
					if (fpos<fftR.left) fpos=fftR.left;
					if (fpos>fftR.right) fpos=fftR.right;
                    // The 3000 and 6000 Hz grid lines are red, and every label is white.
                    if (  markerHz[ihz]==3000 || markerHz[ihz]==6000)
                    {
  		                paint.setColor( Color.RED );                    	
                    }
            		else
               		{
  		                paint.setColor( Color.WHITE );                    	
               		}
					paint.setPathEffect(dashPath);
					canvas.drawLine(fpos,fftR.top,fpos,fftR.bottom,paint);
					paint.setPathEffect(null);
		            paint.setColor( Color.WHITE );
					canvas.drawText( markerHzT[ihz],fpos-10, fftR.bottom-10,paint);
				}
				paint.setColor( Color.WHITE );
				canvas.drawText( "Hz",fftR.right-30,fftR.bottom-10,paint);
			    
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(Color.RED); // peak markers
				int mark=4;
				for( int io=0; io<nPeaks; io++ )
				{
	        		fpos=fftR.left+(float)((Math.log10(fpeak[io])-Math.log10(minFreq))*loghzfac);
                    // Draws a small circle on the bottom edge of the plot at each found peak's
                    // frequency.
                    canvas.drawCircle(fpos-mark/2,graphHeight, mark, paint );
				}
				paint.setColor(Color.rgb(255, 100, 100));
				paint.setTextSize(60);
				Typeface oldtf=paint.setTypeface(Typeface.DEFAULT_BOLD);
				// currentNote is written by FFTThread and drawn large at the top right.
				canvas.drawText( currentNote,fftR.right-100,fftR.top+60,paint);
				paint.setTypeface(oldtf);
    	  }
		}
 
    /**
     * Read by onResume and by the screen menu item. False keeps the screen lit.
     */
    private static boolean bAllowSleep=true;
    private static boolean bPaused = false;
    private static boolean bRecording = false;

    private static boolean bInitialized = false;

    	private static boolean bClipping=false;

    private static boolean bDetect=true;
    
    /**
     * Loop flags for the two worker threads, cleared by killAudio and set again by initAudio.
     */
    private static boolean bRunFFT=true;
    private static boolean bRunMonitor=true;

    private static AlertDialog message;
    private static AlertDialog alert;
    private static AlertDialog calibrate;
    private static int nPeaks=0;
    
    /**
     * Set by the Store buttons. onDraw draws a stored trace only once its flag is true.
     */
    private static boolean bGreenDataAvailable=false;
    private static boolean bBlueDataAvailable=false;
    
    /**
     * Index of the strongest bin from the last FFT pass. Being static, it persists between passes.
     */
    private static int ipeak=0;
    
        /**
         * Reads blocks into micSamples at urgent audio priority until bRunMonitor is cleared.
         * AudioRecord.read blocks, so the loop runs about once per block, about 0.19 s for 8192
         * samples at 44100 Hz. If the recorder is null, it asks the UI handler to restart audio
         * and exits.
         */
        private static class MonitorThread extends Thread
        {
    		@Override
          public void run()
          {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            while( bRunMonitor && micSamples != null )
            {
    			if (audio==null)
    			{
        			messageHandler.sendMessage( Message.obtain( messageHandler, INITAUDIO ) );
        			break;
        			
    			}
                audio.read( micSamples, 0, micSamples.length );
				viewData.postInvalidate();

            }
          }
        }
    
                
/**
 * Dismisses the error dialog when its OK button is pressed. Clicks from any other dialog are
 * ignored.
 */
public void onClick( DialogInterface dialog, int which )
{
    if( dialog == message )
    {
        message.dismiss();
    }
}

    /**
     * onPause and onStop both call killAudio. The second call finds the threads and the recorder
     * already null and does nothing.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        killAudio();
    }
 
    @Override
    protected void onResume()
    {
        super.onResume();
        // audio is null after killAudio or a failed start, so returning to the activity rebuilds
        // the buffers, the recorder and the threads.
        if (audio==null)
        {
        	initAudio();
        }
        // The keep-screen-on choice is applied again each time the activity returns.
        linLayout.setKeepScreenOn( !bAllowSleep );
    }
 
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop()
    {
    	super.onStop();
    	killAudio();
    }

    /**
     * Stops audio, closes the activity and then ends the whole process, so no static state carries
     * over to the next launch.
     */
    public void terminate()
    {
        killAudio();
        finish();
        System.exit(0);
    }
  
  public void killAudio()
  {
		  // Clearing the flags makes each thread end after its current pass; each is joined
		  // before the recorder is stopped, so neither touches a released recorder.
		  if (fftThread != null )
		  {
		    bRunFFT = false;
		    try { fftThread.join(); } catch( InterruptedException e ) {}
		    // Nulling the field makes a repeated call skip this step.
		    fftThread = null;
		  }
		  if (monitorThread != null )
		  {
		    bRunMonitor = false;
		    try { monitorThread.join(); } catch( InterruptedException e ) {}
		    monitorThread = null;
		  }
	      if (audio != null )
	      {
	         // The recorder is stopped before it is released. Setting audio to null is what
	         // onResume checks to restart audio.
	         audio.stop();
	         audio.release();
	         audio= null;
	      } 
  }
  
    /**
     * Items are added in the order Help, Keep Screen On, Exit, all in the same group.
     */
    public boolean onCreateOptionsMenu(final Menu menu) 
    {
        menu.add(MAIN_GROUP, HELP_M, 0, "Help");
        menu.add(MAIN_GROUP, SCREEN_M, 0, "Keep Screen On");
        menu.add(MAIN_GROUP, EXIT_M, 0, "Exit");
        return true;
    }
     
    /**
     * The screen item's title names the action it will take: keep the screen on while sleep is
     * allowed, and allow sleep otherwise.
     */
    public boolean onPrepareOptionsMenu(final Menu menu) 
    {
        MenuItem mis;
        mis = menu.findItem(SCREEN_M);
        if(bAllowSleep)
        {
            mis.setTitle("Keep Screen On");
        }
        else
        {
            mis.setTitle("Allow Sleep");
        }
        return super.onPrepareOptionsMenu(menu);
    }
 
    /**
     * Returns true for the screen and help items, and false for Exit and any other id. Help swaps
     * the whole content view for a WebView showing a bundled page, and the back key undoes that
     * through onKeyDown.
     */
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean bret=false;
        switch (item.getItemId()) 
        {
            case SCREEN_M: 
            {
                if(bAllowSleep)
                {
                    linLayout.setKeepScreenOn(true);
                    bAllowSleep = false;
                    bret=true;
                }
                else
                {
                    linLayout.setKeepScreenOn(false);
                    bAllowSleep = true;
                    bret=true;
                }
                break;
            }
            case HELP_M: 
            {
                WebView webview = new WebView(this);
                setContentView(webview);
                webview.loadUrl("file:///android_asset/help.html");
                bShowingHelp=true;
                bret=true;
                break;
            }
            case EXIT_M: 
            {
                terminate();
                break;
            }
        }
        return bret;
    }
}

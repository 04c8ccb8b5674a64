/*
 * Drives an animated character through a message-driven state machine on the main thread. It
 * starts asleep: a 2-second delay leads into a flip-flap loop, then a glance loop, then a pop-out,
 * and it finally wakes into an idle mode with buttons shown and listening started. Taps, rubs,
 * slides and buttons start clips in the video view, and the video completion listener brings the
 * character back to idle. Each step schedules the next through DelayMessage, so m_iMode and the
 * handler queue are the shared state. Lifecycle callbacks clear the queue and rebuild the right
 * loop when the window regains focus.
 */
package com.talronia.TalkingATO;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.flurry.android.FlurryAgent;

import java.util.Random;

//===================================================================================================
// TalkingATO
//===================================================================================================
public class TalkingATO extends Activity 
{
	/**
	 * The clip view fills the screen; its width and height also size both popups, and its
	 * listeners route video start and end back into the handler.
	 */
	private VoozView		m_vvMain 		= null;		// VoozView
	private ImageView		m_ivMain 		= null;		// ImageView

	/**
	 * Single-stream pool; the four IDs come from load() in onCreate and are passed to PlayAni,
	 * where 0 means play no sound.
	 */
	private SoundPool		m_spMain 		= null;		// Sound Pool & Sound Index
	private int				m_siGetIn 		= 0;		// GetIn
	private int				m_siPopOut 		= 0;		// PopOut
	private int				m_siFlipFlap 	= 0;		// FlipFlap
	private int				m_siGlance 		= 0;		// Glance

	private AnimationDrawable	m_adMain	= null;		// AnimationDrawable
	/**
	 * Stream ID returned by the last SoundPool.play, kept so onPause and onDestroy can stop that
	 * stream.
	 */
	private int				m_siPlay 		= 0;
	private AudioManager 	m_amMain 		= null;		// AudioManager

	//===================================================================================================
	// Message & Mode
	//===================================================================================================
	public static final int		MSG_SLEEP		= 0;		// Message : Sleep
	public static final int		MSG_FLIPFLAP	= 1;		// Message : FlipFlap
	public static final int		MSG_GLANCE		= 2;		// Message : Glance
	public static final int		MSG_POPOUT		= 3;		// Message : PopOut
	public static final int		MSG_WAKE		= 4;		// Message : Wake
	public static final int		MSG_IDLE		= 5;		// Message : Idle
	public static final int		MSG_LISTEN		= 6;		// Message : Listen
	public static final int		MSG_SPEAK		= 7;		// Message : Speak
	public static final int		MSG_DEBUG		= 8;		// Message : Debug
	public static final int		MSG_RESUME		= 9;		// Message : Resume
	public static final int		MSG_VIDEO_START	= 10;		// Message : Video Start
	public static final int		MSG_VIDEO_END	= 11;		// Message : Video End
	
	/**
	 * Modes up to MODE_IDLE form the wake-up sequence; the rest are set by touches, buttons and
	 * listening, and most handlers only act when the mode is IDLE, LISTEN or SPEAK.
	 */
	private final int		MODE_SLEEP		= 0;		// Mode : Sleep
	private final int		MODE_FLIPFLAP	= 1;		// Mode : FlipFlap
	private final int		MODE_GLANCE		= 2;		// Mode : Glance
	private final int		MODE_POPOUT		= 3;		// Mode : PopOut
	private final int		MODE_IDLE		= 4;		// Mode : Idle
	private final int		MODE_TOP		= 5;		// Mode : Touch Top
	private final int		MODE_MIDDLE		= 6;		// Mode : Touch Middle (Hi)
	private final int		MODE_BOTTOM		= 7;		// Mode : Touch Bottom
	private final int		MODE_SLIDE_LEFT	= 8;		// Mode : Slide Left
	private final int		MODE_SLIDE_RIGHT= 9;		// Mode : Slide Right
	private final int		MODE_ANI1		= 10;		// Mode : Ani 1
	private final int		MODE_ANI2		= 11;		// Mode : Ani 2
	private final int		MODE_ANI3		= 12;		// Mode : Ani 3
	private final int		MODE_LISTEN		= 13;		// Mode : Listen
	private final int		MODE_SPEAK		= 14;		// Mode : Speak

	/**
	 * Starts as MODE_SLEEP and nothing in onCreate posts a message, so the first loop begins when
	 * window focus arrives and ResumeAnimation schedules MSG_FLIPFLAP.
	 */
	private int				m_iMode			= MODE_SLEEP;
	
	//===================================================================================================
	// Buttons & Listen
	//===================================================================================================
	private ImageButton		m_ibInfo		= null;		// Info
	private ImageButton		m_ibLink		= null;		// Link
	private ImageButton		m_ibAni1		= null;		// Ani1
	private ImageButton		m_ibAni2		= null;		// Ani2
	private ImageButton		m_ibAni3		= null;		// Ani3
	
	/**
	 * Created lazily by StartListening with the handler and the three audio settings below (8000
	 * Hz, mono, 16-bit PCM), and dropped by StopListening.
	 */
	private ListenRepeat	m_lrMain		= null;		// Listen (for Copy)
	private int				m_iSample		= 8000;		// Sampling Rate
	private int				m_iChInCfg		= AudioFormat.CHANNEL_IN_MONO;		// Channels
	private int				m_iEnc			= AudioFormat.ENCODING_PCM_16BIT;	// Bit		
		
	//===================================================================================================
	// Popup
	//===================================================================================================
	private PopupWindow		m_pwInfo		= null;		// PopupWindow : Info
	private PopupWindow		m_pwLink		= null;		// PopupWindow : Link

	private View			m_vInfo			= null;		// View
	private View			m_vLink			= null;		// View

	private ImageView		m_ivInfo		= null;		// ImageView
	private ImageView		m_ivLink		= null;		// ImageView
	
	/**
	 * Tracked so the back key knows which popup to close; Info is checked first.
	 */
	private boolean			m_bShowInfo		= false;	// Show/Hide
	private boolean			m_bShowLink		= false;	// Show/Hide
	
	//===================================================================================================
	// Message Handler
	//===================================================================================================
	private Handler m_hMain = null;
	
	//===================================================================================================
	// Screen Density
	//===================================================================================================
	private float			m_fScale		= 1;		// Screen Density
	
	//===================================================================================================
	// Touch & Listen Thread & Bool
	//===================================================================================================
	private boolean			m_bTouch		= false;	// Screen Touched
	/**
	 * Point where the last awake-mode press began; slides compare the release point to it.
	 */
	private float			m_fDownX		= 0;		// Down X (for Slide)
	private float			m_fDownY		= 0;		// Down Y (for Slide)
	/**
	 * Largest horizontal and vertical distance from the press point seen while the finger stayed
	 * in the body box; they reset after each release.
	 */
	private float			m_fDistX		= 0;		// Distance X
	private float			m_fDistY		= 0;		// Distance Y
			
	private Thread			m_thListen		= null;		// Listen Thread
	
	/**
	 * Armed on an awake-mode press and cleared after each release, so a slide needs one press and
	 * one release.
	 */
	private boolean			m_bSlide		= false;	// Sliding Event!
	/**
	 * Set after the first attempt to load the flip-flap background, even if it failed, so the load
	 * is tried only once.
	 */
	private boolean			m_bBG			= false;	// BackGround

	//===================================================================================================
	// Create
	//===================================================================================================
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        // The handler made below has no Looper argument, so it binds to the main thread's looper;
        // all mode changes and UI calls in handleMessage run on the UI thread.
        super.onCreate(savedInstanceState);

    	// Keeps the display on while this activity is shown, since the character reacts to sound
    	// rather than touch alone.
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);			// Screen ON
        setContentView(R.layout.main);
        
        //===================================================================================================
        // Handler
        //===================================================================================================
        m_hMain = new Handler() 			// Message Handler
        {
            // Stale messages are common because loops reschedule themselves, so most cases first
            // check m_iMode and ignore a message that no longer fits.
            public void handleMessage(Message msg) 
            {
            	switch(msg.what)
            	{
            	case MSG_SLEEP:		// Sleep Message (#0)
                	// Sleep only takes effect from plain idle; in LISTEN or SPEAK a pending sleep
                	// is dropped without any change.
                	if(m_iMode == MODE_IDLE) {
                		m_iMode = MODE_SLEEP;
                		
                		PauseListening();
                
                		// PlayAni removes any pending MSG_SLEEP, so it must run before a new sleep
                		// is scheduled anywhere in this handler.
                		PlayAni(R.drawable.ato_getin, m_siGetIn, 0);
                		ShowButton(View.GONE);

                		DelayMessage(MSG_FLIPFLAP, 2000);
                	}
            		break;
            	case MSG_FLIPFLAP:	// FlipFlap Message (#1)
            		// The first FLIPFLAP after sleep moves the mode on; later ones find
            		// MODE_FLIPFLAP and keep the 3-second loop going until a tap changes the mode.
            		if(m_iMode == MODE_SLEEP) m_iMode = MODE_FLIPFLAP;
            		if(m_iMode == MODE_FLIPFLAP) {
    	            	// Allocation and resource errors are swallowed so a missing background
    	            	// never stops the loop.
    	            	if(!m_bBG) {
    	            		try {
    	            			m_ivMain.setBackgroundResource(R.drawable.ato_bg_e);
    	            		} catch(OutOfMemoryError e) {
    	            		} catch(RuntimeException e) {
    	            		}
    	            		m_bBG = true;
    	            	}
            			PlayAni(R.drawable.ato_flipflap, m_siFlipFlap, 0);
            			DelayMessage(MSG_FLIPFLAP, 3000);
            		}
            		break;
            	case MSG_GLANCE:	// Glance Message (#2)
            		// Once the mode moves to GLANCE, the still-pending FLIPFLAP message fails the
            		// check above and the old loop ends on its own.
            		if(m_iMode == MODE_FLIPFLAP) m_iMode = MODE_GLANCE;
            		if(m_iMode == MODE_GLANCE) {
            			PlayAni(R.drawable.ato_glance, m_siGlance, 0);
            			DelayMessage(MSG_GLANCE, 2700);
            		}
            		break;
            	case MSG_POPOUT:	// PopOut Message (#3)
            		// Sent only from a tap during GLANCE; it runs without a mode check and hands
            		// off to wake 750 ms later.
            		m_iMode = MODE_POPOUT;
            		
            		PlayAni(R.drawable.ato_popout, m_siPopOut, 0);            		
            		DelayMessage(MSG_WAKE, 750);
            		
            		break;
            	case MSG_WAKE:		// Wake Message (#4)
            		m_iMode = MODE_IDLE;
            		
            		// The idle animation runs before the 10-second sleep is scheduled; reversing
            		// the order would let PlayAni cancel the sleep it just set.
            		PlayAni(R.drawable.ato_basic, 0, 0);
            		ShowButton(View.VISIBLE);

            		StartListening();

            		DelayMessage(MSG_SLEEP, 10000);
            		break;
            	case MSG_IDLE:		// Idle Message (#5)
            		// Reached after a clip ends or after focus returns; it only redraws idle, and
            		// listening and the sleep timer return 750 ms later through MSG_RESUME.
            		m_iMode = MODE_IDLE;		
                	PlayAni(R.drawable.ato_basic, 0, 0);

                	DelayMessage(MSG_RESUME, 750);
                	break;
            	case MSG_LISTEN:	// Listen Message (#6)
            		// Each step only moves forward from the mode before it: IDLE to LISTEN, then
            		// LISTEN to SPEAK. A message arriving in any other mode changes nothing.
            		if(m_iMode == MODE_IDLE) {
            			m_iMode = MODE_LISTEN;
            			PlayAni(R.drawable.ato_speak, 0, 0);
            		}
            		break;
            	case MSG_SPEAK:		// Speak Message (#7)
            		if(m_iMode == MODE_LISTEN) {
            			m_iMode = MODE_SPEAK;
            			PlayAni(R.drawable.ato_lipsync, 0, 0);
            		}
            		break;
            	case MSG_RESUME:	// Resume Message (#9)
            		// Ignored if a touch or button moved the mode away from idle during the 750 ms
            		// wait.
            		if(m_iMode == MODE_IDLE) {
            			ResumeListening();
                		DelayMessage(MSG_SLEEP, 10000);
            		}
                	break;
            	case MSG_VIDEO_START:	// Video Start (#10)
	        		SetVideoScreen(true);	        	
	        		break;
            	case MSG_VIDEO_END:	// Video End (#11)
            		SetVideoScreen(false);
            		// sendMessage queues MSG_IDLE behind this one instead of running it inline, so
            		// the image view is shown again before the idle animation loads.
            		m_hMain.sendMessage(m_hMain.obtainMessage(MSG_IDLE));
            		break;
            	}
            	
                // The base Handler does nothing here; the call only keeps the default chain.
                super.handleMessage(msg);
            }
        };

        //===================================================================================================
        // Load Sound Pool
        //===================================================================================================
    	m_fScale = getResources().getDisplayMetrics().densityDpi / 240.0f;
    
        // Density scale: 240 dpi gives 1.0 and 320 dpi gives about 1.333, so every hit box below
        // is written in 240-dpi pixels and multiplied by m_fScale.
        m_amMain = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // With maxStreams 1 a new play can take over the single stream, so a fresh animation sound
        // cuts the one before it.
        m_spMain = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // load() returns an ID at once while the clip decodes in the background.
        m_siGetIn = m_spMain.load(this, R.raw.ato_getin_s, 1); 	// GetIn
        m_siPopOut = m_spMain.load(this, R.raw.ato_popout_s, 1); // PopOut
        m_siFlipFlap = m_spMain.load(this, R.raw.ato_flipflap_s, 1); // FlipFlap
        m_siGlance = m_spMain.load(this, R.raw.ato_glance_s, 1); // Glance
        
        //===================================================================================================
        // Video
        //===================================================================================================
        m_vvMain = findViewById(R.id.VoozViewMain);
        
        m_vvMain.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        	public void onPrepared(MediaPlayer mp)
        	{
        		// The image view stays on top for one second after the clip is prepared, then
        		// MSG_VIDEO_START hides it so the clip shows.
        		DelayMessage(MSG_VIDEO_START, 1000); 
        	}        	
        });  
        
        m_vvMain.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { 
        	public void onCompletion(MediaPlayer mp)
        	{
	        	// The listener's message is handled on the main thread, where the mode is set back
	        	// to idle.
	        	m_hMain.sendMessage(m_hMain.obtainMessage(MSG_VIDEO_END));
        	} 	
        });
        
        //===================================================================================================
        // ImageView
        //===================================================================================================
    	m_ivMain = findViewById(R.id.ImageViewMain);
        m_ivMain.setOnTouchListener(new View.OnTouchListener() {
        	public boolean onTouch(View v, MotionEvent event) {
        		// Every action of the gesture goes through CustomOnTouch, which must return true
        		// on the press to get the move and release events.
        		return CustomOnTouch(v, event);
            }
        });
        
        //===================================================================================================
        // Buttons
        //===================================================================================================
        m_ibInfo = findViewById(R.id.ImageButtonInfo);
        m_ibInfo.setOnClickListener(new View.OnClickListener() { 
        	public void onClick(View v) { 
        		// Opening a popup cancels the pending sleep without rescheduling it, so the
        		// character stays awake while the popup is shown.
        		RemoveMessage(MSG_SLEEP);
        		ShowInfoDialog(true);
        	} 
        });        
        
        m_ibLink = findViewById(R.id.ImageButtonLink);
        m_ibLink.setOnClickListener(new View.OnClickListener() { 
        	public void onClick(View v) { 
        		RemoveMessage(MSG_SLEEP);
        		ShowLinkDialog(true);
        	}
        });      
        
        m_ibAni1 = findViewById(R.id.ImageButtonAni1);
        m_ibAni1.setOnClickListener(new View.OnClickListener() { 
        	public void onClick(View v) { 
        		// Clip buttons work only in the awake modes, so they do nothing during the sleep
        		// sequence or while another clip is playing.
        		if((m_iMode == MODE_IDLE) || (m_iMode == MODE_LISTEN) || (m_iMode == MODE_SPEAK)) {
                	m_iMode = MODE_ANI1;

        			PauseListening();
            		
                    // nextInt(2) returns 0 or 1, so each of the two ball clips is picked about
                    // half the time.
                    if(new Random().nextInt(2)>0) {
                    	PlayVideo("ato_ball");
                    } else {
                    	PlayVideo("ato_ball_random");
                    }
        		}
        	} 
        });
        
        m_ibAni2 = findViewById(R.id.ImageButtonAni2);
        m_ibAni2.setOnClickListener(new View.OnClickListener() { 
        	public void onClick(View v) { 
        		if((m_iMode == MODE_IDLE) || (m_iMode == MODE_LISTEN) || (m_iMode == MODE_SPEAK)) {
                	m_iMode = MODE_ANI2;

            		PauseListening();
            		PlayVideo("ato_pingpong");
        		}
        	} 
        });
        
        m_ibAni3 = findViewById(R.id.ImageButtonAni3);
        m_ibAni3.setOnClickListener(new View.OnClickListener() { 
        	public void onClick(View v) { 
        		if((m_iMode == MODE_IDLE) || (m_iMode == MODE_LISTEN) || (m_iMode == MODE_SPEAK)) {
                	m_iMode = MODE_ANI3;

                	PauseListening();
        			PlayVideo("ato_wind");
        		}
        	} 
        });
        
        //===================================================================================================
        // Popup : Info
        //===================================================================================================
        m_vInfo = getLayoutInflater().inflate(R.layout.info,null);
        m_ivInfo = m_vInfo.findViewById(R.id.ImageViewInfo);
        // The popup is one image with hot spots; x and y are in popup pixels and the bounds are in
        // 240-dpi units scaled by m_fScale.
        m_ivInfo.setOnTouchListener(new View.OnTouchListener() {
        	public boolean onTouch(View v, MotionEvent event) {
        		float x = event.getX();
                float y = event.getY();

                // Web & Social links
                if((y>630*m_fScale)&&(y<680*m_fScale)) {
                	// The footer strip between 630 and 680 is split into three side-by-side link
                	// areas.
                	if((x>30*m_fScale)&&(x<165*m_fScale)) { 
	                	BrowserLink("http://www.studio.example/characters");
                	} else if((x>170*m_fScale)&&(x<310*m_fScale)) { 
                		BrowserLink("http://www.facebook.com/examplestudio");
                	} else if((x>315*m_fScale)&&(x<450*m_fScale)) { 
                		BrowserLink("http://twitter.com/examplestudio");
                	}
                }
                // Link 1
                else if(((x>40*m_fScale)&&(x<110*m_fScale))&&((y>540*m_fScale)&&(y<612*m_fScale))) { 
                	BrowserLink("http://www.studio.example");
                }
                // Link 2
                else if(((x>115*m_fScale)&&(x<585*m_fScale))&&((y>575*m_fScale)&&(y<595*m_fScale))) { 
                	BrowserLink("http://www.studio.example");
                }
                // Link 3
                else if(((x>110*m_fScale)&&(x<370*m_fScale))&&((y>690*m_fScale)&&(y<760*m_fScale))) { 
            		BrowserLink("http://www.partner.example");
                }

                // Any touch closes the popup, whether or not it hit a link, and the listener sees
                // the press action first, so a link opens on the press.
                ShowInfoDialog(false);
	    		
                return true;
            }
        });
        // Built from the inflated view with no size; ShowInfoDialog sets the size on each show.
        m_pwInfo = new PopupWindow(m_vInfo);
        
        //===================================================================================================
        // Popup : Link
        //===================================================================================================
        m_vLink = getLayoutInflater().inflate(R.layout.link,null);
        m_ivLink = m_vLink.findViewById(R.id.ImageViewLink);
        m_ivLink.setOnTouchListener(new View.OnTouchListener() {
        	public boolean onTouch(View v, MotionEvent event) {
        		float x = event.getX();
                float y = event.getY();

                // Two hot spots share the 170 to 300 band; a touch anywhere else only closes the
                // popup.
                if((y>170*m_fScale)&&(y<300*m_fScale)) {
                	// Oz
                	if((x>50*m_fScale)&&(x<150*m_fScale)) { 
                		GoOz();
	            	}
	            	// MIMI
	                else if((x>180*m_fScale)&&(x<300*m_fScale)) { 
	                	GoMimi();
	                }
                }
                
                // GoOz and GoMimi already call finish(), and the popup is still dismissed before
                // the activity goes away.
                ShowLinkDialog(false);
	    		
                return true;
            }
        });
        // Sized on each show by ShowLinkDialog, like the info popup.
        m_pwLink = new PopupWindow(m_vLink);
    }

    //===================================================================================================
    // Window Focus : For BG
    //===================================================================================================
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	
        // onPause removed all messages and the animation, so regaining focus restarts the loop
        // that fits the current mode. Focus can also return without a pause, so ResumeAnimation
        // first drops the loop's pending message.
        if(hasFocus) {
        	ResumeAnimation();
        }
    }
    
    //===================================================================================================
    // Destroy
    //===================================================================================================
	@Override
	public void onDestroy() 
	{
		// Messages go first so no queued step runs against the released animation or listener.
		RemoveAllMessages();						// Remove All Messages
		if(m_spMain != null) {
	        // Stops the last animation sound, then plays the flip-flap clip once at the music
	        // stream volume.
	        m_spMain.stop(m_siPlay);				// Stop Sound Pool
            int vol = GetVolume();		
			m_spMain.play(m_siFlipFlap, vol, vol, 1, 0, 1);
		}
		StopListening();							// Stop Listen
		// With the handler null, DelayMessage, RemoveMessage and RemoveAllMessages do nothing, and
		// ResumeAnimation only removes messages.
		m_hMain = null;								// Clear Message Handler
		
		RemoveAnimation();							// Release Animation

        super.onDestroy();
	}
	
    //===================================================================================================
    // Resume
    //===================================================================================================
	@Override
	public void onResume() 
	{
		super.onResume();
		// Listening is only restarted in the awake modes; during the sleep sequence it starts
		// later, in the wake step.
		if((m_iMode!=MODE_SLEEP)&&(m_iMode!=MODE_FLIPFLAP)&&(m_iMode!=MODE_GLANCE)&&(m_iMode!=MODE_POPOUT)) {
			StartListening();
		}
	}
	
    //===================================================================================================
    // Pause
    //===================================================================================================
	@Override
	public void onPause() 
	{
		super.onPause();
		// Clears every loop, so the character stays still until onWindowFocusChanged rebuilds the
		// right loop through ResumeAnimation.
		RemoveAllMessages();						// Remove All Messages
		if(m_spMain != null) m_spMain.stop(m_siPlay);// Stop Sound Pool
		StopListening();							// Stop Listen
		// Dropping the frames here frees the animation's memory while the activity is hidden;
		// PlayAni loads them again when a loop restarts.
		RemoveAnimation();							// Release Animation
	}
	
    //===================================================================================================
    // Stop
    //===================================================================================================
	@Override 
	public void onStop() 
	{
		super.onStop();
		// Closes the analytics session opened in onStart; the pair must stay balanced across stop
		// and start.
		FlurryAgent.onEndSession(this);
		RemoveAllMessages();						// Remove All Messages
		StopListening();							// Stop Listen
	}
	
    //===================================================================================================
    // Start
    //===================================================================================================
	@Override
	public void onStart() 
	{
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
    //===================================================================================================
	// Back Key
    //===================================================================================================
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    // Only the first back press is handled; held-key repeats go to the default handling.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) 
	    {
			// An open popup takes the back press and it is consumed; with no popup the default
			// behaviour runs.
			if(m_bShowInfo) {
				ShowInfoDialog(false);
				return true;
			}
			else if(m_bShowLink) {
				ShowLinkDialog(false);
				return true;
			}
			
	    }
 
	    return super.onKeyDown(keyCode, event);
	}

    //===================================================================================================
	// Volume
    //===================================================================================================
	private int GetVolume()
	{
		int vol = 0;
		// Returns the music stream's current volume index, or 0 when no AudioManager was found.
		if(m_amMain != null) vol = m_amMain.getStreamVolume(AudioManager.STREAM_MUSIC);
		return vol;
	}
	
    //===================================================================================================
	// Set Video Screen
    //===================================================================================================
	private void SetVideoScreen(boolean bFlag)
	{
    	// Hiding the image view uncovers the clip view beneath it; false brings the character
    	// image back on top.
    	if(bFlag) m_ivMain.setVisibility(View.GONE);
    	else  m_ivMain.setVisibility(View.VISIBLE);
	}
	
    //===================================================================================================
	// Resume Animation
    //===================================================================================================
	private void ResumeAnimation()
	{
		// Only the loop started here may stay pending, or each refocus would add a second one.
		RemoveMessage(MSG_FLIPFLAP);
		RemoveMessage(MSG_GLANCE);
		// In MODE_SLEEP the 2-second delay before flip-flap is kept; the flip-flap and glance
		// loops restart at once.
		if(m_iMode == MODE_SLEEP) {
			DelayMessage(MSG_FLIPFLAP, 2000);
		} else if(m_iMode == MODE_FLIPFLAP) {	// FlipFlap Mode
			if(m_hMain != null) m_hMain.sendMessage(m_hMain.obtainMessage(MSG_FLIPFLAP));
		} else if(m_iMode == MODE_GLANCE) {	// Glance Mode
			if(m_hMain != null) m_hMain.sendMessage(m_hMain.obtainMessage(MSG_GLANCE));
		} else {
			// Every other mode, including popout and an interrupted clip, falls back to idle; for
			// example, focus returning in MODE_TOP shows the image view and posts MSG_IDLE.
			if(m_hMain != null) {	// Idle Mode
				SetVideoScreen(false);
				m_hMain.sendMessage(m_hMain.obtainMessage(MSG_IDLE));
			}
		}		
	}

    //===================================================================================================
	// Remove Animation
    //===================================================================================================
	private void RemoveAnimation()
	{
		if(m_adMain != null) {
	    	try {
	    		// The drawable is stopped and its callback cleared before the reference is
	    		// dropped, so it no longer drives the image view.
	    		m_adMain.stop();
	    		m_adMain.setCallback(null);
				m_adMain = null;
	    		m_ivMain.setImageDrawable(null);
	    		
	    		// A hint to the collector after large frame sets are released; any runtime error
	    		// during cleanup is swallowed.
	    		System.gc();
			} catch(RuntimeException e) {                        
			}
		}
	}

    //===================================================================================================
	// Animation
    //===================================================================================================
	private void PlayAni(int aniid, int sndid, int iLoop)
	{
		// Every animation cancels the pending sleep; callers that want one must schedule it after
		// this call.
		RemoveMessage(MSG_SLEEP);

		RemoveAnimation();	// Release Animation
		
		// An out-of-memory error while loading frames leaves m_adMain null, and the posted start
		// below then does nothing.
		try {
			m_ivMain.setImageResource(aniid);
			m_adMain = (AnimationDrawable)m_ivMain.getDrawable();
		} catch(OutOfMemoryError e) {                        
		}

		// start() is posted to the view's queue so it runs after this pass; m_adMain is read again
		// then, so a release in between means nothing starts.
		m_ivMain.post(new Runnable() {
			public void run() {
				if(m_adMain != null) m_adMain.start();
			}
		});
		
		// A zero sound ID plays silently; loop 0 plays the sound once, at the music stream volume
		// on both channels.
		if((sndid != 0) &&( m_spMain != null)) {
            int vol = GetVolume();
			m_siPlay = m_spMain.play(sndid, vol, vol, 1, iLoop, 1);
		}
	}
	
    //===================================================================================================
	// Play Video
    //===================================================================================================
	private void PlayVideo(String video)
	{
        // Clearing every message stops the sleep timer and all loops, so no scheduled step
        // interrupts the clip.
        RemoveAllMessages();
		// The image stays visible until MSG_VIDEO_START, posted one second after the clip is
		// prepared.
		SetVideoScreen(false);
        // The URI names a raw resource in this app's package by its file name, such as ato_hi.
        m_vvMain.setVideoURI(Uri.parse("android.resource://com.talronia.TalkingATO/raw/"+video));
	}

    //===================================================================================================
	// Message
    //===================================================================================================
	private void DelayMessage(int iMsg, int iDelay) 
	{
		// The null check makes these helpers do nothing once onDestroy has cleared the handler.
		if(m_hMain != null) m_hMain.sendMessageDelayed(m_hMain.obtainMessage(iMsg), iDelay);
	}
	
	private void RemoveMessage(int iMsg) 
	{
		if(m_hMain != null) m_hMain.removeMessages(iMsg);
	}
	
	private void RemoveAllMessages() 
	{
		// Each message ID is removed one by one, so a new MSG_ constant must also be added to this
		// list or it survives a pause or clip.
		if(m_hMain != null) {
			m_hMain.removeMessages(MSG_SLEEP);
			m_hMain.removeMessages(MSG_FLIPFLAP);
			m_hMain.removeMessages(MSG_GLANCE);
			m_hMain.removeMessages(MSG_POPOUT);
			m_hMain.removeMessages(MSG_WAKE);
			m_hMain.removeMessages(MSG_IDLE);
			m_hMain.removeMessages(MSG_LISTEN);
			m_hMain.removeMessages(MSG_SPEAK);
			m_hMain.removeMessages(MSG_DEBUG);	
			m_hMain.removeMessages(MSG_RESUME);
			m_hMain.removeMessages(MSG_VIDEO_START);
			m_hMain.removeMessages(MSG_VIDEO_END);
		}
	}

    //===================================================================================================
	// Listen
    //===================================================================================================
	private void StartListening()
	{
		// A listener already present is resumed instead of started again, so repeated onResume
		// calls keep at most one listening thread.
		if(m_lrMain == null) {
			m_lrMain = new ListenRepeat(m_hMain, m_iSample, m_iChInCfg, m_iEnc);
			// The thread is created only when none exists; StopListening clears both fields
			// together to keep them in step.
			if(m_thListen == null) {
				m_thListen = new Thread(m_lrMain);
				m_thListen.start();
			}
		} else {
			ResumeListening();
		}
	}
	
	private void StopListening()
	{
		if(m_thListen != null) {
			// Stop() asks the loop to end and join() waits for the thread to exit; an interrupt
			// while waiting is ignored and cleanup still goes on.
			if(m_lrMain != null) m_lrMain.Stop();
			try {
				m_thListen.join();
			} catch(InterruptedException e) {
			}

			// Clearing both fields lets the next StartListening build a new listener and thread.
			m_lrMain = null;
			m_thListen = null;
			
			System.gc();
		}
	}
	
	private void PauseListening() 
	{
		// Both do nothing before the first StartListening or after StopListening.
		if(m_lrMain != null) m_lrMain.Pause();
	}

	private void ResumeListening() 
	{
		if(m_lrMain != null) m_lrMain.Resume();
	}
	
    //===================================================================================================
	// Show/Hide Dialog
    //===================================================================================================
	private void ShowInfoDialog(boolean bShow)
	{
		if(bShow) {
			// The popup size is read from the clip view at show time, so it follows that view's
			// current layout.
			m_pwInfo.setWidth(m_vvMain.getWidth());
			m_pwInfo.setHeight(m_vvMain.getHeight());
			
			// The popup is sized to match the video view.
			m_pwInfo.showAtLocation(m_vInfo, Gravity.CENTER, 0, 0);
		} else {
			m_pwInfo.dismiss();
		}
		
		// The flag records the last request so the back key knows whether a popup is open.
		m_bShowInfo = bShow;
	}
	
	private void ShowLinkDialog(boolean bShow)
	{
		if(bShow) {
			// Same sizing as the info popup; the flag below lets the back key close it.
			m_pwLink.setWidth(m_vvMain.getWidth());
			m_pwLink.setHeight(m_vvMain.getHeight());
			
			m_pwLink.showAtLocation(m_vLink, Gravity.CENTER, 0, 0);
		} else {
			m_pwLink.dismiss();
		}
		
		m_bShowLink = bShow;
	}
	
    //===================================================================================================
	// Browser
    //===================================================================================================
	private void BrowserLink(String url) 
	{
	    // Hands the address to any activity that can view it, normally a browser.
	    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
	    startActivity(intent);
	}

    //===================================================================================================
	// Show/Hide Buttons
    //===================================================================================================
	private void ShowButton(int iFlag) 
	{
		// Takes a View visibility constant; all five buttons always change together.
		m_ibInfo.setVisibility(iFlag);
		m_ibLink.setVisibility(iFlag);
		m_ibAni1.setVisibility(iFlag);
		m_ibAni2.setVisibility(iFlag);
		m_ibAni3.setVisibility(iFlag);
	}
	
	//===================================================================================================
	// Go MIMI
	//===================================================================================================
	private void GoMimi() 
	{		
		// The activity finishes before the store page opens, so returning from the store does not
		// come back here.
		finish();

	    // A market details URI opens the store listing for the named package.
	    Intent intent = new Intent(Intent.ACTION_VIEW,
	    		Uri.parse("market://details?id=com.talronia.TalkingMIMI"));

	    startActivity(intent);
	}
	
	//===================================================================================================
	// Go Oz
	//===================================================================================================
	private void GoOz() 
	{		
		// Same pattern as GoMimi with a different package.
		finish();

	    Intent intent = new Intent(Intent.ACTION_VIEW,
	    		Uri.parse("market://details?id=com.talronia.TalkingOZ"));

	    startActivity(intent);
	}
	
    //===================================================================================================
	// Custom On Touch
    //===================================================================================================
	private boolean CustomOnTouch(View v, MotionEvent event) 
	{
		// The result stays false only for actions other than press, move and release.
		boolean bRet = false;
		
        float x = event.getX();
        float y = event.getY();
        
        // Any touch action cancels the pending sleep; it is scheduled again only by a later wake
        // or resume step.
        RemoveMessage(MSG_SLEEP); // Touch on Screen
        
		switch(event.getAction()) {
		// Down
		case MotionEvent.ACTION_DOWN:
			// Gesture tracking starts only in awake modes; during the sleep sequence only the
			// release is checked.
			if((m_iMode==MODE_IDLE)||(m_iMode==MODE_LISTEN)||(m_iMode==MODE_SPEAK)) {
				m_fDownX = x;
				m_fDownY = y;
				m_bSlide = true;
				// The body box spans 80 to 400 by 320 to 660 in 240-dpi pixels; at 320 dpi that is
				// about 107 to 533 by 427 to 880.
				if((x>80*m_fScale)&&(x<400*m_fScale)&&(y>320*m_fScale)&&(y<660*m_fScale)) {
					// Body Touch
					m_bTouch = true;
				}
			}
			// Returning true on the press is what lets the move and release events reach this
			// listener.
			bRet = true;
			break;
		// Up
		case MotionEvent.ACTION_UP:
			// During the sleep loops a release in the belly box, 120 to 360 by 480 to 660, moves
			// the sequence one step: flip-flap to glance, glance to popout.
			if(m_iMode==MODE_FLIPFLAP)
			{
				if((x>120*m_fScale)&&(x<360*m_fScale)&&
						(y>480*m_fScale)&&(y<660*m_fScale))
				{
					m_hMain.sendMessage(m_hMain.obtainMessage(MSG_GLANCE));
				}
			} else if(m_iMode==MODE_GLANCE) {
				if((x>120*m_fScale)&&(x<360*m_fScale)&&
						(y>480*m_fScale)&&(y<660*m_fScale))
				{
					m_hMain.sendMessage(m_hMain.obtainMessage(MSG_POPOUT));
				}
			} else if((m_iMode==MODE_IDLE)||(m_iMode==MODE_LISTEN)||(m_iMode==MODE_SPEAK)) {
				// Touch & Slide
				if((m_bTouch)&&(m_fDistX>100*m_fScale||m_fDistY>20*m_fScale)
						&&(x>80*m_fScale)&&(x<400*m_fScale)&&(y>320*m_fScale)&&(y<660*m_fScale))
				{
					// A rub wins over slides and taps: the press started in the body box, the
					// finger moved over 100 px sideways or over 20 px up or down while in it, and
					// the release is also in it.
					m_iMode = MODE_MIDDLE;
			
					PauseListening();
					PlayVideo("ato_hi");
						
					m_bTouch = false;
					m_fDistX = 0;
					m_fDistY = 0;
					m_bSlide = false;
						
					bRet = true;

					// The break leaves the switch and skips the shared reset at the end, so each
					// gesture branch clears the tracking fields itself.
					break;
				}
				// Slide Left & Right
				if(m_bSlide)
				{
					// A slide needs more than 240 scaled pixels between press and release. With
					// scale 1, press at 300 and release at 40 gives 260 and a left slide; the rub
					// check failed first because x 40 is outside the body box.
					if(m_fDownX-x>240*m_fScale) {
						m_iMode = MODE_SLIDE_LEFT;
						
						PauseListening();
						PlayVideo("ato_slidel");
							
						m_bTouch = false;
						m_fDistX = 0;
						m_fDistY = 0;
						m_bSlide = false;
							
						bRet = true;
							
						break;
					} else if(x-m_fDownX>240*m_fScale){
						// Same 240-pixel threshold measured the other way, for a right slide.
						m_iMode = MODE_SLIDE_RIGHT;
						
						PauseListening();
						PlayVideo("ato_slider");
							
						m_bTouch = false;
						m_fDistX = 0;
						m_fDistY = 0;
						m_bSlide = false;
							
						bRet = true;
						
						break;							
					}
				}
				// Touch
				if((x>80*m_fScale)&&(x<400*m_fScale)) {
					// Top
					if((y>320*m_fScale)&&(y<440*m_fScale)) { 
						// A short tap uses the body box's x range: 320 to 440 is the head and 550
						// to 660 the body; a tap between 440 and 550 starts no clip.
						m_iMode = MODE_TOP;
		
						PauseListening();
						PlayVideo("ato_touchhead");
					}
					// Bottom
					else if((y>550*m_fScale)&&(y<660*m_fScale)) { 
						m_iMode = MODE_BOTTOM;
		
						PauseListening();
						PlayVideo("ato_touchbody");
					}
				}
				// Reached after a plain tap or a release that matched nothing, so the next press
				// starts with cleared tracking.
				m_bSlide = false;
				m_bTouch = false;
				m_fDistX = 0;
				m_fDistY = 0;
			}
			// Releases are always consumed, including ones in modes that ignore them.
			bRet = true;
			break;
		// Move
		case MotionEvent.ACTION_MOVE:
			// Distances grow only while the press began in the body box and the finger is still
			// inside it; moves outside the box leave the stored maximum unchanged.
			if(((m_iMode==MODE_IDLE)||(m_iMode==MODE_LISTEN)||(m_iMode==MODE_SPEAK))&&(m_bTouch)) {
				if((x>80*m_fScale)&&(x<400*m_fScale)&&(y>320*m_fScale)&&(y<660*m_fScale)) {
					// Each axis keeps the largest absolute offset seen, so moving back toward the
					// start point does not lower it.
					if(Math.abs(x-m_fDownX)>m_fDistX) m_fDistX = Math.abs(x-m_fDownX);
					if(Math.abs(y-m_fDownY)>m_fDistY) m_fDistY = Math.abs(y-m_fDownY);
				}
			}
			bRet = true;
			break;
        }

		return bRet;
	}	
}

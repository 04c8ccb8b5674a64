/*
 * Plays a media URI onto this view's own surface through a MediaPlayer. The surface callback
 * stores the holder when the surface is created, and clears it and releases the player when the
 * surface is destroyed. setVideoURI works only while a holder is stored: it replaces any earlier
 * player, prepares the new one synchronously, starts playback and then calls the caller's prepared
 * listener. Completion reaches the caller through an internal listener that forwards the current
 * player. setOnPreparedListener must be called before setVideoURI, because the prepared listener
 * is invoked without a null check.
 */
package com.talronia.TalkingATO;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/********************************************************************************/	
public class VoozView extends SurfaceView{
/********************************************************************************/	

    private SurfaceHolder		mSurfaceHolder			= null;	
    private MediaPlayer			mMediaPlayer			= null;	
    private OnCompletionListener 		mOnCompletionListener	= null;
    private OnPreparedListener 			mOnPreparedListener		= null;

    /********************************************************************************/	
    public VoozView(Context context, AttributeSet attrs, int defStyle) {
    /********************************************************************************/	
        super(context, attrs, defStyle);
        initVideoView();
    }

    /********************************************************************************/	
    public VoozView(Context context, AttributeSet attrs) {
    /********************************************************************************/	
        this(context, attrs, 0);
    }

    /********************************************************************************/	
    public VoozView(Context context) {
    /********************************************************************************/	
        super(context);
        initVideoView();
    }


    /********************************************************************************/	
    private void initVideoView( ) {
    /********************************************************************************/	
        getHolder().addCallback( mSHCallback );
        // Push-buffer surfaces let the media player post frames straight to the surface; newer
        // Android versions ignore this setting and choose the type themselves.
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setFocusable( true );
        setFocusableInTouchMode( true );
        requestFocus();
    }

    /********************************************************************************/	
    public void setVideoURI( Uri uri ) {
    /********************************************************************************/	
        if( mSurfaceHolder == null ) {
            // Without a surface there is nowhere to draw, so the call is ignored; callers must
            // wait until surfaceCreated has run.
            return ;
        }

        try {
            // Releasing first frees any previous player, so the view holds at most one MediaPlayer
            // at a time.
            release( );
            mMediaPlayer = new MediaPlayer();
            // The internal listener is registered instead of the caller's, so a listener set after
            // this call still receives completion.
            mMediaPlayer.setOnCompletionListener( mCompletionListener );
            mMediaPlayer.setDataSource( getContext(), uri );
            mMediaPlayer.setAudioStreamType( AudioManager.STREAM_MUSIC );
            mMediaPlayer.setDisplay( mSurfaceHolder );
            // prepare blocks the calling thread until the source is ready, and start is valid only
            // after it.
            mMediaPlayer.prepare();

            mMediaPlayer.start();
            // No OnPreparedListener is registered on the player itself, so the caller's listener
            // is called here by hand, after playback has already begun.
            mOnPreparedListener.onPrepared(mMediaPlayer);
        } catch( IOException e ) {
            // On a bad source the unprepared player is released and the call returns quietly.
            release( );
            return;
        } catch( IllegalArgumentException e ) {
            release( );
            return;
        }
        
    }

    /********************************************************************************/	
    public void setOnPreparedListener( MediaPlayer.OnPreparedListener l ) {
    /********************************************************************************/	
        mOnPreparedListener = l;
    }

    /********************************************************************************/	
    public void setOnCompletionListener( MediaPlayer.OnCompletionListener l )
    /********************************************************************************/	
    {
        mOnCompletionListener = l;
    }

    /********************************************************************************/	
    private OnCompletionListener mCompletionListener = new OnCompletionListener( ) {
    /********************************************************************************/	
        @Override
        public void onCompletion(MediaPlayer mp ) {
            if (mOnCompletionListener != null) {
                // Passes the view's current player instead of the callback argument.
                mOnCompletionListener.onCompletion( mMediaPlayer );	
            }
        }
    };

    /********************************************************************************/	
    SurfaceHolder.Callback mSHCallback = new  SurfaceHolder.Callback( ) {
    /********************************************************************************/	
        @Override
        public void surfaceChanged( SurfaceHolder holder, int format, int w, int h ) {
        }

        @Override
        public void surfaceCreated( SurfaceHolder holder ) {
            // The stored holder is what setVideoURI checks for and hands to setDisplay.
            mSurfaceHolder = holder;
        }

        @Override
        public void surfaceDestroyed( SurfaceHolder holder ) {

            // Clearing the holder first makes later setVideoURI calls return early until a new
            // surface is created.
            mSurfaceHolder = null;
            // The player's display surface is gone, so the player is freed rather than kept.
            release( );
        }
    };

    /********************************************************************************/	
    private void release( ) {
    /********************************************************************************/	
        if( mMediaPlayer != null ) {
            mMediaPlayer.release( );
            // Nulling the field after release lets release and start be called again without
            // touching a released player.
            mMediaPlayer = null;
        }
    }

    /********************************************************************************/	
    public void start( ) {
    /********************************************************************************/	
        if( mMediaPlayer != null ) {
            // Does nothing when no player exists, for example before setVideoURI succeeds or after
            // the surface is destroyed.
            mMediaPlayer.start( );
        }
    }
}
/********************************************************************************/

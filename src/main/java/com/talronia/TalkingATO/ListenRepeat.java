package com.talronia.TalkingATO;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;

import java.util.LinkedList;
import java.util.Queue;

////////////////////////////////////////////////////////////////////////////////
public class ListenRepeat implements Runnable{ 
////////////////////////////////////////////////////////////////////////////////	 
	private Handler		m_hMain			= null;

	private int 		m_iSample		= 8000;
	private	int			m_iChInCfg		= AudioFormat.CHANNEL_IN_MONO;
	private	int			m_iChOutCfg		= AudioFormat.CHANNEL_OUT_MONO;
	private int			m_iEnc			= AudioFormat.ENCODING_PCM_16BIT;
	private	volatile boolean	m_bStop		= false;	// set from the UI thread, read by run()
	private	volatile boolean	m_bPause	= false;
	private	int			m_iMode			= 0;
	private int			m_iOutSize		= 0;
	private int			m_iKeep			= 0;


	private Queue<short[]> m_qMain		= null;
	private int			m_iQueSize		= 2; // number of recent read buffers kept before voice onset

////////////////////////////////////////////////////////////////////////////////
	public ListenRepeat(Handler hHandle, int iSample, int iChCfg, int iEnc)
	{
		this.m_hMain			= hHandle;
		this.m_iSample			= iSample;
		this.m_iChInCfg			= iChCfg;
		this.m_iEnc				= iEnc;
	}	
////////////////////////////////////////////////////////////////////////////////
	private boolean check_freq(Complex[] fBuf, int s, int e)
	{
		// Peak test on dB magnitudes: the band's peak must stand at least 10 dB above the band
		// average and above each bin just outside the band.
		int	recognizefreq	= 10;
		int	minimumedge	=	10;
		int	range;

		int	j;
		long	avg;
		double	max;
		double val1, val2,val;

		// Bins s-3 to e+3 are read, so s must be at least 3 and e+3 a valid index; for s=5, e=9
		// that is bins 2 to 12.
		range	= 3;
		val1	= 10.0 * Math.log10(fBuf[s-1].abs());
		val2	= 10.0 * Math.log10(fBuf[e+1].abs());

		// Starts below any level, so a band of silent (-Infinity dB) or negative bins keeps its own peak.
		max		= Double.NEGATIVE_INFINITY;

		for( j = s; j <= e; j++){
			val	= 10.0 * Math.log10(fBuf[j].abs());
			if(max < val){
				max	= val;
			}
		}
		// average level (dB) over the band widened by range on each side
		avg = 0;
		// avg is a long, so each compound add truncates toward zero to a whole dB.
		for(j = s-range; j <= e+range; j++){
			avg	+= 10.0 * Math.log10(fBuf[j].abs());
		}
		// Divides by the number of bins summed: 9-5+3*2+1 = 11 for bins 2..12.
		avg	= avg/(e-s+range*2+1);

		if(	(max-avg	>=	recognizefreq)
				&&	(max-val1	>=minimumedge)
				&&	(max-val2	>=minimumedge)
				){
			return true;
		}else{
			return false;
		}
	}
	////////////////////////////////////////////////////////////////////////////////
	private boolean voice(short[] sBuf, Complex[] fBuf, int iStart, int iSize)
	{		
		int		i;
		boolean		bVoice	= false;
		int			start;
		// A negative start means the read was shorter than the window, so the block counts as
		// unvoiced.
		if(iStart	>=0){
			for ( i = 0; i < iSize; i++)
			{
				start		= iStart + i;
				double hamming	=0.54-0.46*Math.cos((2.0 * Math.PI * i) / (iSize - 1));   // Hamming window

				// iStart+iSize must not exceed the sBuf length.
				fBuf[i].setValue(sBuf[start] * hamming, 0.0);
			}
			fBuf = FFT.fft( fBuf );

			// At 8000 Hz and 512 points each bin is 15.625 Hz, so bins 5-9 span about 78-141 Hz
			// and 12-44 about 188-688 Hz; either band passing counts as voice.
			bVoice	|= check_freq(fBuf,5,9);
			bVoice	|= check_freq(fBuf,12,44);
		}
		return bVoice;
	}	
////////////////////////////////////////////////////////////////////////////////
	@Override
	public void run()
	{
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);		

		short[]			inBuff;
		short[]			playBuff;
		
		int 			i;
		int				readSize;
		
		int				fftIsize;
		int				elements2play;
		boolean			bVoice;
		Complex[]		fftbuff;
		AudioTrack 		playTrack;
		AudioRecord 	recordInstance 	= null; 

		// AudioTrack
		int atbufsize = AudioTrack.getMinBufferSize( this.m_iSample
				, this.m_iChOutCfg
				, this.m_iEnc);

		playTrack = new AudioTrack(AudioManager.STREAM_MUSIC, this.m_iSample, this.m_iChOutCfg,
				this.m_iEnc,atbufsize, AudioTrack.MODE_STREAM);

		//Record 설정
		int arbufsize = AudioRecord.getMinBufferSize(this.m_iSample,
				this.m_iChInCfg, this.m_iEnc);
		recordInstance = new AudioRecord(MediaRecorder.AudioSource.MIC, this.m_iSample, this.m_iChInCfg, this.m_iEnc, arbufsize);

		inBuff			= new short[arbufsize];
		// The playback buffer holds up to 60 reads.
		elements2play	= arbufsize*60;
		playBuff		= new short[elements2play];
		
		// Fft
		fftIsize		= 512;

		m_qMain		= new LinkedList<short[]>();
		fftbuff		= new Complex[fftIsize];

		for(i	= 0; i< fftIsize; i++){
			fftbuff[i]		= new Complex(0 , 0 );
		}

		if ((recordInstance == null) || (playTrack == null)){
		} else {
			try{
				recordInstance.startRecording();  
			} catch (IllegalStateException ilse){
				// An uninitialized recorder (no microphone or no permission) only fails its reads,
				// so the loop is skipped.
				this.m_bStop	= true;
			}

			while(!this.m_bStop)
			{
				// Modes: 0 idle, 1 capturing, 2 capture ended and waiting to play, 3 played.
				// MSG_LISTEN, MSG_SPEAK and MSG_IDLE mark onset, capture end and playback done.
				readSize	= recordInstance.read(inBuff, 0, arbufsize);
				if(this.m_bPause)
				{
					m_iMode	= 0;
					playTrack.flush();
					try {
						playTrack.stop();
					}catch (IllegalStateException e) {
					}
				}else{
					// The FFT window is centred on the read, starting at readSize/2 - 256.
					bVoice		= voice(inBuff, fftbuff, readSize/2 - fftIsize/2, fftIsize );
					if(bVoice){
						if(m_iMode == 0 && this.m_bPause == false)
						{ 
							if(m_hMain!=null)
								m_hMain.sendMessage(m_hMain.obtainMessage(TalkingATO.MSG_LISTEN));
							m_iMode	= 1;
							m_iOutSize	= 0;
							m_iKeep	= 0;
							// The queued reads from before onset are prepended so the start of
							// speech is kept. The current read is not queued yet because PutQueue
							// runs at loop end; the mode 1 step below adds it.
							while(m_qMain.size() > 0){
								short[] pb	= m_qMain.poll();
								if(m_iOutSize + pb.length < elements2play)
								{
									for(i=0;i<pb.length;i++){
										if(i%3!=0){	// skip every third sample (faster playback)
											playBuff[m_iOutSize]	= pb[i];
											m_iOutSize++;
										}
									}
								}else{
									if(m_hMain!=null)
										m_hMain.sendMessage(m_hMain.obtainMessage(TalkingATO.MSG_SPEAK));
									m_iMode	= 2;
								}
							}
						}
					}else{	//voice off					// decide close.
						if(this.m_bPause==false && m_iMode	== 1){
							// Counts every unvoiced read since onset, and voiced reads do not
							// reset it, so the fifth one ends capture.
							m_iKeep++;
							if(m_iKeep > 4){
								if(m_hMain!=null)
									m_hMain.sendMessage(m_hMain.obtainMessage(TalkingATO.MSG_SPEAK));
								m_iMode = 2;
								m_iKeep	= 0;
							}
						}
					}

					if(m_iMode	== 1)
					{
						if(this.m_bPause==false)
						{
							int j;
							// Two of every three samples are kept, so a 300-sample read adds 200.
							// Played at the same rate, the clip is shorter and higher.
							if(m_iOutSize+readSize<elements2play)
							{
								for(j=0;j<readSize;j++){
									if(j%3!=0){	// skip every third sample (faster playback)
										playBuff[m_iOutSize]	= inBuff[j];
										m_iOutSize++;
									}
								}
							}else{
								if(m_hMain!=null)
									m_hMain.sendMessage(m_hMain.obtainMessage(TalkingATO.MSG_SPEAK));
								// While full, MSG_SPEAK is sent on every read, but mode 2 starts
								// only on the third full read.
								if(m_iKeep > 1){
									m_iMode	= 2;
								}
								m_iKeep++;
							}
						}
					}else if(m_iMode	== 2){
						if(this.m_bPause==false)
						{
							// Flush, stop and play reset the track so the clip starts from an
							// empty buffer.
							playTrack.flush();
							try{
								playTrack.stop();
								playTrack.play();  
							} catch (IllegalStateException ilse){
							}
							playTrack.write(playBuff, 0, m_iOutSize);
							m_iMode		= 3;
						}
					}else if(m_iMode	== 3){
						if(m_hMain!=null)
							m_hMain.sendMessage(m_hMain.obtainMessage(TalkingATO.MSG_IDLE));
						// Mode 3 lasts one read, so MSG_IDLE follows the write.
						m_iMode		= 0;
					}
				}
				PutQueue(inBuff, readSize);
				Thread.yield();
			} // terminated thread
			try {
				recordInstance.stop();
			} catch (IllegalStateException e) {
			}
			// Frees the microphone and the speaker; release also stops the track.
			recordInstance.release();
			playTrack.release();

		}
	}		
	////////////////////////////////////////////////////////////////////////////////
	public void PutQueue(short[] sBuf, int iLen)
	{
		// Zero or negative read counts are ignored. A copy is kept because inBuff is overwritten
		// on the next read, and the queue is trimmed to the two newest reads.
		if(iLen>0)
		{
			short[] pb	= new short[iLen];
			for(int i=0; i<iLen; i++)
			{
				pb[i] = sBuf[i];
			}
			m_qMain.offer(pb);
			if(m_qMain.size()>m_iQueSize){
				m_qMain.poll();
			}
		}
	}
	////////////////////////////////////////////////////////////////////////////////
	public void Stop()
	{
		m_bStop = true;
	}
	////////////////////////////////////////////////////////////////////////////////
	public void Pause()
	{
		// Any capture in progress is discarded; while paused, run stops the track on every read.
		m_iMode	= 0;
		m_iOutSize	= 0;
		m_iKeep	= 0;

		m_bPause	= true;
	}
	////////////////////////////////////////////////////////////////////////////////
	public void Resume()
	{
		m_iMode	= 0;
		m_iOutSize	= 0;
		m_iKeep	= 0;
		m_bPause	= false;
	}
}

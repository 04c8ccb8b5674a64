/*
 * Holds one recorded chunk: a mode, a time and a next value, plus a private copy of a sample
 * buffer. The constructor copies the first iSize samples, so later writes to the caller's array do
 * not reach the stored buffer, and among the fields only the next value has a setter.
 */
package com.talronia.TalkingATO;

/********************************************************************************/	
public class RecordData {
/********************************************************************************/	
	private int			m_iMode		= 0;
	private int			m_iTime		= 0;
	private int			m_iNext		= 0;
	private int			m_iSize		= 0;
	/**
	 * Stays null unless the constructor was given a positive size, so GetBuffer can return null.
	 */
	private	short[]		m_sBuf		= null;
	/********************************************************************************/	
	public RecordData(int iMode, int iTime, int iNext, int iSize, short[] sBuf) {
	/********************************************************************************/	
		m_iMode		= iMode;
		m_iTime		= iTime;
		m_iNext		= iNext;

		// With a size of zero or less no copy is made and sBuf is never read, so it may be null;
		// otherwise sBuf must hold at least iSize samples or the loop throws
		// ArrayIndexOutOfBoundsException.
		if( iSize > 0){
			m_iSize		= iSize;
			m_sBuf		= new short[iSize];
			for(int i = 0; i<iSize; i++){
				m_sBuf[i] = sBuf[i];
			}
		}
	}
	/********************************************************************************/	
	public int	 GetMode(){
	/********************************************************************************/	
		return m_iMode;
	}
	/********************************************************************************/	
	public int	 GetTime(){
	/********************************************************************************/	
		return m_iTime;
	}
	
	/********************************************************************************/	
	public int	 GetNext(){	
	/********************************************************************************/	
		return m_iNext;
	}
	/********************************************************************************/	
	public void	 SetNext(int v){	
	/********************************************************************************/	
		this.m_iNext	= v;
	}
	/********************************************************************************/	
	public int	GetBufSize(){
	/********************************************************************************/	
		return m_iSize;
	}
	/********************************************************************************/	
	public short[]	GetBuffer(){
	/********************************************************************************/	
		return m_sBuf;
	}

}
/********************************************************************************/

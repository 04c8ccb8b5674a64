/*
 * Computes the discrete Fourier transform of a complex array by recursion: fft splits the input
 * into even- and odd-indexed samples, transforms each half, and combines the two results with
 * twiddle factors into a new array.
 */
package com.talronia.TalkingATO;

/********************************************************************************/	
public class FFT {
/********************************************************************************/	

	/********************************************************************************/	
	public static Complex[] fft(Complex[] x) {
	/********************************************************************************/	
		// Radix-2 decimation in time: X[k] = sum of x[n] * e^(-2 pi i k n / N). The length must
		// be a power of two. The input is left as it is and a new array is returned.
		int		n	= x.length;
		// The base case copies the single sample into a fresh Complex, so even a length-1 result
		// shares no object with the input.
		if(n == 1) return new Complex[] { new Complex(x[0].m_dRe, x[0].m_dIm) };
		// Each level checks only whether the length is odd, so a length such as 12 is rejected two
		// levels down (12 → 6 → 3).
		if(n % 2 != 0) throw new IllegalArgumentException("FFT length is not a power of two: " + n);

		// One scratch array serves both halves: fft(half) returns its own new array before half is
		// refilled with the odd samples, so the refill does not alter the even result.
		Complex[]	half	= new Complex[n / 2];
		for(int i = 0; i < n / 2; i++) half[i] = x[2 * i];
		Complex[]	even	= fft(half);
		for(int i = 0; i < n / 2; i++) half[i] = x[2 * i + 1];
		Complex[]	odd		= fft(half);

		Complex[]	y		= new Complex[n];
		for(int k = 0; k < n / 2; k++) {
			// t = e^(-2 pi i k / N) * odd[k]
			double	ang		= -2.0 * Math.PI * k / n;
			double	c		= Math.cos(ang);
			double	s		= Math.sin(ang);
			double	tRe		= c * odd[k].m_dRe - s * odd[k].m_dIm;
			double	tIm		= c * odd[k].m_dIm + s * odd[k].m_dRe;
			// Butterfly step: bins k and k+N/2 use the same even term and the same twiddled odd
			// term, with the sign flipped, because the twiddle factor for k+N/2 is the negative of
			// the one for k.
			y[k]			= new Complex(even[k].m_dRe + tRe, even[k].m_dIm + tIm);
			y[k + n / 2]	= new Complex(even[k].m_dRe - tRe, even[k].m_dIm - tIm);
		}
		return y;
	}
}
/********************************************************************************/

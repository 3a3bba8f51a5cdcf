/*
 * Keeps a bitmask of pressed controller buttons, built from hardware key events whose codes are
 * read through KeymapActivity.getKeyCode. onKeyDown sets a bit and onKeyUp clears it, and both
 * return false for unmapped keys so the caller can pass those keys on. getKeyState flips a turbo
 * phase on each call, so a held turbo button reads as pressed only on every other call. init
 * reloads the mappings and clears the state; reset only clears it.
 */
package com.garsario.emucommon;

import android.content.Context;
import android.view.KeyEvent;

public class EmuKeyPad {

	// key state bits: A=0x01, B=0x02, SELECT=0x04, START=0x08,
	// UP=0x10, DOWN=0x20, LEFT=0x40, RIGHT=0x80
	private int mKeyState = 0;
	
	private int mKeyCodeButtonA = 0;
	private int mKeyCodeButtonB = 0;
	private int mKeyCodeStart	= 0;
	private int mKeyCodeSelect	= 0;
	private int mKeyCodeUp		= 0;
	private int mKeyCodeDown	= 0;
	private int mKeyCodeLeft	= 0;
	private int mKeyCodeRight	= 0;

	/**
	 * Turbo switches for A and B, plus the phase that getKeyState flips on every call.
	 */
	boolean mTurboA = false;
	boolean mTurboB = false;
	boolean mTurboFlag = false;
	
	public EmuKeyPad(Context context) {
	}
	
	/**
	 * Example: A is held with turbo A on after reset. The first call sees the phase as false and
	 * clears 0x01, the second call sets it, and so on. The phase flips even when turbo is off.
	 */
	public int getKeyState() {
		int ret = mKeyState;

		if (mTurboA) {
			if ((mKeyState & 0x01) != 0) {
				if (mTurboFlag)	ret |= 0x01; 
				else			ret &= ~0x01;
			}
		}
		
		if (mTurboB) {
			if ((mKeyState & 0x02) != 0) {
				if (mTurboFlag)	ret |= 0x02; 
				else			ret &= ~0x02;
			}
		}
		
		mTurboFlag = !mTurboFlag;
		
		return ret;
	}
	
	public void init(Context context) {
		loadPreferences(context);
		mKeyState = 0;
		mTurboFlag = false;
	}
	
	public void uninit() {
	}
	
	public void reset() {
		mKeyState = 0;
		mTurboFlag = false;
	}
	
	public void loadPreferences(Context context) {
		// Each lookup passes the same bit value that the key's button uses in mKeyState.
		mKeyCodeButtonA	= KeymapActivity.getKeyCode(context, 0x01);
		mKeyCodeButtonB	= KeymapActivity.getKeyCode(context, 0x02);
		mKeyCodeStart	= KeymapActivity.getKeyCode(context, 0x08);
		mKeyCodeSelect	= KeymapActivity.getKeyCode(context, 0x04);
		mKeyCodeUp		= KeymapActivity.getKeyCode(context, 0x10);
		mKeyCodeDown	= KeymapActivity.getKeyCode(context, 0x20);
		mKeyCodeLeft	= KeymapActivity.getKeyCode(context, 0x40);
		mKeyCodeRight	= KeymapActivity.getKeyCode(context, 0x80);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		
		// The checks run in order, so if two buttons map to the same key code, only the first
		// matching button in this chain changes.
		if (keyCode == mKeyCodeButtonA)
			mKeyState |= 0x01;
		else if (keyCode == mKeyCodeButtonB)
			mKeyState |= 0x02;
		else if (keyCode == mKeyCodeStart) {
			mKeyState |= 0x08;
		} else if (keyCode == mKeyCodeSelect) {
			mKeyState |= 0x04;
		} else if (keyCode == mKeyCodeUp) {
			mKeyState |= 0x10;
		} else if (keyCode == mKeyCodeDown) {
			mKeyState |= 0x20;
		} else if (keyCode == mKeyCodeLeft) {
			mKeyState |= 0x40;
		} else if (keyCode == mKeyCodeRight) {
			mKeyState |= 0x80;
		} else {
			ret = false;
		}
		
		return ret;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = true;
		
		if (keyCode == mKeyCodeButtonA)
			mKeyState &= ~0x01;
		else if (keyCode == mKeyCodeButtonB)
			mKeyState &= ~0x02;
		else if (keyCode == mKeyCodeStart) {
			mKeyState &= ~0x08;
		} else if (keyCode == mKeyCodeSelect) {
			mKeyState &= ~0x04;
		} else if (keyCode == mKeyCodeUp) {
			mKeyState &= ~0x10;
		} else if (keyCode == mKeyCodeDown) {
			mKeyState &= ~0x20;
		} else if (keyCode == mKeyCodeLeft) {
			mKeyState &= ~0x40;
		} else if (keyCode == mKeyCodeRight) {
			mKeyState &= ~0x80;
		} else {
			ret = false;
		}
		
		return ret;
	}
	
	public void setTurbo(boolean turboA, boolean turboB) {
		mTurboA = turboA;
		mTurboB = turboB;
	}
}

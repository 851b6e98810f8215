/*
 * Android Handler that switches on msg.what; cases 7, 8 and default all return without acting.
 */
package com.selderix.i9000s.api.emv;

import android.device.SEManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class MyHandler extends Handler {

    public final static int iOnReturnTransactionResult = 7;

	public final static int iOnReturnCheckCardResultMag = 8;
	public MyHandler(Looper looper) {
		super(looper);
	}

	/**
	 * Binds to the calling thread's Looper, which that thread must already have.
	 */
	public MyHandler() {

	}

	@Override
	public void handleMessage(Message msg) {

		int what = msg.what;
		switch (what) {

            case iOnReturnTransactionResult:
				break;

			case iOnReturnCheckCardResultMag:
				break;

			default:
				break;
		}
	}

	SEManager mSEManager;
}

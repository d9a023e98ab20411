/*
 * Countdown whose isWorking flag is set true on each tick and set back to false when the time runs
 * out.
 */
package app.diary;

import android.os.CountDownTimer;

public class PassCodeTimer extends CountDownTimer {
	
	public Boolean isWorking = false;
	
	public PassCodeTimer(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}

	public void onFinish() {
		isWorking = false;
	};
	
	public void onTick(long millisUntilFinished) {
		isWorking = true;
	}
}

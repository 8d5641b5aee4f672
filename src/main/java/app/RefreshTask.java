/*
 * Timer task whose each run advances the shared room canvas by one tick.
 */
package app;

import java.util.TimerTask;

public final class RefreshTask extends TimerTask{
	public final void run(){
		RoomCanvas.instance.tick();
	}
}

/* Stand-in for the Newland ME3x reader SDK (com.newland.mtype.event): receives reader events. */
package com.newland.mtype.event;

import android.os.Handler;

public interface DeviceEventListener<T> {
	void onEvent(T event, Handler handler);
	Handler getUIHandler();
}

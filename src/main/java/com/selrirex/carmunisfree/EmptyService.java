package com.selrirex.carmunisfree;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started and stopped by CordovaApp; it does nothing else.
 */
public class EmptyService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

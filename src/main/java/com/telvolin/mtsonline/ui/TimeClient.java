/*
 * A bound service whose IClient callback turns each report call into a broadcast carrying a fixed
 * function name along with the id, type and three parameters; report always returns true.
 */
package com.telvolin.mtsonline.ui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.telvolin.mtsonline.IClient;
import com.telvolin.mtsonline.util.NetworkUtil;

public class TimeClient extends Service {
	IClient.Stub callbackStub = new IClient.Stub() {
		@Override
		public boolean report(String id, int type, String param1, String param2, String param3) throws RemoteException {
			// The action name is resolved through NetworkUtil against the application rather than
			// used as is.
			Intent intent = new Intent(NetworkUtil.resolveAction(TimeClient.this.getApplication(), "com.telvolin.action.callback"));
			intent.putExtra("function", "callBackTimeOut");
			intent.putExtra("uuid", id);
			intent.putExtra("type", type);
			intent.putExtra("param1", param1);
			intent.putExtra("param2", param2);
			intent.putExtra("param3", param3);
			sendBroadcast(intent);
			return true;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return callbackStub;
	}
}

/* Stand-in for the Testin SDK (outside code): the device, network and user of crash reports. */
package com.testin.agent.base;

import android.content.Context;

import com.testin.agent.entry.DeviceInfo;
import com.testin.agent.entry.NetworkInfo;

public class AgentContext {
	private static AgentContext instance;

	public String userName = "";
	private Context context;

	public static synchronized AgentContext getInstance() {
		if (instance == null) {
			instance = new AgentContext();
		}
		return instance;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public DeviceInfo getDeviceInfo() {
		return new DeviceInfo();
	}

	public NetworkInfo getNetworkInfo() {
		return new NetworkInfo(context);
	}
}

/*
 * Gives plugin code the network check by delegating unchanged to NetworkHelpers.
 */
package com.zenvivio.plugin;

import android.content.Context;

import com.selnotro.cache.utility.NetworkHelpers;

public class Plugin_network {

	public static boolean isNetworkAvailable(Context context) {
		return NetworkHelpers.isNetworkAvailable(context);
	}
}

// Stand-in for Play services' Status: getStatusMessage.
package com.google.android.gms.common.api;

public abstract class Status {

	public abstract String getStatusMessage();
}

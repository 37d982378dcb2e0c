// Stand-in for Play services' ConnectionResult: isSuccess.
package com.google.android.gms.common;

public abstract class ConnectionResult {

	public abstract boolean isSuccess();
}

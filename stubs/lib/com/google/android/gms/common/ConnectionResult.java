// Stand-in for Play services' ConnectionResult: h() = isSuccess.
package com.google.android.gms.common;

public abstract class ConnectionResult {

	public abstract boolean h();
}

// Stand-in for Play services' Status (a Result, as there): getStatusMessage.
package com.google.android.gms.common.api;

public abstract class Status implements Result {

	public abstract String getStatusMessage();
}

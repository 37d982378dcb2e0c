/*
 * Holds the per-API connection results of an availability check and reports them as an exception.
 * Callers look up one API's result through its ApiKey, and getMessage turns every entry into a
 * one-line summary.
 */
package com.google.android.gms.common.api;

import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.common.internal.Preconditions;

import java.util.ArrayList;
import java.util.List;

public class AvailabilityException extends Exception {

    /**
     * The constructor keeps the caller's map reference rather than a copy, so later changes to
     * that map show up here.
     */
    private final androidx.collection.ArrayMap<ApiKey<?>, ConnectionResult> b;

    public AvailabilityException(androidx.collection.ArrayMap<ApiKey<?>, ConnectionResult> resultMap) {
        this.b = resultMap;
    }

    public ConnectionResult getConnectionResult(GoogleApi<? extends Api.ApiOptions> apiRequest) {
        ApiKey<? extends Api.ApiOptions> apiKey = apiRequest.getApiKey();
        // Rejects an API whose key is absent or maps to a null result, so callers never receive
        // null.
        Preconditions.checkArgument(
                b.get(apiKey) != null, "The given API was not part of the availability request.");
        return b.get(apiKey);
    }

    /**
     * Exposes the same map instance held by the exception, not a copy.
     */
    public androidx.collection.ArrayMap<ApiKey<?>, ConnectionResult> b() {
        return b;
    }

    @Override
    public String getMessage() {
        List<String> lines = new ArrayList<>();
        // stays true only if no queried API reported success
        boolean allUserResolvable = true;

        for (ApiKey<?> apiKey : b.keySet()) {
            ConnectionResult result = b.get(apiKey);
            if (result.isSuccess()) {
                allUserResolvable = false;
            }
            String name = String.valueOf(apiKey.getApiName());
            String status = String.valueOf(result);
            // The capacity is the name plus two for ": " plus the status, e.g. "Auth" and "X" give
            // 4+2+1=7.
            lines.add(
                    new StringBuilder(name.length() + 2 + status.length()).append(name).append(": ").append(status).toString());
        }

        // Two failing results give "None of…", and one success plus one failure gives "Some…". An
        // empty map keeps the flag true and yields "None of…" with nothing after it.
        return new StringBuilder()
                .append(allUserResolvable
                        ? "None of the queried APIs are available. "
                        : "Some of the queried APIs are unavailable. ")
                .append(TextUtils.join("; ", lines))
                .toString();
    }
}

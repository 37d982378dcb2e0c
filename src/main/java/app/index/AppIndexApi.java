/*
 * Declares starting and ending an app action against a GoogleApiClient, each returning a
 * PendingResult of Status. Both methods take IndexAction, which is a separate type from the nested
 * AppIndexAction holder.
 */
package app.index;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Methods to start and end an app action.
 */
public interface AppIndexApi {

    /**
     * An action with two URIs and a type.
     */
    @Deprecated
    final class AppIndexAction {
        public Uri uri;
        public Uri appUri;
        public int type;
    }

    PendingResult<Status> startAction(GoogleApiClient client, IndexAction action);

    PendingResult<Status> endAction(GoogleApiClient client, IndexAction action);
}

package app.index;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.internal.v0_2;

/**
 * Constants for App Indexing.
 */
public final class AppIndexConstants {

    /**
     * Constant used to identify the AppIndex API.
     */
    public static final Api<Api.ApiOptions.NoOptions> INDEX_API = AppIndex.API;

    /**
     * Same API as {@link #INDEX_API}.
     */
    public static final Api<Api.ApiOptions.NoOptions> INDEX_API_ALIAS = INDEX_API;

    /**
     * Constant used to access the AppIndex API.
     */
    public static final AppIndexApi appIndexApi = new v0_2();
}

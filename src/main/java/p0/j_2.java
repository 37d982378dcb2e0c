package p0;

import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.Preconditions;

import java.util.ArrayList;
import java.util.List;

import proto.b1_2;

public class j_2 extends Exception {

    private final androidx.collection.ArrayMap<b1_2<?>, ConnectionResult> b;

    public j_2(androidx.collection.ArrayMap<b1_2<?>, ConnectionResult> resultMap) {
        this.b = resultMap;
    }

    public ConnectionResult a(k_2<? extends a_2.a_3> apiRequest) {
        b1_2<? extends a_2.a_3> apiKey = apiRequest.f();
        Preconditions.checkArgument(
                b.get(apiKey) != null, "The given API was not part of the availability request.");
        return b.get(apiKey);
    }

    public androidx.collection.ArrayMap<b1_2<?>, ConnectionResult> b() {
        return b;
    }

    @Override
    public String getMessage() {
        List<String> lines = new ArrayList<>();
        // stays true only if no queried API reported success
        boolean allUserResolvable = true;

        for (b1_2<?> apiKey : b.keySet()) {
            ConnectionResult result = b.get(apiKey);
            if (result.h()) {
                allUserResolvable = false;
            }
            String name = String.valueOf(apiKey.b());
            String status = String.valueOf(result);
            lines.add(
                    new StringBuilder(name.length() + 2 + status.length()).append(name).append(": ").append(status).toString());
        }

        return new StringBuilder()
                .append(allUserResolvable
                        ? "None of the queried APIs are available. "
                        : "Some of the queried APIs are unavailable. ")
                .append(TextUtils.join("; ", lines))
                .toString();
    }
}

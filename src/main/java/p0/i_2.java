package p0;

import com.google.android.gms.common.api.Status;

public class i_2 extends Exception {

    protected final Status b;

    public i_2(Status status) {
        super(status.getStatusMessage());
        this.b = status;
    }
}

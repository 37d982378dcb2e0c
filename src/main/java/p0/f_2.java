package p0;

import com.google.android.gms.common.api.Status;

public interface f_2
{
    Status b();
}

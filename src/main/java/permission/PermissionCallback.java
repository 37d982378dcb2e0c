package permission;

import java.util.List;

/**
 * Result of {@link com.pritavo.mainController.permission.PermissionRequest#requestAllPermissions}.
 */
public interface PermissionCallback {
    void onAllGranted();

    void onDenied(List<String> deniedPermissions);
}

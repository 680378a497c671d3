// Stand-in for PermissionsDispatcher's PermissionRequest (only AndroidX builds are served).
package permissions.dispatcher;

public interface PermissionRequest {
    void proceed();

    void cancel();
}

// Stand-in for PermissionsDispatcher's GrantableRequest (only AndroidX builds are served).
package permissions.dispatcher;

public interface GrantableRequest extends PermissionRequest {
    void grant();
}

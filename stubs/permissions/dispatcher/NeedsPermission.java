// Stand-in for the PermissionsDispatcher annotation of the same name (only AndroidX builds are served); marker only.
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface NeedsPermission {
    /**
     * Only value; the library's annotation also has maxSdkVersion.
     */
    String[] value();
}

package permissions.core;

import android.Manifest;

/** The runtime permissions the app asks for. */
public enum Permission {
    CAMERA(Manifest.permission.CAMERA),
    WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE);

    private final String value;

    Permission(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The permission of an Android permission name, or null for one the app does not ask for. */
    public static Permission fromValue(String value) {
        for (Permission permission : values()) {
            // value.equals(null) is false, so a null name gives null rather than throwing. An
            // unknown name also gives null.
            if (permission.value.equals(value)) {
                return permission;
            }
        }
        return null;
    }
}

package mobile.maps.app.common;

/** A group of app settings; each group is stored in its own preferences file. */
public enum PrefKey {
    General, Navigator, RightMenu5
}

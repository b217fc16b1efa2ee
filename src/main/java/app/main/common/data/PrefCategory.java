package app.main.common.data;

/** The settings groups of PrefKey under the name the application class uses. */
public enum PrefCategory {
    General
}

package app.service;

/**
 * Which navigator starts a route: the app's own screen (internal), the voice plugin (plugin), any
 * navigation app through a link (any), or none (navigation hidden).
 */
public enum NavigatorType {
    internal, plugin, any, none
}

package app.core.common.model.response;

/** The answer to a player's request to follow this user. */
public enum WhereIsResponse {
    Accept, Reject, Always
}

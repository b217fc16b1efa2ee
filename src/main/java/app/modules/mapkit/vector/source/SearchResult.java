package app.modules.mapkit.vector.source;

/**
 * A place found by a search, known by its point id.
 */
public class SearchResult {
    private final int id;

    public SearchResult(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}

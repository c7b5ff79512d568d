/*
 * Stand-in for the chemistry toolkit's search options base, which is not available here: a search
 * type, and copying into other options.
 */
package beldetia.sss.search;

public abstract class SearchOptions {

    private int searchType;

    protected SearchOptions(int searchType) {
        this.searchType = searchType;
    }

    public int getSearchType() {
        return searchType;
    }

    /** Copies the search type and every option into other. */
    public void clonecopy(SearchOptions other) {
        other.searchType = searchType;
        clonecopyOptions(other);
    }

    /** Copies every option but the search type into other. */
    public abstract void clonecopyOptions(SearchOptions other);
}

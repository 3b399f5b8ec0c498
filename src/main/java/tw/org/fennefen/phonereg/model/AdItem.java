/*
 * Holds one ticker entry as four immutable strings set once by the constructor; only the title and
 * the content can be read back, through final getters.
 */
package tw.org.fennefen.phonereg.model;

/**
 * One ticker entry of the GetWPNew reply, fixed at construction. The second value (the row's
 * Date) is the content shown after the title.
 */
public final class AdItem {
    private final String title;
    private final String content;
    private final String url;
    private final String taxonomyId;

    public AdItem(String title, String content, String url, String taxonomyId) {
        super();
        this.title = title;
        this.content = content;
        this.url = url;
        this.taxonomyId = taxonomyId;
    }

    public final String getTitle() {
        return title;
    }

    public final String getContent() {
        return content;
    }
}

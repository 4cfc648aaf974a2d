package unnamed;

/**
 * What a dictionary file's header says about the dictionary: its four-character code, its display
 * name, and the vendor's product and site ids that go into the buy URL.
 */
public final class DictInfo {
    private final String code;
    private final String name;
    private final int productId;
    private final int siteId;

    DictInfo(String code, String name, int productId, int siteId) {
        this.code = code;
        this.name = name;
        this.productId = productId;
        this.siteId = siteId;
    }

    public final String getCode() {
        return this.code;
    }

    public final String getName() {
        return this.name;
    }

    public final int getProductId() {
        return this.productId;
    }

    public final int getSiteId() {
        return this.siteId;
    }
}

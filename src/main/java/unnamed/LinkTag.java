/*
 * Kind-7 tag that keeps its own String copy of a target; the displayCode argument is not stored.
 */
package unnamed;

/**
 * Tag that holds a target string.
 */
final class LinkTag extends BaseBlock {
    private String target;

    public LinkTag(int pos, String target, int displayCode) {
        super(pos);
        this.target = new String(target);
    }

    public final void setTarget(String s) {
        // A null argument leaves the target null instead of copying it.
        this.target = null;
        if (s == null) {
            return;
        }
        this.target = new String(s);
    }

    public final String getTarget() {
        return this.target;
    }

    public final byte getType() {
        return 7;
    }
}

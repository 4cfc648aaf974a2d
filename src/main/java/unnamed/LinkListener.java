package unnamed;

/**
 * Receives the target of the anchor the user activates in a RichTextLayout.
 */
interface LinkListener {
    /**
     * Called with the anchor's target, or with the anchor's own text when it has no target.
     */
    void submitQuery(String target);
}

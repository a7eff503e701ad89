package ly.persona.sdk.model;

/**
 * A callback for check tracking view is displayed on screen or not
 */
public interface CanViewCallback {

    /**
     * Callback report this view is displayed or not
     *
     * @param visible - view is visible or not
     */
    void canView(boolean visible);
}

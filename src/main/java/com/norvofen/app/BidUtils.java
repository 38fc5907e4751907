package com.norvofen.app;

/** Another name for BidUiHelpers; its nested classes are aliases of the BidUiHelpers helpers. */
public class BidUtils extends BidUiHelpers {

    /** Another name for BidUiHelpers.UiStringHelpers; the static helpers are inherited. */
    public static class UiStringHelpers extends BidUiHelpers.UiStringHelpers {
    }

    /** Another name for BidUiHelpers.NoOpVolleyListener: ignores both responses and errors. */
    public static class IdResponseListener<T> extends BidUiHelpers.NoOpVolleyListener<T> {
        public IdResponseListener(int id) {
            super(id);
        }
    }
}

package com.norvofen.app;

/**
 * Another name for BidUiHelpers: BidUtils.UiStringHelpers is the inherited
 * BidUiHelpers.UiStringHelpers, and IdResponseListener is another name for its NoOpVolleyListener.
 */
public class BidUtils extends BidUiHelpers {

    /** Another name for BidUiHelpers.NoOpVolleyListener: ignores both responses and errors. */
    public static class IdResponseListener<T> extends BidUiHelpers.NoOpVolleyListener<T> {
        public IdResponseListener(int id) {
            super(id);
        }
    }
}

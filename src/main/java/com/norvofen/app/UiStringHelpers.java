package com.norvofen.app;

/** Another name for BidUiHelpers.UiStringHelpers; the static helpers are inherited. */
public class UiStringHelpers extends BidUiHelpers.UiStringHelpers {
}

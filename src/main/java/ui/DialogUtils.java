package ui;

import com.norvofen.app.BidUiHelpers;

/** Another name for BidUiHelpers.UiStringHelpers; the static helpers are inherited. */
public class DialogUtils extends BidUiHelpers.UiStringHelpers {
}

package helpers;

import com.norvofen.app.BidUiHelpers;

/** Another name for BidUiHelpers.UiStringHelpers; the static helpers are inherited. */
public class UiHelpers extends BidUiHelpers.UiStringHelpers {
}

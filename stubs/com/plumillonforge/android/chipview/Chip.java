// Stand-in for the ChipView library's com.plumillonforge.android.chipview.Chip (the library is not served here).
package com.plumillonforge.android.chipview;

import android.os.Parcelable;

/**
 * One chip of a ChipView; the view shows its text.
 */
public abstract class Chip implements Parcelable {

    public abstract String getText();
}

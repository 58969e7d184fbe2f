// Stand-in for the ChipView library's com.plumillonforge.android.chipview.OnChipClickListener (the library is not served here).
package com.plumillonforge.android.chipview;

public interface OnChipClickListener {

    void onChipClick(Chip chip);
}

/*
 * Chip that shows a stored name as its text and can also carry a circle id. The id stays null when
 * the name-only constructor is used.
 */
package in.normeto.util;

import android.os.Parcel;

import com.plumillonforge.android.chipview.Chip;

public class CircleTag extends Chip {

    private String mName;

    private String circleId;


    public CircleTag(String name, String circleId) {
        this(name);
        this.circleId = circleId;
    }

    public CircleTag(String name) {
        mName = name;
    }

    @Override
    public String getText() {
        return mName;
    }

    public String getCircleId() {
        return circleId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}

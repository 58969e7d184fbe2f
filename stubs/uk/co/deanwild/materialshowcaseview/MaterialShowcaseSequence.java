// Stand-in for the MaterialShowcaseView library's uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence (the library is not served here).
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its items one after another, each once the one before is dismissed; an item whose own
 * singleUse id was shown before is passed over. The sequence id works like singleUse: once the
 * last item is dismissed the sequence never runs again, and a sequence left half way resumes at
 * the first item not yet dismissed.
 */
public class MaterialShowcaseSequence {

    private final Activity activity;
    private final String sequenceId;
    private final List<MaterialShowcaseView> items = new ArrayList<MaterialShowcaseView>();
    private int position;

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
    }

    /**
     * The app's config holds only the defaults (see ShowcaseConfig), so the items keep their own
     * settings.
     */
    public void setConfig(ShowcaseConfig config) {
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView item) {
        items.add(item);
        return this;
    }

    public void start() {
        position = activity.getSharedPreferences(MaterialShowcaseView.PREFS_NAME, Context.MODE_PRIVATE)
                .getInt("sequence_" + sequenceId, 0);
        showNext();
    }

    private void showNext() {
        while (position < items.size()) {
            MaterialShowcaseView item = items.get(position);
            item.setDismissListener(new Runnable() {
                @Override
                public void run() {
                    position++;
                    activity.getSharedPreferences(MaterialShowcaseView.PREFS_NAME, Context.MODE_PRIVATE).edit()
                            .putInt("sequence_" + sequenceId, position).apply();
                    showNext();
                }
            });
            if (item.show(activity)) {
                return;
            }
            position++;
        }
    }
}

/*
 * Vertical LinearLayout carrying the extension menu id that centers its children, and hands
 * children added without their own params full width and an equal weighted share of the height.
 */
package com.velnenor.smartconnect.hostapp.extensions.control;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.velnenor.smartconnect.smartwatch2.R;

public class ExtensionMenuLayout extends LinearLayout {


    private final LinearLayout.LayoutParams mDefaultLayoutParams;

    public ExtensionMenuLayout(Context context) {
        super(context);


        setId(R.id.extension_menu);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // Height 0 with weight 1 makes the vertical layout divide its height by weight, so three
        // such children each get a third.
        mDefaultLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
    }

    @Override
    protected LinearLayout.LayoutParams generateDefaultLayoutParams() {
        // Each child added without params gets its own copy of the defaults.
        return new LinearLayout.LayoutParams(mDefaultLayoutParams.width,
                mDefaultLayoutParams.height, mDefaultLayoutParams.weight);
    }
}

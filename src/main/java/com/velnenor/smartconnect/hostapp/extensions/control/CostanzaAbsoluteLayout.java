/*
 * Absolute layout for accessory screens: it takes a fixed root id and is made clickable and
 * long-clickable when constructed.
 */
package com.velnenor.smartconnect.hostapp.extensions.control;

import android.content.Context;
import android.widget.AbsoluteLayout;

import com.velnenor.smartconnect.smartwatch2.R;

public class CostanzaAbsoluteLayout extends AbsoluteLayout {
    public CostanzaAbsoluteLayout(Context context) {
        super(context);

        this.setId(R.id.extension_layout_root);
        this.setClickable(true);
        this.setLongClickable(true);
    }
}

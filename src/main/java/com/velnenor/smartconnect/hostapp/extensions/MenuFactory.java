/*
 * Builds an extension menu view in which each MenuItem becomes a RelativeLayout row holding either
 * a single-line TextView or an image downscaled to fit 40x40. Every row after the first gets a
 * two-line divider at its top. Each row is measured and laid out at the costanza dimensions to
 * find the widest content, and the menu is then placed in a wrapper whose width is that width plus
 * padding, capped at the screen width. Offline menus use the offline text color and a gray color
 * filter on images, and the wrapper goes to the inflater before the menu view is returned.
 */
package com.velnenor.smartconnect.hostapp.extensions;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.extensions.control.ExtensionMenuLayout;
import com.velnenor.smartconnect.hostapp.extensions.control.MenuItem;
import com.velnenor.smartconnect.hostapp.layout.ExtensionLayoutInflater;
import com.velnenor.smartconnect.hostapp.util.BitmapUtils;
import com.velnenor.smartconnect.smartwatch2.R;

/**
 * Used to create extension menu layouts.
 */
public class MenuFactory {
    
    public ExtensionMenuLayout createOffline(Context context, ExtensionLayoutInflater inflater, MenuItem[] menuItems) {
        return create(context, inflater, menuItems, true);
    }
    
    public ExtensionMenuLayout createOnline(Context context, ExtensionLayoutInflater inflater, MenuItem[] menuItems) {
        return create(context, inflater, menuItems, false);
    }
    
    public ExtensionMenuLayout create(Context context, ExtensionLayoutInflater inflater, MenuItem[] menuItems, boolean offline) {
        ExtensionMenuLayout menuView = new ExtensionMenuLayout(context);
        Resources r = context.getResources();
        final int w = r.getDimensionPixelOffset(R.dimen.costanza_width);
        final int h = r.getDimensionPixelOffset(R.dimen.costanza_height);
        boolean hasText = false;
        // Starting at 50 sets a floor on the measured width, so narrow items still give a menu of
        // at least 50 plus padding, capped at w.
        int maxMeasuredSize = 50;
        int index = 0;
        for (MenuItem menuItem : menuItems) {
            RelativeLayout itemView = new RelativeLayout(context);
            itemView.setTag(menuItem);
            itemView.setBackgroundColor(r.getColor(R.color.menu_background));
            menuView.addView(itemView);
            View contentView;
            
            if (menuItem.isText()) {
                hasText = true;
                TextView tv = new TextView(context);
                tv.setText(menuItem.getText());
                tv.setSingleLine();
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, r.getDimensionPixelSize(R.dimen.text_size_large));
                if (offline) {
                    tv.setTextColor(r.getColor(R.color.menu_text_offline));
                } else {
                    tv.setTextColor(r.getColor(R.color.menu_text_online));                    
                }
                contentView = tv;
            } else {
                ImageView iv = new ImageView(context);
                LayoutData layout = new LayoutData();
                layout.setUri(menuItem.getImageUri());
                // Only images larger than 40x40 are shrunk, with aspect ratio kept: an 80x40 image
                // gives ratios 0.5 and 1.0, so it becomes 40x20. Smaller images keep their decoded
                // size, and a failed decode yields a blank 40x40 bitmap.
                layout.setTargetSize(40, 40, LayoutData.ScaleOption.DOWNSCALE_KEEPING_ASPECT_RATIO);
                iv.setTag(layout);
                iv.setImageBitmap(layout.getBitmap(context));
                if (offline) {
                    ColorMatrix colormatrix = new ColorMatrix();
                    colormatrix.set(BitmapUtils.GRAY_MATRIX);
                    ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colormatrix);
                    iv.setColorFilter(colorFilter);
                }
                contentView = iv;
            }
            
            if (index > 0) {
                View divider1 = new View(context);
                // The first divider needs an id so the second can be placed BELOW it; the id only
                // has to be unique within this row.
                divider1.setId(1);
                divider1.setBackgroundColor(r.getColor(R.color.menu_item_divider1));
                RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
                dividerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                itemView.addView(divider1, dividerParams);
                
                View divider2 = new View(context);
                divider2.setBackgroundColor(r.getColor(R.color.menu_item_divider2));
                dividerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
                dividerParams.addRule(RelativeLayout.BELOW, divider1.getId());
                itemView.addView(divider2, dividerParams);
                
            }
            
            RelativeLayout.LayoutParams contentLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            contentLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
            itemView.addView(contentView, contentLayout);
            
            if (contentView != null) {
                // AT_MOST lets the content wrap to its own size while never exceeding the screen
                // dimensions.
                int widthMS = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST);
                int heightMS = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST);
                itemView.measure(widthMS, heightMS);
                // Layout is needed as well as measure, because getWidth reports the laid-out width
                // and stays zero until a layout pass runs.
                itemView.layout(0, 0, w, h);

                maxMeasuredSize = Math.max(contentView.getWidth(), maxMeasuredSize);
                if (Dbg.v()) {
                    Dbg.v("Item width: %d.", contentView.getWidth());
                    Dbg.v("Max measured menu item width: %d.", maxMeasuredSize);
                }
            }
            
            index++;
        }
        
        // setRight and setBottom give the wrapper a w by h frame directly, without a layout pass.
        RelativeLayout sizeLayout = new RelativeLayout(context);
        sizeLayout.setRight(w);
        sizeLayout.setBottom(h);
        // Rows with text get 50 pixels of padding and icon-only menus 25; for example, a widest
        // text item of 120 gives a menu width of min(w, 170).
        int textPadding = hasText ? 50 : 25;
        
        RelativeLayout.LayoutParams menuLayout = new RelativeLayout.LayoutParams(Math.min(w, maxMeasuredSize+textPadding), RelativeLayout.LayoutParams.MATCH_PARENT);
        menuLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        sizeLayout.addView(menuView, menuLayout);

        // The wrapper, not the menu itself, is passed to the inflater, while the caller gets back
        // the inner menu view.
        inflater.layout(sizeLayout);
        return menuView;
    }
}

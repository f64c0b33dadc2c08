/*
 * Uses a TextView's rendered appearance as the content of a positioned control. The text is
 * captured as layout data at construction and again on each refreshView. getPositionedCid hands
 * the current snapshot and the target color mode to the provider's getImage, which turns it into
 * an image resource cid.
 */
package com.velnenor.smartconnect.hostapp.costanza.uicontrol;

import android.view.View;
import android.widget.TextView;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.costanza.res.CostanzaResourceProvider;
import com.velnenor.smartconnect.hostapp.extensions.LayoutData;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;

import java.util.List;

public class TextControl extends PositionedControl {

    private final TextLayoutDataExtractor mExtractor;

    /**
     * This is the latest snapshot of the rendered text. It is EmptyLayoutData if the view had zero
     * width or height when it was captured.
     */
    private LayoutData mTextLayoutData;

    public TextControl(TextView view, boolean isClickable) {
        super(view, isClickable);
        mExtractor = new TextLayoutDataExtractor();
        mTextLayoutData = mExtractor.extractTextLayoutData(view);
    }

    @Override
    protected int getPositionedCid(List<CostanzaResource> newResources,
            CostanzaResourceProvider resourceProvider) {
        return resourceProvider.getImage(newResources, mTextLayoutData, getTargetColorMode());
    }

    @Override
    public void refreshView(View updatedView) {
        try {
            final TextView textView = (TextView) updatedView;
            // The cast runs before invalidate. A view that is not a TextView therefore throws
            // first, leaving the control un-invalidated and keeping its old layout data.
            invalidate(updatedView);
            mTextLayoutData = mExtractor.extractTextLayoutData(textView);
        } catch (ClassCastException ex) {
            Dbg.e(ex, "Failed refreshing view, was not an ImageView.");
        }
    }
}

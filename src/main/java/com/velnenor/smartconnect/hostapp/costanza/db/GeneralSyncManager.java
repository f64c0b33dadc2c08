package com.velnenor.smartconnect.hostapp.costanza.db;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.analytics.Analytics;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager;
import com.velnenor.smartconnect.hostapp.costanza.CostanzaHostApplication;
import com.velnenor.smartconnect.hostapp.costanza.NotificationSource;
import com.velnenor.smartconnect.hostapp.costanza.ResourceDeleter;
import com.velnenor.smartconnect.hostapp.costanza.ResourceProviderCache;
import com.velnenor.smartconnect.hostapp.costanza.res.CostanzaResourceProvider;
import com.velnenor.smartconnect.hostapp.costanza.res.ImageResourceProvider.ImageFilter;
import com.velnenor.smartconnect.hostapp.costanza.res.ImageResourceProvider.TargetColorMode;
import com.velnenor.smartconnect.hostapp.costanza.uicontrol.ControlFactory;
import com.velnenor.smartconnect.hostapp.costanza.uicontrol.MenuControl;
import com.velnenor.smartconnect.hostapp.extensions.Extension;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionManager;
import com.velnenor.smartconnect.hostapp.extensions.LayoutData;
import com.velnenor.smartconnect.hostapp.extensions.LayoutData.ScaleOption;
import com.velnenor.smartconnect.hostapp.extensions.MenuFactory;
import com.velnenor.smartconnect.hostapp.extensions.control.ExtensionMenuLayout;
import com.velnenor.smartconnect.hostapp.extensions.control.MenuItem;
import com.velnenor.smartconnect.hostapp.extensions.control.MenuItem.Factory;
import com.velnenor.smartconnect.hostapp.layout.ExtensionLayoutInflater;
import com.velnenor.smartconnect.hostapp.notification.Event;
import com.velnenor.smartconnect.hostapp.notification.EventManager;
import com.velnenor.smartconnect.hostapp.notification.Smiley;
import com.velnenor.smartconnect.hostapp.notification.Smileyfier;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;
import com.velnenor.smartconnect.hostapp.protocol.RequestExtension;
import com.velnenor.smartconnect.hostapp.protocol.RequestNotification;
import com.velnenor.smartconnect.hostapp.protocol.ResourceExtension;
import com.velnenor.smartconnect.hostapp.protocol.ResourceExtension.ExtensionPriority;
import com.velnenor.smartconnect.hostapp.protocol.ResourceNotification;
import com.velnenor.smartconnect.hostapp.protocol.ResourceNotificationDataMap;
import com.velnenor.smartconnect.hostapp.protocol.ResourceScreen;
import com.velnenor.smartconnect.hostapp.protocol.ResourceString;
import com.velnenor.smartconnect.hostapp.protocol.ResourceSubCid;
import com.velnenor.smartconnect.hostapp.util.ArrayUtils;
import com.velnenor.smartconnect.smartwatch2.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Registered with the extension and event managers as a listener; each callback below forwards to
 * the matching public sync method, and those methods can also be called directly.
 */
public class GeneralSyncManager extends SyncManager implements ExtensionManager.ExtensionsChangeListener,
        ExtensionManager.NotificationSourcesChangeListener, EventManager.EventsChangeListener {
    /**
     * Pixels added by getTextWidth to a non-empty measured run in the string-rendering path, on
     * top of the width the Android paint reports.
     */
    private static final int ANDROID_TO_COSTANZA_TEXT_WIDTH_COMPENSATION = 5;

    /**
     * Added by getTextWidth instead in bitmap rendering when the message is right-to-left.
     */
    private static final int ANDROID_TO_COSTANZA_BITMAP_TEXT_RTL_COMPENSATION = 2;

    /**
     * Added by getTextWidth in bitmap rendering for left-to-right text; see getTextWidth for a
     * worked example.
     */
    private static final int ANDROID_TO_COSTANZA_BITMAP_TEXT_WIDTH_COMPENSATION = 3;

    /**
     * Kept here to look up the reserved host-app extension root cid in addExtensionRootReference;
     * the same provider is also handed to the base class.
     */
    private final CidProvider mCidProvider;
    /**
     * Pixel sizes read once from resources in the constructor: icon target sizes, the overview box
     * height, text sizes compared by getWatchTextSize, and the square each smiley occupies in
     * layout.
     */
    private final int mExtensionIconSize;
    private final int mNotificationRichNotificationIconSize;
    private final int mNotificationContactIconSize;
    private final int mNotificationStatusBarIconSize;
    private final int mNotificationWidgetIconSize;
    private final int mNotificationOverviewHeight;
    private final int mNotificationMessageTextSize;
    private final int mNotificationMessageTextSizeNormal;
    private final int mNotificationMessageTextSizeLarge;
    private final int mSmileySize;
    /**
     * Background color passed with every string resource of the overview message screens.
     */
    private final int mNotificationTextBackgroundColor;
    private final ExtensionManager mExtensionManager;
    private final ResourceDeleter mResourceDeleter;
    /**
     * Subtracted twice, once per side, from the overview width and height when an event image is
     * fitted into its box.
     */
    private static final int IMAGE_PADDING = 3;
    private static final int PIXELS_PER_LINE_POPUP = 200;
    /**
     * Layout width used by createEventMessage when it renders the white rich-notification image
     * through insertRichNotification.
     */
    private static final int RICH_NOTIFICATION_BITMAP_LENGTH = 196;
    /**
     * Character cap applied to a message before it is laid out into overview screens; longer
     * messages are cut to this many chars first.
     */
    public static final int NOTIFICATION_OVERVIEW_MAX_CHARS = 9 * 1000;
    /**
     * Character cap on the message sent as notification text and images, and the prefix length
     * compared when updateEvent decides whether the message changed.
     */
    private static final int NOTIFICATION_MESSAGE_MAX_LENGTH = 160;

    /**
     * Returned by getCapabilities when an extension has none of the notification, control or
     * widget API versions; createExtensionMessage then returns null.
     */
    private static final int CAPABILITY_ERROR = -1;

    /**
     * Prefix of resource-provider names; the extension package name is appended, so an extension
     * and all its events share one provider per package.
     */
    private static final String EXTENSION_AND_EVENT_RES_PROVIDER_NAME_PREFIX = "ext_events_";
    private static final int CHARS_PER_LINE = 12;
    /**
     * Code point budgets passed through insertTextImage to cutString for title and display-name
     * images.
     */
    private static final int CHARS_PER_LINE_TITLE = 16;
    private static final int CHARS_PER_LINE_DISPLAYNAME = 9;
    private static final int CHARS_PER_LINE_DISPLAYNAME_WHITE = 20;

    /**
     * Menu controls keyed by smart-connect source id, built by getSourceMenu and dropped by
     * clearSourceFromCaches; online and offline controls are kept apart because the offline flag
     * is passed through when each is built.
     */
    private final HashMap<Long, MenuControl> mOnlineMenuCache
                                                     = new HashMap<Long, MenuControl>();
    private final HashMap<Long, MenuControl> mOfflineMenuCache
                                                     = new HashMap<Long, MenuControl>();
    /**
     * Runs runnables handed to postRunnable; reset removes everything still queued on it.
     */
    private final Handler mHandler;
    /**
     * Source of the per-package resource providers, looked up by name through getSynchronized.
     */
    private final ResourceProviderCache mResProviderCache;

    /**
     * Bit value 1 of the rendering parameter field sent with each notification; createEventMessage
     * adds 0x2 for a right-to-left display name and 0x4 for a right-to-left title.
     */
    private static final int BITMAP_RENDERING = 1;
    /**
     * Per-event state written by createEventMessage and read while the same event's overview lines
     * and text widths are computed, so creation for one event must complete before another event's
     * starts.
     */
    private boolean bitmapRendering = false;
    private boolean displayNameRTL = false;
    private boolean titleRTL = false;

    /**
     * Resolves the dimension resources to pixel offsets once; later layout code uses these fields,
     * except the event screen margin, which is read on each call that needs it.
     */
    public GeneralSyncManager(Context ctx, CommunicationManager communicationManager, CidProvider cidProvider,
            MessageIdProvider msgIdProvider, ExtensionManager extensionManager, Handler handler,
            ResourceProviderCache resProviderCache, ResourceDeleter resourceDeleter) {
        super(ctx, communicationManager, cidProvider, msgIdProvider);
        mHandler = handler;
        mCidProvider = cidProvider;
        mExtensionIconSize = mContext.getResources().getDimensionPixelOffset(
                R.dimen.extension_icon_size);
        mNotificationRichNotificationIconSize = mContext.getResources().getDimensionPixelOffset(
                R.dimen.notification_rich_notification_icon_size);
        mNotificationContactIconSize = mContext.getResources().getDimensionPixelOffset(
                R.dimen.notification_contact_icon_size);
        mNotificationStatusBarIconSize = mContext.getResources().getDimensionPixelOffset(
                R.dimen.notification_status_bar_icon_size);
        mNotificationWidgetIconSize = mContext.getResources().getDimensionPixelOffset(
                R.dimen.notification_widget_icon_size);
        mNotificationOverviewHeight = mContext.getResources().getDimensionPixelOffset(
                R.dimen.notification_overview_height);
        mNotificationMessageTextSize = mContext.getResources().getDimensionPixelOffset(
                R.dimen.text_size_notification_message);
        mNotificationMessageTextSizeNormal = mContext.getResources().getDimensionPixelOffset(
                R.dimen.text_size_normal);
        mNotificationMessageTextSizeLarge = mContext.getResources().getDimensionPixelOffset(
                R.dimen.text_size_large);
        mSmileySize = mContext.getResources().getDimensionPixelOffset(
                R.dimen.notification_smiley_size);
        mNotificationTextBackgroundColor = mContext.getResources().getColor(
                R.color.notification_overview_text_background_color);

        mExtensionManager = extensionManager;
        mResourceDeleter = resourceDeleter;
        mResProviderCache = resProviderCache;
    }

    @Override
    public void reset() {
        // After the base reset, empties both menu caches so no earlier menu control is reused,
        // deletes every row of the extension, source and event tables, and removes all pending
        // callbacks and messages from the handler, including runnables queued through
        // postRunnable.
        super.reset();

        mOfflineMenuCache.clear();
        mOnlineMenuCache.clear();
        mContentResolver.delete(SyncData.Extension.URI, null, null);
        mContentResolver.delete(SyncData.NotificationSource.URI, null, null);
        mContentResolver.delete(SyncData.Event.URI, null, null);
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onExtensionsInserted(final List<Extension> insertedExtensions) {
        // Manager callbacks: each passes its list unchanged to the corresponding sync method
        // below, so the sync methods hold all the logic.
        syncInsertedExtensions(insertedExtensions);
    }

    @Override
    public void onExtensionsUpdated(final List<Extension> updatedExtensionsNew,
            final List<Extension> updatedExtensionsOld) {
        syncUpdatedExtensions(updatedExtensionsNew, updatedExtensionsOld);
    }

    @Override
    public void onExtensionsDeleted(final List<Extension> deletedExtensions) {
        syncDeletedExtensions(deletedExtensions);
    }

    @Override
    public void onNotificationSourcesInserted(final List<NotificationSource> insertedSources) {
        if (Dbg.d()) {
            Dbg.d("Inserting source");
        }
        syncInsertedNotificationSources(insertedSources);
    }

    @Override
    public void onNotificationSourcesUpdated(final List<NotificationSource> updatedSourcesNew,
            final List<NotificationSource> updatedSourcesOldProperties) {
        syncUpdatedNotificationSources(updatedSourcesNew, updatedSourcesOldProperties);
    }

    @Override
    public void onNotificationSourcesDeleted(final List<NotificationSource> deletedSources) {
        syncDeletedNotificationSources(deletedSources);
    }

    @Override
    public void onEventsInserted(final List<Event> newEvents, boolean startup) {
        syncInsertedEvents(newEvents, startup);
    }

    @Override
    public void onEventsUpdated(final List<Event> updatedEvents) {
        syncUpdatedEvents(updatedEvents);
    }

    @Override
    public void onEventsDeleted(final List<Event> deletedEvents) {
        syncDeletedEvents(deletedEvents);
    }

    //
    // Sync inserted changes to costanza
    //

    public void syncInsertedEvents(List<Event> insertedEvents, boolean startup) {
        // Each event gets a fresh cid stored on the event before insertion; at most one
        // notification request is sent per call, for the first event processed that is unread,
        // actually inserted, not part of startup and seen while the connection is ready.
        boolean notificationRequestSent = false;
        if (insertedEvents != null && !insertedEvents.isEmpty()) {

            // Insert the events in the reverse order of the given list
            List<Event> reversedInsertedEvents = new ArrayList<Event>(insertedEvents);
            // Reversing means the last event of the given list is inserted first and is the first
            // candidate for the notification request: for A, B, C the order is C, B, A, and if C
            // is unread only C is requested.
            Collections.reverse(reversedInsertedEvents);

            for (Event event : reversedInsertedEvents) {
                int cid = getNewCid();
                event.setCid(cid);
                boolean success = insertEvent(event);
                if (!notificationRequestSent && !event.isRead() && success && !startup
                        && isConnectionReadyForSynchronization()) {
                    // Request the accessory to show the first new unread event
                    RequestNotification rn = new RequestNotification(getNewMessageId(), 0, cid);
                    // The request names the newly assigned event cid; the middle argument is
                    // passed as 0.
                    sendMessages(rn);
                    // Make sure we send just one notification
                    notificationRequestSent = true;
                }
            }
        }
    }

    /**
     * Events are matched to stored rows by smart-connect event id; getEvent also finds events
     * whose insert is still queued, and ids found nowhere are logged and skipped.
     */
    public void syncUpdatedEvents(List<Event> updatedEvents) {
        if (updatedEvents != null && !updatedEvents.isEmpty()) {
            for (Event event : updatedEvents) {

                Event syncEvent = getEvent(event.getSmartConnectEventId());

                if (syncEvent == null) {
                    if (Dbg.e()) {
                        Dbg.e("Event marked for update not found! id: " + event.getId());
                    }

                    continue;
                }

                updateEvent(event, syncEvent);

            }
        }
    }

    public void syncDeletedEvents(List<Event> deletedEvents) {
        if (deletedEvents != null && !deletedEvents.isEmpty()) {

            // Source ids are collected in a set so each source's cached menus are cleared once,
            // after all deletions, even when several deleted events share a source.
            HashSet<Long> sources = new HashSet<Long>();

            for (Event event : deletedEvents) {

                Event syncEvent = getEvent(event.getSmartConnectEventId());

                if (syncEvent == null) {
                    if (Dbg.d()) {
                        Dbg.d("Event marked for delete not found! id: " + event.getId());
                    }

                    continue;
                }

                // Taken from the stored event, which carries the source id written at insertion.
                sources.add(syncEvent.getSourceId());

                deleteEvent(syncEvent);

            }

            if (!sources.isEmpty()) {
                for (Long sourceId : sources) {
                    if (Dbg.d()) {
                        Dbg.d("DeletedEvents sync, removing sources: " + sourceId);
                    }

                    // Both the online and offline menus of each affected source are dropped, so
                    // the next event from that source builds them again.
                    clearSourceFromCaches(sourceId);
                }
            }
        }
    }

    /**
     * Uses each extension's existing cid rather than allocating a new one, unlike sources and
     * events, which are given fresh cids.
     */
    public void syncInsertedExtensions(List<Extension> insertedExtensions) {
        Dbg.d("Syncing %d inserted extensions.",
                insertedExtensions != null ? insertedExtensions.size() : 0);
        if (insertedExtensions != null && !insertedExtensions.isEmpty()) {
            for (Extension extension : insertedExtensions) {
                Dbg.d("Installing extension, %s.", extension.getName());
                insertExtension(extension, extension.getCid());
            }
        }
    }

    public void syncUpdatedExtensions(List<Extension> updatedExtensions,
            List<Extension> oldExtensions) {

        // The two lists are parallel: entry i of the new list pairs with entry i of the old list,
        // so an empty list or a size mismatch skips the whole batch instead of pairing the wrong
        // entries.
        if ((updatedExtensions != null && !updatedExtensions.isEmpty()) &&
                (oldExtensions != null && !oldExtensions.isEmpty()) &&
                updatedExtensions.size() == oldExtensions.size()) {

            int count = updatedExtensions.size();

            for (int i = 0; i < count; i++) {

                Extension updated = updatedExtensions.get(i);
                Extension old = oldExtensions.get(i);

                // A null on either side skips only that pair; the remaining pairs are still
                // updated.
                if ((updated == null) || (old == null)) {
                    if (Dbg.e()) {
                        Dbg.e("Extension marked for update not found! index: " + i);
                    }

                    continue;
                }

                updateExtension(updated, old);
            }
        }
    }

    public void syncDeletedExtensions(List<Extension> deletedExtensions) {
        // Null entries are skipped; each extension is removed by its own stored cid inside
        // deleteExtension.
        if (deletedExtensions != null && !deletedExtensions.isEmpty()) {
            for (Extension extension : deletedExtensions) {
                if (extension != null) {
                    deleteExtension(extension);
                }
            }
        }
    }

    public void syncInsertedNotificationSources(List<NotificationSource> sources) {
        // Every source gets a new cid stored on the object before its row is written;
        // insertNotificationSource then re-sends the owning extension's registration.
        if (sources != null && !sources.isEmpty()) {
            for (NotificationSource ns : sources) {
                int cid = getNewCid();
                ns.setCid(cid);
                insertNotificationSource(ns, cid);
            }
        }
    }

    public void syncUpdatedNotificationSources(List<NotificationSource> updatedSources,
            List<NotificationSource> oldSources) {

        // Same parallel-list rule as for extensions: both lists must be non-empty and of equal
        // size, or nothing is updated.
        if ((updatedSources != null && !updatedSources.isEmpty()) &&
                (oldSources != null && !oldSources.isEmpty()) &&
                updatedSources.size() == oldSources.size()) {

            int count = updatedSources.size();

            for (int i = 0; i < count; i++) {

                NotificationSource updated = updatedSources.get(i);
                NotificationSource old = oldSources.get(i);

                if ((updated == null) || (old == null)) {
                    if (Dbg.e()) {
                        Dbg.e("Notification source to be updated not found! index: " + i);
                    }

                    continue;
                }

                updateNotificationSource(updated, old);
            }
        }
    }

    public void syncDeletedNotificationSources(List<NotificationSource> deletedSources) {
        // Null entries are skipped; each source is deleted by the cid stored on it.
        if (deletedSources != null && !deletedSources.isEmpty()) {
            for (NotificationSource ns : deletedSources) {
                if (ns != null) {
                    deleteNotificationSource(ns);
                }
            }
        }
    }

    /**
     * Builds the sub-screens shown for an event: an image screen first when the event has an image
     * cid, then one screen per laid-out message line. Returns null only when the message is null
     * and the image cid is 0 or below. Example: a null message with image cid 0 gives null; the
     * message 'hi' with image cid -1 gives one text screen.
     */
    private ResourceSubCid[] insertOverviewEventScreen(CostanzaResourceProvider resProvider,
            Event event) {
        final String mText = event.getMessage();
        final int imageCid = event.getImageCid();
        final ResourceSubCid[] cids;

        if (mText == null && imageCid <= 0) {
            if (Dbg.d()) {
                Dbg.d("insertOverviewEventScreen: Ignoring empty message");
            }
            cids = null;
        } else {
            ArrayList<ResourceSubCid> subCids = new ArrayList<ResourceSubCid>();
            // Both -1 and 0 mean the event has no image here.
            if (imageCid != -1 && imageCid != 0) {
                insertOverviewEventScreenImage(imageCid, subCids);
            }

            if (mText != null) {
                insertOverviewEventScreenMessage(resProvider, mText, subCids);
            }
            cids = subCids.toArray(new ResourceSubCid[subCids.size()]);
        }

        return cids;
    }

    private String addNewLineBeforeHyperlink(String message) {
        String hyperlink = "http";
        int startPos = 0;

        int hyperlinkStart = message.indexOf(hyperlink, startPos);
        startPos = hyperlinkStart;
        while (hyperlinkStart != -1) {
            // Skips past the found word by its code point length; after the break is inserted the
            // word sits one char further right, still before this position, so the next search
            // cannot find the same occurrence again.
            startPos = message.offsetByCodePoints(hyperlinkStart, hyperlink.codePointCount(0, hyperlink.length()));
            message = message.substring(0, hyperlinkStart) + "\n"
                    + message.substring(hyperlinkStart, message.length());
            hyperlinkStart = message.indexOf(hyperlink, startPos);
        }

        return message;
    }

    /**
     * Lays the message out with the overview TextView at the accessory width minus margins, then
     * turns each layout line into its own ResourceScreen: one text resource for a plain line, or a
     * row of shifter-placed text parts and smiley images for a line with smileys. Each screen's
     * child cids go to the reference tracker, and a sub-cid with the screen's box is appended to
     * subCids in line order.
     */
    private void insertOverviewEventScreenMessage(CostanzaResourceProvider resProvider, String message,
            ArrayList<ResourceSubCid> subCids) {

        final int boxMargin = mContext.getResources().getDimensionPixelOffset(
                R.dimen.event_screen_margin);
        boolean isMessageRTL = isRTL(message);

        // Bitmap rendering reserves four margins instead of two from the layout width. Example:
        // with a width of 220 and a margin of 5 the text wraps at 210 in string rendering and at
        // 200 in bitmap rendering.
        int marginOffest = 2;
        if (bitmapRendering){
            marginOffest = 4;
        }

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated only to measure and break the text; the view is not attached anywhere.
        TextView tv = (TextView) inflater.inflate(R.layout.notification_overview_message, null);

        // Limit the length of the message synchronized to the accessory
        if (message.length() > NOTIFICATION_OVERVIEW_MAX_CHARS) {
            message = message.substring(0, NOTIFICATION_OVERVIEW_MAX_CHARS);
        }

        // Runs after the cap, so the cap counts chars of the original text; breaks added here can
        // take the result slightly past it.
        message = addNewLineBeforeHyperlink(message);

        // When smileys are embedded the spannable is laid out instead of the plain string, and
        // only then are the lines scanned for smiley images below.
        Spannable spannable = Smileyfier.embedSmileys(mContext, message);
        if (spannable != null) {
            tv.setText(spannable);
        } else {
            tv.setText(message);
        }

        // Calculating the boxes and margins
        int widthMS = View.MeasureSpec.makeMeasureSpec(mCostanzaWidth-(marginOffest*boxMargin),
                View.MeasureSpec.AT_MOST);
        // Width is an upper bound and height is unconstrained, so the layout wraps into as many
        // lines as the message needs.
        int heightMS = View.MeasureSpec.makeMeasureSpec(mCostanzaHeight, View.MeasureSpec.UNSPECIFIED);
        tv.measure(widthMS, heightMS);
        final int lineCount = tv.getLineCount();
        // The line height is the larger of the layout's line height and the value returned by
        // getWatchTextSize for the configured message size.
        int textSize = getWatchTextSize(mNotificationMessageTextSize);
        final int lineHeight = Math.max(tv.getLineHeight(), textSize);

        if (Dbg.v()) {
            Dbg.v("SyncManager: Text: '" + message + "'");
        }
        if (Dbg.v()) {
            Dbg.v("SyncManager: Number of lines required: " + lineCount);
        }

        // Create messages and box list
        final CharSequence text = tv.getText();
        final int textLength = text.length();
        for (int i = 0; i < lineCount; i++) {
            final int lineStart = tv.getLayout().getLineStart(i);
            final int lineEnd = tv.getLayout().getLineEnd(i);
            final String line;

            // Offsets outside the text or an empty range give an empty line, which still gets its
            // own screen, so the screen count matches the layout's line count.
            if (textLength < lineStart ||
                    textLength < lineEnd ||
                    lineStart >= lineEnd ||
                    lineStart < 0 ||
                    lineEnd < 0) {
                line = "";
            } else {
                line = text.subSequence(lineStart, lineEnd).toString();
            }

            // Each line gets a fresh screen cid and message id, independent of the other lines.
            final ResourceScreen screenMsg = new ResourceScreen(getNewCid(), getNewMessageId());
            List<Smiley> smileys = new ArrayList<Smiley>();

            if (spannable != null) {
                smileys = Smileyfier.getSmileyImages(line);
            }

            if (Dbg.v()) {
                Dbg.v("Found " + smileys.size() + " smileys in '" + line + "'");
            }

            final Rect screenBox;
            // Plain line: the screen spans the full width and one line height, while the text box
            // is inset by the margin on both sides.
            if (smileys.isEmpty()) {
                // Costanza screen box
                screenBox = new Rect(
                        0,
                        0,
                        mCostanzaWidth - 1,
                        lineHeight - 1);

                if (Dbg.v()) {
                    Dbg.v("Box for item #" + i + ": " + screenBox.toShortString());
                }

                // Using same box margin for on all sides
                final Rect box = new Rect(
                        boxMargin,
                        0, // No vertical margins
                        mCostanzaWidth - boxMargin,
                        lineHeight - 1);

                final int messageCid;

                // Bitmap rendering draws the line into an image two pixels taller than the line,
                // with a text size two smaller; string rendering asks the provider for a text
                // resource laid out in the inset box.
                if (bitmapRendering) {
                    messageCid = insertTextImageCanvas(resProvider,
                        line,
                        mCostanzaWidth,
                        (lineHeight+2),
                        (textSize-2),
                        Color.BLACK,
                        false,
                        isMessageRTL);
                } else {
                    messageCid = insertString(
                            resProvider,
                            line,
                            mCostanzaWidth,
                            lineHeight,
                            box,
                            textSize,
                            Gravity.LEFT,
                            Color.BLACK,
                            mNotificationTextBackgroundColor,
                            true);
                }

                screenMsg.setCids(new int[] { messageCid });

            } else {
                // Smiley line: the screen is one smiley tall, and each text part and smiley is
                // placed by its own shifter at lastXPos.
                screenBox = new Rect(
                        0,
                        0,
                        mCostanzaWidth - 1,
                        mSmileySize - 1);

                if (Dbg.v()) {
                    Dbg.v("Box for item #" + i + ": " + screenBox.toShortString());
                }

                List<Integer> cidsList = new ArrayList<Integer>();
                int nextCharacterPos = 0;

                // Initializing lastXPos (used to position smileys and text)
                int lastXPos;

                // lastXPos is the x where the next part goes. String rendering starts at 0; bitmap
                // rendering starts one pixel inside the margin for left-to-right text, and at 214
                // for right-to-left text, the same value the first-smiley check below compares
                // against.
                if (!bitmapRendering) {
                    lastXPos = 0;
                } else {
                    if (isMessageRTL){
                        lastXPos = 214;
                    } else {
                        lastXPos = boxMargin - 1;
                    }
                }

                for (Smiley smiley : smileys) {

                    final int smileyResId = smiley.resourceId;
                    final int nextSmileyPos = smiley.position;
                    final int smileyLength = smiley.characterLength;

                    // Text between the previous part and this smiley becomes a part of its own.
                    if (nextSmileyPos != nextCharacterPos) {
                        // Insert text before emoticon
                        final String textPart = line.substring(nextCharacterPos, nextSmileyPos);
                        final int textPartWidth = getTextWidth(tv, textPart, isMessageRTL);

                        if (textPartWidth != 0) { // skip empty text parts

                            // The first part on the line (lastXPos still 0) carries the left
                            // margin inside its own box; later parts start their box at 0.
                            final Rect textBox = new Rect(
                                    lastXPos == 0 ? boxMargin : 0, // Only shift text right for the first text
                                    0, // No vertical box margins
                                    lastXPos == 0 ? boxMargin + textPartWidth - 1 : textPartWidth - 1,
                                    mSmileySize - 1);

                            // Cannot use position 0 if the string were to be drawn in RTL
                            if (isMessageRTL) {
                                // Right-to-left parts grow leftwards, so the position moves left
                                // by the part width before the part is placed.
                                lastXPos -= textPartWidth;
                            }

                            final int textCid;
                            if (!bitmapRendering) {
                                textCid = insertString(
                                        resProvider,
                                        textPart,
                                        textPartWidth,
                                        mSmileySize,
                                        textBox,
                                        textSize,
                                        Gravity.LEFT | Gravity.BOTTOM //Using bottom gravity to
                                                                      // align text and smileys
                                        , Color.BLACK,
                                        mNotificationTextBackgroundColor,
                                        true);
                            } else {
                                textCid = insertTextImageCanvas(resProvider,
                                    textPart,
                                    textPartWidth,
                                    (lineHeight+2),
                                    (textSize-2),
                                    Color.BLACK,
                                    true,
                                    isMessageRTL);
                            }

                            // The shifter places the text resource at lastXPos; the screen lists
                            // the shifter cid, not the text cid.
                            cidsList.add(insertShifter(resProvider, textCid, lastXPos, 0));
                            if (!isMessageRTL){
                                // Left-to-right advance uses the box's right edge minus one.
                                // Example: margin 4 and a 30-pixel first part give a right edge of
                                // 33, so lastXPos goes from 0 to 32.
                                lastXPos += textBox.right - 1;
                            } else {
                                // Right-to-left moves one pixel further left, plus the box's left
                                // edge, which is the margin only for a first part.
                                lastXPos -= textBox.left + 1;
                            }

                            if (lastXPos >= mCostanzaWidth && Dbg.w()) {
                                Dbg.w("insertOverviewEventScreen: lastXPos is outside screen: "
                                        + lastXPos);
                            }
                        }
                    }

                    // Insert the smiley

                    final String smileyUri = ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                            + mContext.getPackageName() + "/" + smileyResId;
                    // Smileys are loaded from this package's own drawables through an
                    // android.resource URI and scaled to the smiley square.
                    final int smileyCid = insertImage(resProvider, smileyUri, mSmileySize,
                            mSmileySize,
                            ImageFilter.NONE, true);

                    // In left-to-right text a smiley that opens the line is pushed in by the
                    // margin, matching the margin a first text part carries inside its box.
                    if (lastXPos == 0 && !isMessageRTL) { // Only offset first smiley after blank text
                        lastXPos += boxMargin;
                    }
                    // For right-to-left text a smiley that is still at the starting value is
                    // anchored so its right side sits one margin from the right edge; every later
                    // smiley goes one smiley width further left.
                    if (isMessageRTL){
                        // The first smiley on the line is placed at the right edge
                        if (lastXPos == 214){
                            lastXPos = mCostanzaWidth - boxMargin - mSmileySize;
                        } else {
                            lastXPos -= mSmileySize;
                        }
                    }
                    cidsList.add(insertShifter(resProvider, smileyCid, lastXPos, 0));

                    // Scanning resumes just after the smiley's characters, so the next text part
                    // excludes the smiley code.
                    nextCharacterPos = nextSmileyPos + smileyLength;
                    if (!isMessageRTL) {
                        lastXPos += mSmileySize;
                    }

                    if (lastXPos >= mCostanzaWidth && Dbg.w()) {
                        Dbg.w("insertOverviewEventScreen: lastXPos is outside screen: "
                                + lastXPos);
                    }
                }

                // Text after the last smiley becomes a final part with no margin inside its box.
                if (nextCharacterPos < line.length()) {
                    // Give remainder text if there's something left
                    // (no more emoticons found but we have text left)
                    final String textPart = line.substring(nextCharacterPos);
                    final int textPartWidth = getTextWidth(tv, textPart, isMessageRTL);

                    if (textPartWidth != 0) { // skip empty text parts

                        int textBoxLeft = 0;
                        int textBoxRight = textPartWidth - 1;

                        final Rect textBox = new Rect(
                                textBoxLeft,
                                0, // No vertical offset or margins
                                textBoxRight,
                                mSmileySize - 1);

                        // Right-to-left moves left by the width first; left-to-right places the
                        // part at the current position.
                        if (isMessageRTL)
                            lastXPos -= textPartWidth;
                        // Cannot use lastXPos = 0 if the string were to be drawn in RTL
                        final int textCid;
                        if (!bitmapRendering) {
                            textCid = insertString(
                                    resProvider,
                                    textPart,
                                    textPartWidth,
                                    mSmileySize,
                                    textBox,
                                    textSize,
                                    Gravity.LEFT | Gravity.BOTTOM //Using bottom gravity to align text and smileys
                                    , Color.BLACK,
                                    mNotificationTextBackgroundColor,
                                    true);
                        } else {
                            textCid = insertTextImageCanvas(resProvider,
                                textPart,
                                textPartWidth,
                                (lineHeight+2),
                                (textSize-2),
                                Color.BLACK,
                                true,
                                isMessageRTL);
                        }
                        cidsList.add(insertShifter(resProvider, textCid, lastXPos, 0));
                    }
                }

                // Unboxes the list into the int array the screen message expects, keeping
                // placement order.
                final int[] cidsArray = new int[cidsList.size()];
                int j = 0;
                for (int cid : cidsList) {
                    cidsArray[j] = cid;
                    ++j;
                }

                screenMsg.setCids(cidsArray);
            }

            // Records the screen's children under the screen cid before the screen is sent.
            resProvider.cidRefTracker().put(screenMsg.getCid(),
                    ArrayUtils.toIntegerArray(screenMsg.getCids()));
            sendMessages(screenMsg);

            // The sub-cid ties this screen to its box on the accessory; subCids keeps line order,
            // after any image screen.
            final ResourceSubCid subCid = new ResourceSubCid();
            subCid.setResourceCid(screenMsg.getCid());
            subCid.setScreenBoxLeft(screenBox.left);
            subCid.setScreenBoxTop(screenBox.top);
            subCid.setScreenBoxRight(screenBox.right);
            subCid.setScreenBoxBottom(screenBox.bottom);
            subCids.add(subCid);
        }
    }

    /**
     * Reads the manager from the application object rather than mExtensionManager;
     * createEventMessage and getExtensionCidBySourceId use it for source-to-extension lookups.
     */
    private ExtensionManager getExtensionManager() {
        CostanzaHostApplication hostApp = (CostanzaHostApplication) mContext
                .getApplicationContext();
        return hostApp.getExtensionManager();
    }

    /**
     * Measures a run with the overview TextView's paint and adds a compensation only to non-empty
     * runs: 5 pixels in string rendering, 2 for right-to-left bitmap text, 3 otherwise. Example: a
     * run measuring 40.6 pixels in string rendering gives 45.6, cast down to 45; an empty run
     * stays 0, which callers use to skip it.
     */
    private int getTextWidth(TextView tv, String text, boolean isMessageRTL) {
        Paint textPaint = tv.getPaint();
        float textWidth = textPaint.measureText(text);
        if (textWidth > 0) {
            if (!bitmapRendering){
                textWidth += ANDROID_TO_COSTANZA_TEXT_WIDTH_COMPENSATION;
            } else if (isMessageRTL) {
                textWidth += ANDROID_TO_COSTANZA_BITMAP_TEXT_RTL_COMPENSATION;
            } else {
                textWidth += ANDROID_TO_COSTANZA_BITMAP_TEXT_WIDTH_COMPENSATION;
            }
        }
        return (int) textWidth;
    }

    /**
     * Maps the two known pixel sizes to the protocol's normal and large size constants; any other
     * pixel size is passed through unchanged.
     */
    private int getWatchTextSize(int textSize){
        int watchTextSize;
        if (textSize == mNotificationMessageTextSizeNormal) {
            watchTextSize = ResourceString.TEXT_SIZE_NORMAL;
        } else if (textSize == mNotificationMessageTextSizeLarge) {
            watchTextSize = ResourceString.TEXT_SIZE_LARGE;
        } else {
            watchTextSize = textSize;
        }
        return watchTextSize;
    }

    /**
     * Puts the event's image cid, normally the centering shifter stored by insertEventImage, on
     * its own screen spanning the full width and the overview height.
     */
    private void insertOverviewEventScreenImage(int imageCid, ArrayList<ResourceSubCid> subCids) {

        // Costanza screen box
        Rect screenBox = new Rect(
                0,
                0,
                mCostanzaWidth - 1,
                mNotificationOverviewHeight - 1);

        final ResourceScreen screenMsg = new ResourceScreen(getNewCid(), getNewMessageId());

        screenMsg.setCids(new int[] {
                imageCid
        });
        sendMessages(screenMsg);

        final ResourceSubCid subCid = new ResourceSubCid();
        subCid.setResourceCid(screenMsg.getCid());
        subCid.setScreenBoxLeft(screenBox.left);
        subCid.setScreenBoxTop(screenBox.top);
        subCid.setScreenBoxRight(screenBox.right);
        subCid.setScreenBoxBottom(screenBox.bottom);
        subCids.add(subCid);
    }

    /**
     * Rebuilds the notification for changed event data and writes only the changed columns. The
     * extension cid is resolved again from the source, and an unknown or disabled source or
     * missing extension stops the update. The row update is queued under the notification's
     * message id, and the notification is sent last.
     */
    private void updateEvent(Event event, Event syncEvent) {
        ContentValues values = new ContentValues();

        final CostanzaResourceProvider resProvider = getResProvider(event.getExtensionCid());
        final int messageId = getNewMessageId();
        final int syncEventCid = event.getCid();
        final int extensionCid = getExtensionCidBySourceId(event.getSourceId());
        if (extensionCid == -1) {
            if (Dbg.w()) {
                Dbg.w("Extension CID not found for event: %d.", event.getId());
            }
            return;
        }
        event.setExtensionCid(extensionCid);

        final ResourceNotification eventMessage = createEventMessage(resProvider, syncEvent, event,
                syncEventCid, messageId);
        // A null message (no enabled source or no owning extension) ends the update with no row
        // change and nothing sent.
        if (eventMessage == null) {
            return;
        }

        if (!TextUtils.equals(syncEvent.getTitle(), event.getTitle())) {
            values.put("title", event.getTitle());
        }

        // Only compare the part of the message that is synchronized to the accessory
        String syncMessage = syncEvent.getMessage();

        // Both sides are cut to 160 chars before comparing, so two messages that differ only after
        // char 160 count as equal and no message column is written.
        if (syncMessage != null) {
            if (syncMessage.length() > NOTIFICATION_MESSAGE_MAX_LENGTH) {
                syncMessage = syncMessage.substring(0, NOTIFICATION_MESSAGE_MAX_LENGTH);
            }
        }

        String message = event.getMessage();
        if (message != null) {
            if (message.length() > NOTIFICATION_MESSAGE_MAX_LENGTH) {
                message = message.substring(0, NOTIFICATION_MESSAGE_MAX_LENGTH);
            }
        }

        if (!TextUtils.equals(syncMessage, message)) {
            // When the prefixes differ, the full new message is stored, not the cut one.
            values.put("message", event.getMessage());
        }
        if (!TextUtils.equals(syncEvent.getContactsReference(), event.getContactsReference())) {
            values.put("contacts_reference", event.getContactsReference());
        }
        if (!TextUtils.equals(syncEvent.getDisplayName(), event.getDisplayName())) {
            values.put("display_name", event.getDisplayName());
        }
        if (!TextUtils.equals(syncEvent.getEventImageUri(), event.getEventImageUri())) {
            values.put("imageUri", event.getEventImageUri());
        }
        if (!TextUtils.equals(syncEvent.getProfileImageUri(), event.getProfileImageUri())) {
            values.put("profile_image_uri", event.getProfileImageUri());
        }
        if (syncEvent.isRead() != event.isRead()) {
            values.put("readStatus", event.isRead());
        }
        if (syncEvent.isPersonal() != event.isPersonal()) {
            values.put("personal", event.isPersonal());
        }
        if (syncEvent.getPublishedTime() != event.getPublishedTime()) {
            values.put("publishedTime", event.getPublishedTime());
        }
        // With no changed column there is no row update and the notification built above is not
        // sent.
        if (values.size() == 0) {
            Dbg.d("Could not find any updated data in event with id: " + event.getId());
            return;
        }

        final ArrayList<ContentProviderOperation> operations
                              = new ArrayList<ContentProviderOperation>();
        // Targets the row by cid; the operation is held under messageId through addOperations
        // rather than applied here.
        final Builder builder = ContentProviderOperation.newUpdate(SyncData.Event.URI);
        builder.withValues(values);
        builder.withSelection("cid=?", new String[] {
                Integer.toString(syncEventCid)
        });
        operations.add(builder.build());

        addOperations(messageId, operations);

        sendMessages(eventMessage);
    }

    /**
     * Appends one key and value field to the notification's data map; values can be -1 when a
     * resource is absent, as on the null-title path.
     */
    private void addResourceLayoutData(List<ResourceNotificationDataMap> dataMap,
            int key, int value) {
        final ResourceNotificationDataMap data = new ResourceNotificationDataMap();
        data.setKey(key);
        data.setValue(value);
        dataMap.add(data);
    }

    /*
     * Delete a certain event from Costanza layer
     */
    private void deleteEvent(Event event) {
        // -1 is the value readEvent uses for a missing cid; such events have nothing to select by
        // and are skipped.
        final int eventCid = event.getCid();
        if (eventCid == -1) {
            if (Dbg.d()) {
                Dbg.d("Skipped deleting event with missing CID, syncDB id: %d", event.getId());
            }
            return;
        }

        final ArrayList<ContentProviderOperation> operations
                             = new ArrayList<ContentProviderOperation>();
        final Builder builder = ContentProviderOperation.newDelete(SyncData.Event.URI);
        builder.withSelection("cid=?", new String[] {
                Integer.toString(eventCid)
        });
        operations.add(builder.build());

        // The provider gets the event cid together with the row delete; the operations are handed
        // over here instead of being applied directly.
        getResProvider(event.getExtensionCid()).delete(mResourceDeleter, eventCid, operations);
    }

    /**
     * Finds the shared provider for the package of the extension with this cid; if the manager
     * does not know the cid, the name is the bare prefix.
     */
    private CostanzaResourceProvider getResProvider(int extensionCid) {
        String extensionAndEventResProviderName = getExtensionAndEventResProviderName(
            extensionCid);
        return mResProviderCache.getSynchronized(extensionAndEventResProviderName);
    }

    private String getExtensionAndEventResProviderName(int extensionCid) {
        final Extension ext = mExtensionManager.getExtensionByCid(extensionCid);
        String pkgName = "";
        if (ext != null) {
            pkgName = ext.getPackageName();
        }
        return EXTENSION_AND_EVENT_RES_PROVIDER_NAME_PREFIX + pkgName;
    }

    /**
     * Registers one extension: links it under the reserved root cid, builds the registration
     * message (stopping before any source or row is written if that fails), inserts its sources,
     * queues the extension row under the registration's message id, then sends the registration
     * and an install request together. The name and both icon cids are recorded under the
     * extension cid last.
     */
    private void insertExtension(Extension extension, int extensionCid) {
        // Two ids are taken up front: the row insert is queued under the first, which the
        // registration message also carries, and the second belongs to the install request.
        int registrationMessageId = getNewMessageId();
        int actionMessageId = getNewMessageId();

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        if (extension != null) {
            CostanzaResourceProvider resProvider = getResProvider(extensionCid);
            addExtensionRootReference(resProvider, extensionCid);

            ResourceExtension extensionMessage = createExtensionMessage(resProvider,
                    extension, extensionCid, registrationMessageId);
            if (extensionMessage == null) {
                if (Dbg.w())
                    Dbg.w("Extension message was null, returning");
                return;
            }

            List<NotificationSource> sources = extension.getNotificationSources();
            // Insert the sources of the extension first
            if (Dbg.d()) {
                Dbg.d("Inserting extension/source");
            }
            // Sources go first; each source insert also re-sends this extension's registration
            // with an update request before the install below is sent.
            syncInsertedNotificationSources(sources);

            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(SyncData.Extension.URI);
            ContentValues values = new ContentValues();
            values.put("cid", extensionCid);
            values.put("extensionId", extension.getId());
            values.put("apiRegistrationId",
                    extension.getApiRegistrationId());
            values.put("name", extension.getName());
            values.put("configurationActivity",
                    extension.getConfigurationActivityName());
            values.put("configurationText",
                    extension.getConfigurationText());
            values.put("iconLargeUri", extension.getHostAppIconUri());
            values.put("extensionIconUri",
                    extension.getExtensionIconUri());
            values.put("extension48PxIconUri",
                    extension.getExtension48PxIconUri());
            values.put("extensionIconUriBlackWhite",
                    extension.getExtensionIconUriBlackWhite());
            values.put("extension_key",
                    extension.getExtensionKey());
            values.put("notificationApiVersion",
                    extension.getNotificationApiVersion());
            values.put("packageName",
                    extension.getPackageName());
            values.put("launchMode",
                    extension.getExtensionLaunchMode());
            values.put("hostAppPackageName",
                    extension.getHostAppPackage());
            values.put("widgetApiVersion",
                    extension.getWidgetApiVersion());
            values.put("controlApiVersion",
                    extension.getControlApiVersion());
            values.put("sensorApiVersion",
                    extension.getSensorApiVersion());
            values.put("controlBackIntercept",
                    extension.supportsBackKey());
            // Low-power support is stored as 1 or 0, matching the form updateExtension writes.
            values.put("lowPowerSupport",
                    extension.supportsActiveLowPowerMode() ? 1 : 0);
            operations.add(builder.withValues(values).build());

            addOperations(registrationMessageId, operations);
            // The install request carries the extension cid as its value and goes in the same
            // send, after the registration it refers to.
            RequestExtension actionMessage = new RequestExtension(actionMessageId);
            actionMessage.setAction(RequestExtension.ACTION_INSTALL);
            actionMessage.setValue(extensionCid);

            sendMessages(extensionMessage, actionMessage);
            Dbg.d("Installed extension, %s.", extension.getName());

            // Save CIDs needed for this extension
            ArrayList<Integer> referencedCids = new ArrayList<Integer>();
            // These three cids are what the registration points at; storing them under the
            // extension cid ties their lifetime to the extension.
            referencedCids.add(extensionMessage.getIconCid());
            referencedCids.add(extensionMessage.getIconOfflineCid());
            referencedCids.add(extensionMessage.getNameCid());
            resProvider.cidRefTracker().put(extensionCid, referencedCids);
        }
    }

    /**
     * Builds a registration message and, along the way, creates the name string and the online and
     * offline icon images on the accessory and stores their cids on the extension. Returns null
     * for a null extension or when getCapabilities reports an error; in the error case the name
     * and icons have already been sent.
     */
    private ResourceExtension createExtensionMessage(CostanzaResourceProvider resProvider,
            Extension extension, final int extensionCid, final int messageId) {
        if (extension == null) {
            if (Dbg.w()) {
                Dbg.w("createExtensionMessage: extension is null");
            }
            return null;
        }
        ResourceExtension extensionMessage;
        extensionMessage = new ResourceExtension(extensionCid, messageId);
        String extensionDisplayName = extension.getName();

        // Remove child parameter to display correct name on accessory
        if (extensionDisplayName.endsWith(".child")) {

            extensionDisplayName = extensionDisplayName.substring(0,
                    extensionDisplayName.indexOf(".child"));
        }

        int nameCid = insertString(resProvider, extensionDisplayName);
        extension.setNameCid(nameCid);

        // Extensions without a notification API get a desaturated offline icon; all others use the
        // same filter for both icons.
        final boolean desaturate = extension.getNotificationApiVersion() == 0;
        final int iconCid = insertImage(resProvider, extension.getExtension48PxIconUri(),
                mExtensionIconSize, mExtensionIconSize, ImageFilter.NONE,
                false);

        // Both 48-pixel icons are requested with useEmptyOnError false, so a failure yields -1; a
        // -1 from either switches both icons to the general icon URI, this time with
        // useEmptyOnError true.
        final int iconOfflineCid = insertImage(resProvider,
                extension.getExtension48PxIconUri(), mExtensionIconSize, mExtensionIconSize,
                desaturate ? ImageFilter.DESATURATION : ImageFilter.NONE, false);

        int finalIcon = iconCid;
        int finalIconOffline = iconOfflineCid;
        if (iconCid == -1 || iconOfflineCid == -1) {
            // Fallback to the extension icon
            finalIcon = insertImage(resProvider, extension.getExtensionIconUri(),
                    mExtensionIconSize,
                    mExtensionIconSize, ImageFilter.NONE, true);

            finalIconOffline = insertImage(resProvider, extension.getExtensionIconUri(),
                    mExtensionIconSize, mExtensionIconSize,
                    desaturate ? ImageFilter.DESATURATION : ImageFilter.NONE, true);
        }

        extension.setExtensionIconCid(finalIcon);
        extension.setExtensionIconOfflineCid(finalIconOffline);

        List<NotificationSource> sources = extension.getNotificationSources();
        extensionMessage.setNameCid(nameCid);
        extensionMessage.setIconCid(finalIcon);
        extensionMessage.setIconOfflineCid(finalIconOffline);

        final ExtensionPriority priority = getExtensionPriority(extension);
        extensionMessage.setPriority(priority);

        // Capabilities are computed after the icons exist; an error sentinel makes this method
        // return null instead of a message.
        final int capabilities = getCapabilities(extension);
        extensionMessage.setCapabilities(capabilities);

        if (extensionMessage.getCapabilities() == CAPABILITY_ERROR) {
            return null;
        }

        final int supportedDrawingSpecs = getSupportedDrawingSpecs(extension);
        extensionMessage.setSupportedDrawingSpecs(supportedDrawingSpecs);

        // Color comes from the first source; with no sources the message keeps its default color.
        setExtensionColor(extensionMessage, sources);

        extensionMessage.setShowOnHomeScreen(extension.getShowOnHomeScreen());

        extensionMessage.setRelativeCid(extension.getRelativeCid());

        if (Dbg.v()) {
            Dbg.v("Created message for extension: %s with %d sources, color: 0x%08x",
                    extension.getName(), extension.getNotificationSources().size(),
                    extensionMessage.getColor());
        }

        return extensionMessage;
    }

    /**
     * True only when start and end both fall inside one listed block; callers pass the lowest and
     * highest code point of a text. Example: 'Hello' spans 0x48 to 0x6F, inside the first block;
     * Latin mixed with Cyrillic spans from below 0x100 to above 0x400 and matches no single block.
     */
    private boolean isInUnicodeRange(int start, int end) {
        if (
            (start >= '\u0020' && end <= '\u024F') || //Basic Latin, Latin-1 supplement, Latin ext. A and B, Spacing ModifierLetters
            (start >= '\u0370' && end <= '\u03FF') || //Greek
            (start >= '\u1F00' && end <= '\u1FFF') || //Greek ext.
            (start >= '\u3000' && end <= '\u303F') || //CJKPunctuation
            (start >= '\u3040' && end <= '\u309F') || //Hiragana
            (start >= '\u30A0' && end <= '\u30FF') || //Katakana
            (start >= '\u0400' && end <= '\u052F') //Cyrillic
        ){
            return true;
        }
        return false;
    }

    /**
     * Linear scan of a fixed set of Unicode space and zero-width code points.
     */
    private boolean isSpaceCharacter(int codepoint) {
        int unicodeSpaces[] = { 0x0020, 0x00A0, 0x1680, 0x180E, 0x2000, 0x2001, 0x2002, 0x2003,
                0x2004, 0x2005, 0x2006, 0x2007, 0x2008, 0x2009, 0x200A, 0x200B, 0x202F, 0x205F,
                0x3000, 0xFEFF
        };
        for (int i = 0; i < unicodeSpaces.length; i++) {
            if (unicodeSpaces[i] == codepoint) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts Arabic, Hebrew and one further listed block as right-to-left and every other
     * non-space code point as left-to-right, and reports right-to-left when the right-to-left
     * share is at least 70 percent by integer division. Example: 7 Hebrew and 3 Latin letters give
     * 700 / 10 = 70, true; 2 and 1 give 200 / 3 = 66, false. Null, empty or all-space text gives
     * false.
     */
    private boolean isRTL(String text) {
        int codepoint = 0;
        int ltr_characters = 0;
        int rtl_characters = 0;
        int rtl2ltr_percentage_ratio = 70;
        boolean result = false;

        if (text != null) {
            int length;

            // "..." characters get added if the string has been truncated previously
            if (text.endsWith("...")){
                // Don't count the "..." characters
                length = text.length() - 3;
            } else {
                length = text.length();
            }

            // Advancing by Character.charCount keeps surrogate pairs together, so a supplementary
            // code point is counted once.
            for (int offset = 0; offset < length; offset += Character.charCount(codepoint)) {
                codepoint = text.codePointAt(offset);

                // Space characters can't be relied upon for analyzing text directionality
                if (isSpaceCharacter(codepoint)){
                    continue;
                }

                // Code point ranges counted as RTL characters
                if (codepoint >= 0x0600 && codepoint <=0x06FF){ // Arabic
                    ++rtl_characters;
                } else if(codepoint >= 0x0591 && codepoint <= 0x05F4){ // Hebrew
                    ++rtl_characters;
                } else if(codepoint >= 0x103A0 && codepoint <= 0x103DF){
                    ++rtl_characters;
                } else {
                    ++ltr_characters;
                }
            }

            // Treat the message as RTL if there's at least 70% of
            // RTL characters
            if (rtl_characters + ltr_characters != 0){
                if (rtl_characters*100/(rtl_characters + ltr_characters) >= rtl2ltr_percentage_ratio){
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Returns true when the text's lowest and highest code points do not both lie in one block
     * accepted by isInUnicodeRange, which makes createEventMessage draw its texts as images
     * instead of sending strings. Null gives false; for an empty string both bounds end at
     * Integer.MAX_VALUE after the fallbacks, no block matches, and the result is true.
     */
    private boolean isBitmapRendering(String text){
        int codepoint = 0;
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        boolean result = false;

        if (text != null) {
            for (int offset = 0; offset < text.length(); offset += Character.charCount(codepoint)) {
                codepoint = text.codePointAt(offset);
                if (codepoint > max){
                    max = codepoint;
                }
                if (codepoint < min){
                    min = codepoint;
                }
            }

            // These fallbacks change something only for empty text, since a single code point
            // already sets both bounds.
            if (max == Integer.MIN_VALUE){
                max = min;
            }

            if (min == Integer.MAX_VALUE){
                min = max;
            }

            if (!isInUnicodeRange(min, max)){
                result = true;
            }
        }

        return result;
    }

    /**
     * Builds an event's notification message and sends every resource it refers to: icons, title,
     * message and display name as strings or images, the rich-notification image, contact and
     * event images, source menus and overview screens. Returns null when the event is null, its
     * source is missing or disabled, or no extension owns the source. All referenced cids,
     * including -1 placeholders, are recorded under the event cid.
     */
    private ResourceNotification createEventMessage(CostanzaResourceProvider resProvider,
            Event syncEvent, Event event, final int eventCid, final int messageId) {

        if (event == null) {
            if (Dbg.w())
                Dbg.w("createEventMessage: event is null");
            return null;
        }

        NotificationSource source = mExtensionManager.getSource(event.getSourceId());
        if (source == null) {
            if (Dbg.w()) {
                Dbg.w("No source found for source ID %d", event.getSourceId());
            }
            return null;
        }
        if (!source.isEnabled()) {
            if (Dbg.w()) {
                Dbg.w("Source ID: %d disabled, ignoring event",
                        source.getSmartConnectSourceId());
            }
            return null;
        }

        ExtensionManager extensionManager = getExtensionManager();
        Extension extension = extensionManager.getExtensionFromSource(event.getSourceId());
        if (extension == null) {
            if (Dbg.w())
                Dbg.w("Extension not found for source: " + event.getSourceId());
            return null;
        }
        if (Dbg.d()) {
            Dbg.w("Extension from sourceid: " + event.getSourceId() + "  was : " +
                    extension.getName() + " cid: " + extension.getCid());
        }
        if (Dbg.d()) {
            Dbg.d("Sending event, cid: 0x%08x, messageId: %d", eventCid, messageId);
        }

        ArrayList<ResourceNotificationDataMap> dataMap = new ArrayList<ResourceNotificationDataMap>();

        // Four icon variants: the rich icon from the extension's largest icon, and status-bar,
        // color widget and 3-bit grayscale widget icons all from the source's first icon.
        int richIconCid = insertImage(resProvider, extension.getBiggestExtensionIconUri(),
                mNotificationRichNotificationIconSize, mNotificationRichNotificationIconSize,
                ImageFilter.NONE, true);
        int statusBarIconCid = insertImage(resProvider, source.getIcon1(),
                mNotificationStatusBarIconSize, mNotificationStatusBarIconSize,
                ImageFilter.NONE, true);
        int colorIconCid = insertImage(resProvider, source.getIcon1(), mNotificationWidgetIconSize,
                mNotificationWidgetIconSize,
                ImageFilter.NONE, true);
        int grayIconCid = insertThreeBitImage(resProvider, source.getIcon1(), mNotificationWidgetIconSize,
                mNotificationWidgetIconSize);

        addResourceLayoutData(dataMap, ResourceNotification.NOTIFICATION_KEY_RICH_ICON, richIconCid);
        addResourceLayoutData(dataMap, ResourceNotification.NOTIFICATION_KEY_STATUS_BAR_ICON, statusBarIconCid);
        addResourceLayoutData(dataMap, ResourceNotification.NOTIFICATION_KEY_WIDGET_COLOR_ICON, colorIconCid);
        addResourceLayoutData(dataMap, ResourceNotification.NOTIFICATION_KEY_WIDGET_GRAYSCALE_ICON, grayIconCid);

        // bitmapRendering is decided on the full title, message and display name (with contact
        // fallback) before the message is cut to 160 chars, and any one of them needing it
        // switches all of them to images.
        String message = event.getMessage();

        // Check whether any of the texts needs bitmap rendering
        bitmapRendering = isBitmapRendering(event.getTitle())
                || isBitmapRendering(message)
                || isBitmapRendering(event.getDisplayNameWithContactFallback(mContentResolver));

        // Limit the length of the message synchronized to the accessory
        if (message != null) {
            if (message.length() > NOTIFICATION_MESSAGE_MAX_LENGTH) {
                message = message.substring(0, NOTIFICATION_MESSAGE_MAX_LENGTH);
            }
        }

        // Title
        if (bitmapRendering) {
            // Three title images: black regular, white bold and black bold; a null title stores -1
            // under all three keys.
            String title = event.getTitle();
            if (title == null) {
                addResourceLayoutData(dataMap, ResourceNotification.NOTIFICATION_KEY_TITLE, -1);
                addResourceLayoutData(dataMap, ResourceNotification.NOTIFICATION_KEY_TITLE_WHITE_IMAGE, -1);
                addResourceLayoutData(dataMap, ResourceNotification.NOTIFICATION_KEY_TITLE_BOLD_IMAGE, -1);
            } else {
                titleRTL = isRTL(title);
                int titleRet = insertTitleImage(resProvider, title, Color.BLACK, false, event);
                addResourceLayoutData(dataMap, ResourceNotification.NOTIFICATION_KEY_TITLE, titleRet);
                titleRet = insertTitleImage(resProvider, title, Color.WHITE, true, event);
                addResourceLayoutData(dataMap, ResourceNotification.NOTIFICATION_KEY_TITLE_WHITE_IMAGE, titleRet);
                titleRet = insertTitleImage(resProvider, title, Color.BLACK, true, event);
                addResourceLayoutData(dataMap, ResourceNotification.NOTIFICATION_KEY_TITLE_BOLD_IMAGE, titleRet);
            }
        } else {
            // The string path sends the title and the cut message as text resources; on the bitmap
            // path the message keys are filled by the block below.
            int titleRet = insertString(resProvider, event.getTitle());
            addResourceLayoutData(dataMap, ResourceNotification.NOTIFICATION_KEY_TITLE, titleRet);
            int messageRet = insertString(resProvider, message);
            addResourceLayoutData(dataMap, ResourceNotification.NOTIFICATION_KEY_MESSAGE, messageRet);
        }
        // Add strings and bitmaps for multilingual support
        if (bitmapRendering) {
            // Three message images: black regular, black bold and white regular for the drawer
            // key; a null message yields -1 for each.
            int messageRet = insertMessageImage(resProvider, message, Color.BLACK, false);
            addResourceLayoutData(dataMap, ResourceNotification.NOTIFICATION_KEY_MESSAGE, messageRet);
            messageRet = insertMessageImage(resProvider, message, Color.BLACK, true);
            addResourceLayoutData(dataMap, ResourceNotification.NOTIFICATION_KEY_MESSAGE_BOLD_IMAGE, messageRet);
            messageRet = insertMessageImage(resProvider, message, Color.WHITE, false);
            addResourceLayoutData(dataMap, ResourceNotification.NOTIFICATION_KEY_MESSAGE_DRAWER_WHITE_IMAGE, messageRet);
            // Without a title, the title direction flag follows the message's direction.
            if (event.getTitle() == null){
                titleRTL = isRTL(message);
            }
        }

        // The white rich-notification image is made on both paths, laid out at width 196 and
        // height 100; a null message gives -1.
        int messageRet = insertRichNotification(resProvider, message, RICH_NOTIFICATION_BITMAP_LENGTH, 100, Color.WHITE);
        addResourceLayoutData(dataMap, ResourceNotification.NOTIFICATION_KEY_MESSAGE_WHITE_IMAGE, messageRet);

        if (bitmapRendering) {
            // Four display-name images: black regular, black bold, the white drawer image and
            // white regular; the widths of the two black images depend on whether the event has a
            // contact picture.
            String displayName = event.getDisplayNameWithContactFallback(mContentResolver);
            displayNameRTL = isRTL(displayName);
            int displaynameRet = insertDisplayNameImage(resProvider, displayName, Color.BLACK, false, event);
            addResourceLayoutData(dataMap, ResourceNotification.NOTIFICATION_KEY_DISPLAY_NAME, displaynameRet);
            displaynameRet = insertDisplayNameImage(resProvider, displayName, Color.BLACK, true, event);
            addResourceLayoutData(dataMap, ResourceNotification.NOTIFICATION_KEY_DISPLAY_NAME_BOLD_IMAGE, displaynameRet);
            displaynameRet = insertDisplayNameDrawerImage(resProvider, displayName, Color.WHITE, true);
            addResourceLayoutData(dataMap, ResourceNotification.NOTIFICATION_KEY_DISPLAY_NAME_DRAWER, displaynameRet);
            displaynameRet = insertDisplayNameImage(resProvider, displayName, Color.WHITE, false, event);
            addResourceLayoutData(dataMap, ResourceNotification.NOTIFICATION_KEY_DISPLAY_NAME_WHITE_IMAGE, displaynameRet);
        } else {
            int displaynameRet = insertString(resProvider, event.getDisplayNameWithContactFallback(mContentResolver));
            addResourceLayoutData(dataMap, ResourceNotification.NOTIFICATION_KEY_DISPLAY_NAME, displaynameRet);
        }

        // Flags: 1 for bitmap rendering, 0x2 for a right-to-left display name, 0x4 for a
        // right-to-left title, and 0 on the string path. Example: bitmap rendering with only the
        // title right-to-left gives 5. On the bitmap path both direction fields were just
        // assigned, so they describe this event.
        int renderingParameters = 0;
        if (bitmapRendering){
            renderingParameters = BITMAP_RENDERING;
            if (displayNameRTL){
                renderingParameters = renderingParameters | 0x2;
            }
            if (titleRTL){
                renderingParameters = renderingParameters | 0x4;
            }
        }
        addResourceLayoutData(dataMap, ResourceNotification.NOTIFICATION_KEY_BITMAP_RENDERING, renderingParameters);

        // insertEventImage stores the image's shifter cid on syncEvent; insertEvent passes the
        // same object as syncEvent and event, which is how insertOverviewEventScreen below finds
        // that cid on event.
        insertProfileImage(resProvider, dataMap, syncEvent, event);
        insertEventImage(resProvider, dataMap, syncEvent, event);

        ResourceNotification eventMessage = new ResourceNotification(eventCid, messageId);
        eventMessage.setLocalization(0);
        eventMessage.setRead(event.isRead());
        eventMessage.setPersonal(event.isPersonal());
        eventMessage.setTimeStamp(event.getPublishedTime());
        eventMessage.setNotificationExtensionCid(event.getExtensionCid());
        eventMessage.setFields(dataMap.toArray(new ResourceNotificationDataMap[dataMap.size()]));

        // Generate and add extra screens from source menu
        MenuControl onlineMenu = getOnlineSourceMenu(resProvider, source);
        // Menus come from the per-source cache; a source without actions has no menu and both menu
        // fields keep their defaults.
        if (onlineMenu != null) {
            eventMessage.setOnlineMenuCid(onlineMenu.getCid());
            eventMessage.setOnlineMenuScreens(onlineMenu.getMenuSubCids());
        }

        MenuControl offlineMenu = getOfflineSourceMenu(resProvider, source);
        if (offlineMenu != null) {
            eventMessage.setOfflineMenuCid(offlineMenu.getCid());
            eventMessage.setOfflineMenuScreens(offlineMenu.getMenuSubCids());
        }

        // Overview screens are built last because they read bitmapRendering and the image cid set
        // above.
        eventMessage.setSubScreens(insertOverviewEventScreen(resProvider, event));

        // The reference list holds the extension cid, both menu cids, every data-map value and
        // each screen cid of the menus and the overview.
        ArrayList<Integer> referencedCids = new ArrayList<Integer>();
        referencedCids.add(eventMessage.getNotificationExtensionCid());
        referencedCids.add(eventMessage.getOfflineMenuCid());
        referencedCids.add(eventMessage.getOnlineMenuCid());
        for (ResourceNotificationDataMap map : dataMap) {
            referencedCids.add(map.getValue());
        }
        ResourceSubCid[] onlyMenuScreens = eventMessage.getOnlineMenuScreens();
        addSubCidsToList(onlyMenuScreens, referencedCids);
        onlyMenuScreens = eventMessage.getOfflineMenuScreens();
        addSubCidsToList(onlyMenuScreens, referencedCids);
        onlyMenuScreens = eventMessage.getSubScreens();
        addSubCidsToList(onlyMenuScreens, referencedCids);

        resProvider.cidRefTracker().put(eventCid, referencedCids);

        return eventMessage;
    }

    /**
     * Shortens text to fit both a code point budget and a pixel width, appending '...' when cut.
     * For each code point it records the offset and the width of the text before it; once that
     * width exceeds w it walks back to the last recorded prefix narrower than w minus the width of
     * '...'. Reaching destLength code points with more left also truncates. Example: 'abcdef' with
     * destLength 3 and ample width stops at offset 2 and returns 'ab...'.
     */
    String cutString(String text, int destLength, int w, TextPaint tp) {
        String ret;
        // Null text, a destLength of 0, or a width below 1 give an empty string.
        if (text == null) {
            ret = "";
        } else {
            final int length = text.length();
            final int codepoints = text.codePointCount(0, length);
            int codepointCounter = 0;
            final int[] dimensions = { destLength, 2 };
            // One row per code point examined, holding its offset and the prefix width; the loop
            // stops before using more rows than destLength.
            int[][] characterOffsetsWidths = (int[][]) Array.newInstance(int.class, dimensions);
            boolean truncated = false;
            if (destLength < 1) {
                ret = "";
            } else if (w < 1) {
                ret = "";
            } else {
                int startAt = destLength;
                int offset = 0;
                // Width reserved for the "..." appended to a truncated string
                final int dotsWidth = (int) tp.measureText("...");

                while (offset < length) {
                    final int codepoint = text.codePointAt(offset);
                    final String tmpString = text.substring(0, offset);
                    final int tmpStringWidth = (int) tp.measureText(tmpString);

                    characterOffsetsWidths[codepointCounter][0] = offset;
                    characterOffsetsWidths[codepointCounter][1] = tmpStringWidth;

                    // If no earlier prefix is narrow enough, offset and truncated are left
                    // unchanged and scanning continues.
                    if (tmpStringWidth > w) {
                        if ((codepointCounter - 1) >= 0) {
                            for (int i = codepointCounter - 1; i >= 0; i--) {
                                if (characterOffsetsWidths[i][1] < w - (dotsWidth)) {
                                    offset = characterOffsetsWidths[i][0];
                                    truncated = true;
                                    break;
                                }
                            }

                        }
                    }
                    codepointCounter++;

                    // A budget hit with code points remaining marks truncation; offset has not
                    // moved past the current code point, so that code point is left out of the
                    // result.
                    if (codepointCounter == startAt && codepointCounter < codepoints) {
                        truncated = true;
                        break;
                    } else if (codepointCounter == startAt || truncated) {
                        break;
                    }

                    offset += Character.charCount(codepoint);
                }

                ret = truncated == true ? text.substring(0, offset).concat("...")
                        : text.substring(0, offset);

            }
        }
        return ret;
    }

    /**
     * Null arrays add nothing; otherwise each sub-screen's resource cid is appended in order.
     */
    private void addSubCidsToList(ResourceSubCid[] subCids, ArrayList<Integer> referencedCids) {
        if (subCids == null) {
            return;
        }

        for (ResourceSubCid subCid : subCids) {
            referencedCids.add(subCid.getResourceCid());
        }
    }

    /**
     * Only the call extension's package name gets the incoming-call alert priority; every other
     * extension gets none.
     */
    private ExtensionPriority getExtensionPriority(Extension extension) {
        final boolean isCallExtension =
                extension.getPackageName() != null
                && extension.getPackageName()
                        .equals("com.sonyericsson.extras.liveware.extension.call");
        final ExtensionPriority priority = isCallExtension ?
                ExtensionPriority.APPLICATION_ALERT_PRIORITY_INCOMING_CALL :
                ExtensionPriority.APPLICATION_ALERT_PRIORITY_NONE;
        return priority;
    }

    /**
     * Takes the first source's color as the extension color, for all sources of the extension.
     */
    private void setExtensionColor(ResourceExtension extensionMessage,
            List<NotificationSource> sources) {

        if (sources == null || sources.size() <= 0) {
            return;
        }

        // Assuming all sources from the same extension has the same color
        NotificationSource source = sources.get(0);
        extensionMessage.setColor(source.getColor());
        if (Dbg.v()) {
            Dbg.v("Set extension color: 0x%08x from source: %s",
                    extensionMessage.getColor(), source.getName());
        }
    }

    /**
     * Compares the new extension with the stored one field by field. Changes to the 48-pixel icon,
     * the general icon (only when no 48-pixel icon is set), the name, low-power support, the
     * home-screen flag or the source color must reach the accessory; other changes only alter the
     * stored row. Sources are synced in between, and nothing happens when nothing differs.
     */
    private void updateExtension(Extension extension, Extension syncExtension) {
        boolean sendToAccessory = false;
        final int syncExtensionCid = syncExtension.getCid();
        ContentValues values = new ContentValues();
        List<NotificationSource> sources = extension.getNotificationSources();
        List<NotificationSource> syncSources = syncExtension.getNotificationSources();
        if (extension.getId() != null && !extension.getId().equals(syncExtension.getId())) {
            if(Dbg.v()) {
                Dbg.v("Extension %s changed id from %d to %d.",
                        syncExtension.getPackageName(), syncExtension.getId(), extension.getId());
            }
            values.put("extensionId", extension.getId());
        }

        if (extension.getApiRegistrationId() != syncExtension.getApiRegistrationId()) {
            values.put("apiRegistrationId",
                       extension.getApiRegistrationId());
        }

        if (!TextUtils.equals(syncExtension.getConfigurationActivityName(),
                extension.getConfigurationActivityName())) {
            values.put("configurationActivity",
                    extension.getConfigurationActivityName());
        }
        if (!TextUtils.equals(syncExtension.getConfigurationText(), extension.getConfigurationText())) {
            values.put("configurationText", extension.getConfigurationText());
        }
        if (!TextUtils.equals(syncExtension.getExtension48PxIconUri(),
                extension.getExtension48PxIconUri())) {
            sendToAccessory = true;
            values.put("extension48PxIconUri", extension
                    .getExtension48PxIconUri());
        }
        // The general icon matters only when there is no 48-pixel icon, since
        // createExtensionMessage tries the 48-pixel icon first.
        if ((extension.getExtension48PxIconUri() == null &&
                !TextUtils.equals(syncExtension.getExtensionIconUri(),
                        extension.getExtensionIconUri()))) {
            sendToAccessory = true;
            values.put("extensionIconUri", extension.getExtensionIconUri());
        }
        if (!TextUtils.equals(syncExtension.getExtensionIconUriBlackWhite(),
                extension.getExtensionIconUriBlackWhite())) {
            values.put("extensionIconUriBlackWhite",
                    extension.getExtensionIconUriBlackWhite());
        }
        if (!TextUtils.equals(syncExtension.getExtensionKey(),
                extension.getExtensionKey())) {
            values.put("extension_key",
                    extension.getExtensionKey());
        }
        if (!TextUtils.equals(syncExtension.getHostAppIconUri(), extension.getHostAppIconUri())) {
            values.put("iconLargeUri", extension.getHostAppIconUri());
        }
        if (!TextUtils.equals(syncExtension.getHostAppPackage(), extension.getHostAppPackage())) {
            values.put("hostAppPackageName", extension.getHostAppPackage());
        }
        if (!TextUtils.equals(syncExtension.getName(), extension.getName())) {
            sendToAccessory = true;
            values.put("name", extension.getName());
        }
        if (!TextUtils.equals(syncExtension.getPackageName(), extension.getPackageName())) {
            values.put("packageName", extension.getPackageName());
        }
        if (syncExtension.getControlApiVersion() != extension.getControlApiVersion()) {
            values.put("controlApiVersion", extension.getControlApiVersion());
        }
        if (syncExtension.getNotificationApiVersion() != extension.getNotificationApiVersion()) {
            values.put("notificationApiVersion",
                    extension.getNotificationApiVersion());
        }
        if (syncExtension.getSensorApiVersion() != extension.getSensorApiVersion()) {
            values.put("sensorApiVersion", extension.getSensorApiVersion());
        }
        if (syncExtension.getWidgetApiVersion() != extension.getWidgetApiVersion()) {
            values.put("widgetApiVersion", extension.getWidgetApiVersion());
        }
        if (syncExtension.supportsBackKey() != extension.supportsBackKey()) {
            values.put("controlBackIntercept",
                    extension.supportsBackKey() ? 1 : 0);
        }
        if (syncExtension.supportsActiveLowPowerMode() != extension.supportsActiveLowPowerMode()) {
            sendToAccessory = true;
            values.put("lowPowerSupport",
                    extension.supportsActiveLowPowerMode() ? 1 : 0);
        }
        // A home-screen change sets no column but still makes the registration be sent again.
        if (syncExtension.getShowOnHomeScreen() != extension.getShowOnHomeScreen()) {
            sendToAccessory = true;
        }

        // Check for color difference before the notification sources are synced below
        if (!isSourceColorEqual(syncSources, sources)) {
            // Empty source lists on either side also count as a change here; see
            // isSourceColorEqual.
            sendToAccessory = true;
        }

        if (values.size() == 0 && !sendToAccessory) {
            if (Dbg.d()) {
                Dbg.d("Could not find any updated data in extension with id: " + extension.getId());
            }
            return;
        }

        // Runs before the registration is sent again; a source whose color changed also sends its
        // own extension update from inside updateNotificationSource.
        syncUpdatedNotificationSources(sources, syncSources);

        // Accessory-visible changes queue the row update under the new registration's message id
        // and send the registration with an update request; otherwise the row is updated right
        // away through the resolver.
        if (sendToAccessory) {
            final int messageId = getNewMessageId();
            if (values.size() > 0) {
                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newUpdate(SyncData.Extension.URI);
                builder.withValues(values);
                builder.withSelection("cid=?", new String[] {
                        Integer.toString(syncExtensionCid)
                });

                operations.add(builder.build());
                addOperations(messageId, operations);
            }

            if (Dbg.v()) {
                Dbg.v("Updating extension %s with %d sources", extension.getName(), sources.size());
            }
            ResourceExtension extensionMessage = createExtensionMessage(
                    getResProvider(syncExtensionCid), extension, syncExtensionCid, messageId);
            RequestExtension updateMessage = new RequestExtension(getNewMessageId());
            updateMessage.setAction(RequestExtension.ACTION_UPDATE);
            updateMessage.setValue(syncExtensionCid);

            sendMessages(extensionMessage, updateMessage);
        } else {
            mContentResolver.update(SyncData.Extension.URI, values, "cid=?",
                    new String[] {
                        Integer.toString(syncExtensionCid)
                    });
        }

    }

    /**
     * Compares only the first source of each list; empty lists or a null first element give false,
     * which the caller treats as a color change.
     */
    private boolean isSourceColorEqual(List<NotificationSource> syncSources,
            List<NotificationSource> sources) {
        if (syncSources.isEmpty() || sources.isEmpty()) {
            return false;
        }

        return (syncSources.get(0) != null) && (sources.get(0) != null)
                && (syncSources.get(0).getColor() == sources.get(0).getColor());
    }

    /**
     * Starts with bit value 1 and adds 0xf8 (bits 3 to 7) for extensions with clock widgets or
     * notification sources, giving 0x01 or 0xf9.
     */
    private int getSupportedDrawingSpecs(Extension extension) {
        int drawingSpecs = 1;
        if (extension.supportsClockWidgets() || extension.hasNotificationsSources()) {
            drawingSpecs |= 0xf8;
        }

        return drawingSpecs;
    }

    /**
     * Value 1 for a notification API, else 2 for a control or widget API, else the error sentinel;
     * 4 is added for active low-power support. Example: notification API with low power gives 5;
     * control only gives 2.
     */
    private int getCapabilities(Extension extension) {
        int capabilities = 0; // Initialize bit field

        if (extension.getNotificationApiVersion() > 0) {
            capabilities |= 1;
        } else {
            if (extension.getControlApiVersion() > 0 || extension.getWidgetApiVersion() > 0) {
                capabilities |= 2;
            } else {
                if (Dbg.w())
                    Dbg.w("Invalid extension registered, capabilities error");
                return CAPABILITY_ERROR;
            }
        }
        if (extension.supportsActiveLowPowerMode()) {
            capabilities |= 4;
        }
        return capabilities;
    }

    /*
     * Delete extension and all its children from Costanza layer
     */
    private void deleteExtension(Extension extension) {

        // A cid of -1 is skipped. Otherwise the uninstall request is sent first, and the row
        // delete then goes with the extension cid to the package's provider.
        final int extensionCid = extension.getCid();
        if (extensionCid == -1) {
            if (Dbg.d()) {
                Dbg.d("Skipped deleting extension with missing CID, %s", extension.getName());
            }
            return;
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newDelete(SyncData.Extension.URI);
        builder.withSelection("cid=?", new String[] {
                Integer.toString(extensionCid)
        });

        operations.add(builder.build());

        RequestExtension actionMessage = new RequestExtension(getNewMessageId());
        actionMessage.setAction(RequestExtension.ACTION_UNINSTALL);
        actionMessage.setValue(extensionCid);
        sendMessages(actionMessage);

        // The extension has already left the manager's cache, so its cid no longer names its
        // provider; the package does.
        mResProviderCache.getSynchronized(EXTENSION_AND_EVENT_RES_PROVIDER_NAME_PREFIX
                + extension.getPackageName()).delete(mResourceDeleter, extensionCid, operations);
    }

    /**
     * Records the extension cid as referenced by the reserved host-app extension root cid in this
     * package's provider.
     */
    private void addExtensionRootReference(CostanzaResourceProvider resProvider, int extensionCid) {
        resProvider.cidRefTracker().put(
                mCidProvider.getReserved(CidProvider.ReservedCid.HOST_APP_EXTENSION_ROOT),
                extensionCid);
    }

    /**
     * Writes the source row immediately through the resolver rather than queuing it, then sends
     * the owning extension's registration again with an update request. A null source does
     * nothing.
     */
    private void insertNotificationSource(NotificationSource source, int sourceCid) {
        if (source == null) {
            return;
        }

        final ContentValues values = new ContentValues();
        values.put("source_id", source.getSmartConnectSourceId());
        values.put("cid", sourceCid);
        values.put("action_1", source.getActionText(0));
        values.put("action_2", source.getActionText(1));
        values.put("action_3", source.getActionText(2));
        values.put("enabled", source.isEnabled());
        values.put("extension_specific_id",
                source.getExtensionSpecificSourceId());
        values.put("iconUri1", source.getIcon1());
        values.put("iconUri2", source.getIcon2());
        values.put("iconUriBlackWhite",
                source.getIconBlackWhite());
        values.put("name", source.getName());
        values.put("packageName", source.getPackageName());
        values.put("textToSpeech",
                source.getTextToSpeechText());
        values.put("updateTime", source.getUpdateTime());
        values.put("color", source.getColor());
        mContentResolver.insert(SyncData.NotificationSource.URI, values);

        // Get extension related to this source, and re-send the extension
        // message so accessory gets updated with source info on the extension
        // level
        Extension extension = mExtensionManager.getExtensionFromSource(source
                .getSmartConnectSourceId());

        if (extension != null) {
            if (Dbg.v()) {
                Dbg.v("Updating extension '%s' after inserting source with name: %s, color: 0x%08x",
                        extension.getName(), source.getName(), source.getColor());
            }
            ResourceExtension extensionMessage = createExtensionMessage(
                    getResProvider(extension.getCid()), extension, extension.getCid(),
                    getNewMessageId());
            RequestExtension updateMessage = new RequestExtension(getNewMessageId());
            updateMessage.setAction(RequestExtension.ACTION_UPDATE);
            updateMessage.setValue(extension.getCid());
            sendMessages(extensionMessage, updateMessage);
        }
    }

    /**
     * Writes changed columns immediately, selecting the row by the stored cid, and then clears the
     * source's cached menus so the next event builds them with the new action texts and icons. A
     * color change also sends the extension registration again; with no change at all only a
     * warning is logged.
     */
    private void updateNotificationSource(NotificationSource source, NotificationSource syncSource) {
        if (source == null || syncSource == null) {
            return;
        }

        final int syncSourceCid = syncSource.getCid();
        ContentValues values = new ContentValues();

        if (!TextUtils.equals(syncSource.getActionText(0), source.getActionText(0))) {
            values.put("action_1",
                    source.getActionText(0));
        }
        if (!TextUtils.equals(syncSource.getActionText(1), source.getActionText(1))) {
            values.put("action_2",
                    source.getActionText(1));
        }
        if (!TextUtils.equals(syncSource.getActionText(2), source.getActionText(2))) {
            values.put("action_3",
                    source.getActionText(2));
        }
        if (!TextUtils.equals(syncSource.getActionIconUri(0), source.getActionIconUri(0))) {
            values.put("action_icon_1",
                    source.getActionIconUri(0));
        }
        if (!TextUtils.equals(syncSource.getActionIconUri(1), source.getActionIconUri(1))) {
            values.put("action_icon_2",
                    source.getActionIconUri(1));
        }
        if (!TextUtils.equals(syncSource.getActionIconUri(2), source.getActionIconUri(2))) {
            values.put("action_icon_3",
                    source.getActionIconUri(2));
        }

        if (!TextUtils.equals(syncSource.getExtensionSpecificSourceId(),
                source.getExtensionSpecificSourceId())) {
            values.put("extension_specific_id",
                    source.getExtensionSpecificSourceId());
        }
        if (!TextUtils.equals(syncSource.getIcon1(), source.getIcon1())) {
            values.put("iconUri1", source.getIcon1());
        }
        if (!TextUtils.equals(syncSource.getIcon2(), source.getIcon2())) {
            values.put("iconUri2", source.getIcon2());
        }
        if (!TextUtils.equals(syncSource.getIconBlackWhite(), source.getIconBlackWhite())) {
            values.put("iconUriBlackWhite",
                    source.getIconBlackWhite());
        }
        if (!TextUtils.equals(syncSource.getName(), source.getName())) {
            values.put("name", source.getName());
        }
        if (!TextUtils.equals(syncSource.getPackageName(), source.getPackageName())) {
            values.put("packageName", source.getPackageName());
        }
        if (!TextUtils.equals(syncSource.getTextToSpeechText(), source.getTextToSpeechText())) {
            values.put("textToSpeech",
                    source.getTextToSpeechText());
        }
        if (syncSource.getUpdateTime() != source.getUpdateTime()) {
            values.put("updateTime", source.getUpdateTime());
        }
        if (syncSource.isEnabled() != source.isEnabled()) {
            values.put("enabled", source.isEnabled());
        }
        if (syncSource.getColor() != source.getColor()) {
            values.put("color", source.getColor());

            Extension extension = mExtensionManager.getExtensionFromSource(syncSource
                    .getSmartConnectSourceId());
            if (extension != null) {
                ResourceExtension extensionMessage = createExtensionMessage(
                        getResProvider(extension.getCid()), extension, extension.getCid(),
                        getNewMessageId());
                RequestExtension updateMessage = new RequestExtension(getNewMessageId());
                updateMessage.setAction(RequestExtension.ACTION_UPDATE);
                updateMessage.setValue(extension.getCid());
                sendMessages(extensionMessage, updateMessage);

                if (Dbg.v()) {
                    Dbg.v("Updating extension '%s' after source color changed, name: %s, color: 0x%08x",
                            extension.getName(), source.getName(), source.getColor());
                }
            }
        }

        if (values.size() == 0) {
            Dbg.w("No updates found in notification source with id: "
                    + source.getSmartConnectSourceId());
            return;
        }

        mContentResolver.update(SyncData.NotificationSource.URI, values,
                "cid=?", new String[] {
                    Integer.toString(syncSourceCid)
                });

        clearSourceFromCaches(source.getSmartConnectSourceId());
    }

    /**
     * Deletes the row by the cid stored on the source object and clears its cached menus; nothing
     * is sent to the accessory here.
     */
    private void deleteNotificationSource(NotificationSource source) {
        if (source == null) {
            return;
        }

        int cid = source.getCid();

        mContentResolver.delete(SyncData.NotificationSource.URI,
                "cid=?", new String[] {
                    Integer.toString(cid)
        });
        clearSourceFromCaches(source.getSmartConnectSourceId());
    }

    /**
     * Removing the id from both caches makes getSourceMenu build both menus again on the next
     * event from this source.
     */
    private void clearSourceFromCaches(Long sourceId) {
        if (Dbg.d()) {
            Dbg.d("Removing source from cache: " + sourceId);
        }
        mOnlineMenuCache.remove(sourceId);
        mOfflineMenuCache.remove(sourceId);
    }

    /**
     * Reads every stored event and groups them by extension id. A failure while reading is
     * reported and logged, the events grouped so far are returned, and the cursor is closed in
     * every case.
     */
    public Hashtable<Long, List<Event>> getAllEvents() {
        Hashtable<Long, List<Event>> hash = new Hashtable<Long, List<Event>>();
        Cursor c = mContentResolver.query(SyncData.Event.URI, null, null, null, null);
        try {
            if (c != null) {

                while (c.moveToNext()) {
                    Event event = readEvent(c);

                    long extensionId = event.getExtensionId();
                    List<Event> events = hash.get(extensionId);

                    if (events != null) {
                        events.add(event);
                    } else {
                        // Each new group starts as a one-element list; later events of the same
                        // extension are appended to it.
                        HashSet<Event> newEvents = new HashSet<Event>();
                        newEvents.add(event);
                        hash.put(extensionId, new ArrayList<Event>(newEvents));
                    }
                }
            }
        } catch (Exception e) {
            Analytics.getInstance().sendCaughtException(e);
            Dbg.e("Failed while reading cursor.", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return hash;
    }

    /**
     * Looks up an event by smart-connect event id, first in the table and then among the
     * operations held in mPendingOperations, so an event whose insert is still queued can be
     * updated or deleted. Queued event operations are read through resolveValueBackReferences with
     * no earlier results, which returns their values; the first match wins.
     */
    private Event getEvent(long smartConnectEventId) {
        Event event = null;
        String selection = "event_id=?";
        String[] selectionArgs = new String[] {
                Long.toString(smartConnectEventId)
        };
        Cursor c = mContentResolver.query(SyncData.Event.URI, null, selection,
                selectionArgs, null);
        try {
            if (c != null && c.moveToFirst()) {
                event = readEvent(c);
            } else {
                // Check if operation is scheduled
                for (Map.Entry<Integer, ArrayList<ContentProviderOperation>> entry : mPendingOperations
                        .entrySet()) {

                    List<ContentProviderOperation> operations = entry.getValue();

                    for (ContentProviderOperation operation : operations) {

                        if (operation.getUri().equals(SyncData.Event.URI)) {

                            ContentValues values = operation.resolveValueBackReferences(null, 0);

                            if (values != null) {
                                Long eventId = values.getAsLong("event_id");

                                if (eventId != null && eventId.longValue() == smartConnectEventId) {
                                    event = readEvent(values);
                                    return event;
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return event;
    }

    /**
     * Maps one cursor row to an Event; a column missing from the cursor throws from
     * getColumnIndexOrThrow.
     */
    private Event readEvent(Cursor c) {
        long id = c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID));
        long smartConnectEventId = c.getLong(c.getColumnIndexOrThrow("event_id"));
        long extensionId = c.getLong(c.getColumnIndexOrThrow("extension_id"));
        long sourceId = c.getLong(c.getColumnIndexOrThrow("sourceId"));
        int cid = c.getInt(c.getColumnIndexOrThrow("cid"));
        String title = c.getString(c.getColumnIndexOrThrow("title"));
        String message = c.getString(c.getColumnIndexOrThrow("message"));
        long publishedTime = c.getLong(c.getColumnIndexOrThrow("publishedTime"));
        int readStatus = c.getInt(c.getColumnIndexOrThrow("readStatus"));
        String imageUriString = c.getString(c.getColumnIndexOrThrow("imageUri"));
        String profileImageUriString = c
                .getString(c.getColumnIndexOrThrow("profile_image_uri"));
        String displayName = c.getString(c.getColumnIndexOrThrow("display_name"));
        String contactsReference = c.getString(c.getColumnIndexOrThrow("contacts_reference"));
        int personal = c.getInt(c.getColumnIndexOrThrow("personal"));
        int extensionCid = c.getInt(c.getColumnIndexOrThrow("extension_cid"));

        Event event = new Event(id, extensionId, sourceId, smartConnectEventId,
                cid, extensionCid, title,
                message, publishedTime, readStatus, imageUriString, profileImageUriString,
                displayName, contactsReference, personal);
        return event;
    }

    /**
     * Builds an Event from queued insert values; missing ids and cids become -1. Published time,
     * read status and personal are unboxed directly, and insertEvent always writes those keys.
     */
    private Event readEvent(ContentValues values) {
        Long id = values.getAsLong(BaseColumns._ID);
        Long smartConnectEventId = values.getAsLong("event_id");
        Long extensionId = values.getAsLong("extension_id");
        Long sourceId = values.getAsLong("sourceId");
        Integer cid = values.getAsInteger("cid");
        String title = values.getAsString("title");
        String message = values.getAsString("message");
        Long publishedTime = values.getAsLong("publishedTime");
        Boolean readStatus = values.getAsBoolean("readStatus");
        String imageUriString = values.getAsString("imageUri");
        String profileImageUriString = values.getAsString("profile_image_uri");
        String displayName = values.getAsString("display_name");
        String contactsReference = values.getAsString("contacts_reference");
        Boolean personal = values.getAsBoolean("personal");
        Integer extensionCid = values.getAsInteger("extension_cid");

        Event event = new Event(id != null ? id.longValue() : -1L,
                extensionId != null ? extensionId.longValue() : -1L, sourceId != null ? sourceId.longValue() : -1L,
                smartConnectEventId != null ? smartConnectEventId.longValue()
                        : -1L,
                cid != null ? cid.intValue() : -1, extensionCid != null ? extensionCid.intValue()
                        : -1,
                title, message, publishedTime.longValue(), readStatus.booleanValue() ? 1 : 0,
                imageUriString, profileImageUriString, displayName, contactsReference,
                personal.booleanValue() ? 1 : 0);
        return event;
    }

    @Override
    public void onSyncFinished() {
        //No op
    }

    /**
     * Resolves the extension cid from the source, builds and sends the notification's resources,
     * queues the row insert under the notification's message id, then sends the notification.
     * Returns false, with no row queued, when the source or extension cannot be resolved or the
     * message cannot be built.
     */
    private boolean insertEvent(Event event) {
        final int eventCid = event.getCid();
        final int messageId = getNewMessageId();
        final int extensionCid = getExtensionCidBySourceId(event.getSourceId());
        if (extensionCid == -1) {
            if (Dbg.w()) {
                Dbg.w("Extension CID not found for event: " + event.getId());
            }
            return false;
        }
        event.setExtensionCid(extensionCid);
        if (Dbg.w()) {
            Dbg.w("Inserting event for extensions with CID: " + extensionCid);
        }

        // The same event is passed as both syncEvent and event, so image cids set while building
        // land on it.
        ResourceNotification eventMessage = createEventMessage(
                getResProvider(event.getExtensionCid()), event, event, eventCid, messageId);

        if (eventMessage == null) {
            return false;
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(SyncData.Event.URI);
        ContentValues values = new ContentValues();
        values.put("cid", eventCid);
        values.put("event_id", event.getSmartConnectEventId());
        values.put("extension_id", event.getExtensionId());
        values.put("sourceId", event.getSourceId());
        values.put("title", event.getTitle());
        values.put("message", event.getMessage());
        values.put("publishedTime", event.getPublishedTime());
        values.put("readStatus", event.isRead());
        values.put("imageUri", event.getEventImageUri());
        values.put("profile_image_uri", event.getProfileImageUri());
        values.put("display_name", event.getDisplayName());
        values.put("contacts_reference", event.getContactsReference());
        values.put("personal", event.isPersonal());
        values.put("extension_cid", event.getExtensionCid());
        operations.add(builder.withValues(values).build());

        addOperations(messageId, operations);

        sendMessages(eventMessage);
        return true;
    }

    /**
     * Returns -1 for an unknown or disabled source or a source without an extension; otherwise
     * that extension's cid.
     */
    private int getExtensionCidBySourceId(long sourceId) {
        NotificationSource source = mExtensionManager.getSource(sourceId);
        if (source == null) {
            if (Dbg.w()) {
                Dbg.w("No source found for source ID %d.", sourceId);
            }
            return -1;
        }
        if (!source.isEnabled()) {
            if (Dbg.w()) {
                Dbg.w("Source ID: %d disabled, ignoring event",
                        source.getSmartConnectSourceId());
            }

            return -1;
        }

        ExtensionManager extensionManager = getExtensionManager();
        Extension extension = extensionManager.getExtensionFromSource(sourceId);
        if (extension == null) {
            if (Dbg.w()) {
                Dbg.w("Extension not found for source: %s.", sourceId);
            }
            return -1;
        }

        return extension.getCid();
    }

    /**
     * Reads only the image bounds, scales them down to fit the overview box minus padding while
     * keeping the aspect ratio, asks for an image of exactly that size and centers it with a
     * shifter owned by the event cid. The shifter cid goes to syncEvent's image cid and to the
     * data map; read or decode failures are logged and leave both unset.
     */
    private void insertEventImage(CostanzaResourceProvider resProvider,
            List<ResourceNotificationDataMap> dataMap, Event syncEvent, Event event) {
        String imageUri = event.getEventImageUri();
        if (imageUri != null) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                InputStream is = mContentResolver.openInputStream(Uri.parse(imageUri));
                if (is == null) {
                    if (Dbg.e()) {
                        Dbg.e("No image found at: " + imageUri);
                    }
                    return;
                }
                BitmapFactory.decodeStream(is, null, options);
                is.close();

                int width = options.outWidth;
                int height = options.outHeight;
                final int imgViewWidth = mCostanzaWidth - (2 * IMAGE_PADDING);
                // Calculated new size needs to be lower than this value
                final int imgViewHeight = mNotificationOverviewHeight - (2 * IMAGE_PADDING);
                // Example with a 200 by 100 box: a 400 by 200 image keeps ratio 2 and becomes 200
                // by 100; a 300 by 300 image uses the height and becomes 100 by 100. If
                // width-based scaling still leaves the height too tall, the height becomes the
                // reference instead.
                if (width > imgViewWidth || height > imgViewHeight) {
                    // Image too large, scale image down
                    final float ratio = (float) width / (float) height;
                    if (height >= width) {
                        // Use height as reference
                        height = imgViewHeight;
                        width = (int) (imgViewHeight * ratio);
                    } else {
                        // Use width as reference
                        width = imgViewWidth;
                        height = (int) (imgViewWidth / ratio);
                        if (height > imgViewHeight) {
                            width = (int) (imgViewHeight * ratio);
                            height = imgViewHeight;
                        }
                    }
                }
                if (Dbg.d()) {
                    Dbg.d("Scaled event image size, w: " + width + ", h: " + height);
                }
                LayoutData layoutData = new LayoutData();
                layoutData.setUri(Uri.parse(imageUri));
                layoutData.setTargetSize(width, height, ScaleOption.SCALE_TO_EXACT_SIZE);

                int imageCid = insertImage(resProvider, layoutData);
                // Offsets center the image: a 100-pixel-wide image on a 220-pixel-wide screen goes
                // to x 60.
                int shifterCid = insertShifter(resProvider, event.getCid(), imageCid,
                        (mCostanzaWidth - width) / 2, (mNotificationOverviewHeight - height) / 2);

                syncEvent.setImageCid(shifterCid);
                addResourceLayoutData(dataMap, ResourceNotification.NOTIFICATION_KEY_IMAGE, shifterCid);
            } catch (FileNotFoundException e) {
                Analytics.getInstance().sendCaughtException(e);
                if (Dbg.e()) {
                    Dbg.e(e);
                }
            } catch (IOException e) {
                Analytics.getInstance().sendCaughtException(e);
                if (Dbg.e()) {
                    Dbg.e(e);
                }
            } catch (Exception e) {
                if (Dbg.e()) {
                    Dbg.e(e);
                }
            }
        }
    }

    /**
     * Prefers the profile image URI; otherwise reads the contact photo by reference. Either
     * becomes a square image at the contact icon size, stored on syncEvent and in the data map;
     * with neither, no contact icon key is added.
     */
    private void insertProfileImage(CostanzaResourceProvider resProvider,
            List<ResourceNotificationDataMap> dataMap, Event syncEvent, Event event) {
        if (event.getProfileImageUri() != null) {

            LayoutData layoutData = new LayoutData();
            layoutData.setUri(Uri.parse(event.getProfileImageUri()));
            layoutData.setTargetSize(mNotificationContactIconSize, mNotificationContactIconSize,
                    ScaleOption.SCALE_TO_EXACT_SIZE);

            syncEvent.setProfileImageCid(insertImage(resProvider, layoutData));
            addResourceLayoutData(dataMap, ResourceNotification.NOTIFICATION_KEY_CONTACT_ICON,
                    syncEvent.getProfileImageCid());
        } else if (event.getContactsReference() != null) {

            Bitmap bitmap = ContactReader.readContactPhoto(mContentResolver,
                    event.getContactsReference());
            if (bitmap != null) {
                LayoutData layoutData = new LayoutData();
                layoutData.setData(bitmap);
                layoutData.setTargetSize(mNotificationContactIconSize, mNotificationContactIconSize,
                        ScaleOption.SCALE_TO_EXACT_SIZE);

                syncEvent.setProfileImageCid(insertImage(resProvider, layoutData));
                addResourceLayoutData(dataMap, ResourceNotification.NOTIFICATION_KEY_CONTACT_ICON,
                        syncEvent.getProfileImageCid());
            }
        }
    }

    /**
     * Returns the online menu for the given notification source.
     *
     * @param resourceProvider the costanza resource provider
     * @param source The notification source the menu is created from
     * @return the menu control, or null if the source has no actions
     */
    protected MenuControl getOnlineSourceMenu(
            CostanzaResourceProvider resourceProvider,
            NotificationSource source) {
        return getSourceMenu(resourceProvider, source, false);
    }

    /**
     * Offline counterpart of getOnlineSourceMenu, cached separately from the online menu.
     */
    protected MenuControl getOfflineSourceMenu(CostanzaResourceProvider resProvider,
            NotificationSource source) {
        return getSourceMenu(resProvider, source, true);
    }

    /**
     * Returns the cached control for the source and mode, or builds one: items from the source's
     * actions are inflated with the source package's resources, turned into a menu control owned
     * by the source cid, and its resources sent before caching. A source with no actions yields
     * null and nothing is cached, so each later call checks again.
     */
    private MenuControl getSourceMenu(CostanzaResourceProvider resProvider,
            NotificationSource source, boolean offline) {
        MenuControl menuControl;
        if (offline) {
            menuControl = mOfflineMenuCache.get(source.getSmartConnectSourceId());
        } else {
            menuControl = mOnlineMenuCache.get(source.getSmartConnectSourceId());
        }
        if (menuControl == null) {
            final MenuItem[] menuItems = generateMenuItemsFromSource(source);
            if (menuItems.length > 0) {
                final ExtensionLayoutInflater inflater = new ExtensionLayoutInflater(source
                        .getPackageName(), mContext);
                final MenuFactory menuFactory = new MenuFactory();
                final ExtensionMenuLayout menuView = menuFactory.create(
                        mContext, inflater, menuItems, offline);
                final ControlFactory controlFactory = new ControlFactory(resProvider, mContext);
                menuControl = controlFactory.createMenuControl(menuView, offline, source.getCid());
                generateAndSendResources(resProvider, menuControl);

                if (offline) {
                    mOfflineMenuCache.put(source.getSmartConnectSourceId(), menuControl);
                } else {
                    mOnlineMenuCache.put(source.getSmartConnectSourceId(), menuControl);
                }
            } else {
                menuControl = null;
            }
        }

        return menuControl;
    }

    /**
     * Create resources for the menu control and send those to the accessory
     *
     * @param resProvider CostanzaResourceProvider
     * @param menuControl the new menu control that has been created
     */
    private void generateAndSendResources(CostanzaResourceProvider resProvider,
            MenuControl menuControl) {
        // Sends the resources the control generated as one batch.
        final List<CostanzaResource> newResources = new LinkedList<CostanzaResource>();
        final List<ResourceSubCid> subScreens = new LinkedList<ResourceSubCid>();
        final List<Integer> cids = new LinkedList<Integer>();
        menuControl.generateResources(resProvider, newResources, cids, subScreens);

        this.sendMessages(newResources.toArray(new CostanzaResource[newResources.size()]));
    }

    /**
     * Generates {@link MenuItem} array from given notification source.
     *
     * @param source NotificationSource to generate menuitems from
     * @return MenuItem array
     */
    private MenuItem[] generateMenuItemsFromSource(NotificationSource source) {
        // At most three actions, kept in source order; a null from Factory.create drops that slot,
        // so kept items may carry indices 0 and 2 with 1 missing.
        final ArrayList<MenuItem> menuItemList =
                new ArrayList<MenuItem>(3);
        // Generate extra screens from source actions
        // Note: Maintaining the order of actions within source
        MenuItem menuItem;
        for (int i = 0; i < 3; i++) {
            final String itemText = source.getActionText(i);
            final String iconUri = source.getActionIconUri(i);
            menuItem = Factory.create(i, iconUri, itemText);
            if (menuItem != null) {
                menuItemList.add(menuItem);
            }
            if (Dbg.v()) {
                Dbg.v("Checked source action %d. text=%s, icon=%s.", i, itemText, iconUri);
            }
        }
        return menuItemList.toArray(new MenuItem[menuItemList.size()]);
    }

    @Override
    protected void postRunnable(Runnable runnable) {
        // Runs on the injected handler; reset removes whatever is still queued there.
        mHandler.post(runnable);
    }

    /**
     * Asks the provider for a shifter placing imageCid at (x, y), owned by eventCid, and sends any
     * new resources it added before returning the shifter cid.
     */
    private int insertShifter(CostanzaResourceProvider resProvider,
            int eventCid, int imageCid,int x,int y) {
        List<CostanzaResource> newResources = new LinkedList<CostanzaResource>();
        int shifterCid = resProvider.getShifter(newResources, eventCid, imageCid, x, y);
        sendMessagesWithMsgId(newResources.toArray(new CostanzaMessage[0]));
        return shifterCid;
    }

    /**
     * Overload that passes -1 as the event cid.
     */
    private int insertShifter(CostanzaResourceProvider resProvider,int imageCid,int x,int y) {
        return insertShifter(resProvider, -1, imageCid, x, y);
    }

    /**
     * 16-bit color image from layout data; every resource the provider added is sent before the
     * cid is returned.
     */
    private int insertImage(CostanzaResourceProvider resProvider,LayoutData layoutData) {
        List<CostanzaResource> newResources = new LinkedList<CostanzaResource>();
        int imageCid = resProvider.getImage(newResources,layoutData,TargetColorMode.Color16Bit);
        sendMessagesWithMsgId(newResources.toArray(new CostanzaMessage[0]));
        return imageCid;
    }

    /**
     * Text resource with an explicit size, box, gravity and colors; all resources the provider
     * added are sent before the cid is returned.
     */
    private int insertString(CostanzaResourceProvider resProvider,String text,
            int width,int height,Rect masterBox,int textSize,int gravity,int textColor,
                    int backgroundColor,boolean useMaster) {
        List<CostanzaResource> newResources = new LinkedList<CostanzaResource>();
        int textCid;
        textCid = resProvider.getText(newResources,text,width,height,
                masterBox,textSize,gravity,textColor,backgroundColor,useMaster);
        sendMessagesWithMsgId(newResources.toArray(new CostanzaMessage[0]));
        return textCid;
    }

    /**
     * useEmptyOnError is passed through; createExtensionMessage relies on false yielding -1 on
     * failure to choose its fallback icon.
     */
    private int insertImage(CostanzaResourceProvider resProvider,String imageUri,int width, int height,
            ImageFilter imageConversion,boolean useEmptyOnError) {
        List<CostanzaResource> newResources = new LinkedList<CostanzaResource>();
        int imageCid;
        imageCid = resProvider.getImage(newResources, imageUri, width, height,
                imageConversion, useEmptyOnError,
                TargetColorMode.Color16Bit);
        sendMessagesWithMsgId(newResources.toArray(new CostanzaMessage[0]));
        return imageCid;
    }

    /**
     * Same as insertImage but in 3-bit grayscale and always with useEmptyOnError false.
     */
    private int insertThreeBitImage(CostanzaResourceProvider resProvider,String imageUri,int width, int height) {
        List<CostanzaResource> newResources = new LinkedList<CostanzaResource>();
        int imageCid;
        imageCid = resProvider.getImage(newResources, imageUri, width, height,
                ImageFilter.NONE, false,
                TargetColorMode.Grayscale3Bit);
        sendMessagesWithMsgId(newResources.toArray(new CostanzaMessage[0]));
        return imageCid;
    }

    private int insertString(CostanzaResourceProvider resProvider,String text) {
        List<CostanzaResource> newResources = new LinkedList<CostanzaResource>();
        int textCid;
        textCid = resProvider.getText(newResources,text);
        sendMessagesWithMsgId(newResources.toArray(new CostanzaMessage[0]));
        return textCid;
    }

    /**
     * White titles get a 160 by 20 image; black ones are 168 wide when the event has a profile URI
     * or a readable contact photo, and 208 otherwise. All use text size 16 and the title code
     * point budget, with the right-to-left anchor equal to the width.
     */
    private int insertTitleImage(CostanzaResourceProvider resourceProvider,
                                        String text, int color, boolean bold, Event event) {
        int resultCid;
        if (color == Color.WHITE) {
            resultCid = insertTextImage(resourceProvider, text,
                                            160, 20, 16,
                                            color, bold, 0, CHARS_PER_LINE_TITLE, 160);
        } else {
            if (event.getProfileImageUri() != null ||
                    (event.getContactsReference() !=null &&
                    ContactReader.readContactPhoto(mContentResolver,
                            event.getContactsReference()) != null)){
                resultCid = insertTextImage(resourceProvider, text,
                                                168, 20, 16,
                                                color, bold, 0, CHARS_PER_LINE_TITLE, 168);
            } else {
                resultCid = insertTextImage(resourceProvider, text,
                                                208, 20, 16,
                                                color, bold, 0, CHARS_PER_LINE_TITLE, 208);
            }
        }
        return resultCid;
    }

    /**
     * White: 152 by 25 at size 15, baseline moved 3 pixels down, with the wider code point budget.
     * Black: 120 or 158 wide by 25 at size 21, the narrower one when a contact picture exists.
     */
    private int insertDisplayNameImage(CostanzaResourceProvider resourceProvider,
                                        String text, int color, boolean bold, Event event) {
        int resultCid;
        if (color == Color.WHITE){
            resultCid = insertTextImage(resourceProvider, text,
                                            152, 25, 15,
                                            color, bold, 3, CHARS_PER_LINE_DISPLAYNAME_WHITE, 152);
        } else {
            if (event.getProfileImageUri() != null ||
                    (event.getContactsReference() !=null &&
                    ContactReader.readContactPhoto(mContentResolver,
                            event.getContactsReference()) != null)){
                resultCid = insertTextImage(resourceProvider, text,
                                                120, 25, 21,
                                                color, bold, 0, CHARS_PER_LINE_DISPLAYNAME, 120);
            } else {
                resultCid = insertTextImage(resourceProvider, text,
                                                158, 25, 21,
                                                color, bold, 0, CHARS_PER_LINE_DISPLAYNAME, 158);
            }
        }
        return resultCid;
    }

    /**
     * Always draws white bold text at 112 by 25 and size 21 with the display-name code point
     * budget.
     */
    private int insertDisplayNameDrawerImage(CostanzaResourceProvider resourceProvider,
                                        String text, int color, boolean bold) {
        return insertTextImage(resourceProvider, text,
                                        112, 25, 21,
                                        Color.WHITE, true, 0, CHARS_PER_LINE_DISPLAYNAME, 112);
    }

    /**
     * White 160 by 20 and black 168 by 20, both at size 16 with a 16-code-point budget.
     */
    private int insertMessageImage(CostanzaResourceProvider resourceProvider,
                                        String text, int color, boolean bold) {
        int resultCid;
        if (color == Color.WHITE) {
            resultCid = insertTextImage(resourceProvider, text,
                                            160, 20, 16,
                                            color, bold, 0, 16, 160);
        } else {
            resultCid = insertTextImage(resourceProvider, text,
                                            168, 20, 16,
                                            color, bold, 0, 16, 168);
        }
        return resultCid;
    }

    /**
     * Draws one line of text on a transparent w by h bitmap with its baseline at textSize plus
     * offsetY, and sends it as a 16-bit text-line image. Right-to-left text is right-aligned at
     * rtlOffset, which every caller sets to w so the line ends at the right edge. A non-zero
     * charsPerLine first cuts the text with cutString to that budget and to w. Null text gives -1
     * and sends nothing; size 16 with offset 3 puts the baseline at 19.
     */
    private int insertTextImage(    CostanzaResourceProvider resProvider,
                                    String text,
                                    int w, int h,
                                    int textSize,
                                    int color, boolean bold,
                                    int offsetY, int charsPerLine, int rtlOffset) {
        int textCid;
        if (text == null) {
            textCid = -1;
        } else {
            int x = 0;
            int y = textSize + offsetY;
            List<CostanzaResource> newResources = new LinkedList<CostanzaResource>();
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
            final Canvas c = new Canvas(bitmap);
            // Create a canvas to paint on some location on the image bitmap
            // This canvas is transparent but we can write some text on it.
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(color);
            textPaint.setTextSize(textSize);
            textPaint.setTextAlign(Align.LEFT);
            textPaint.setAntiAlias(true);
            boolean rtl = isRTL(text);
            if (rtl) {
                x = rtlOffset;
                textPaint.setTextAlign(Align.RIGHT);
            }
            if (charsPerLine != 0) {
                text = cutString(text, charsPerLine, w, textPaint);
            }
            if (bold) {
                textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            }
            c.drawText(text, x, y, textPaint);
            textCid = resProvider.getTextLineImage(newResources, bitmap,
                    TargetColorMode.Color16Bit);
            sendMessagesWithMsgId(newResources.toArray(new CostanzaMessage[0]));
        }
        return textCid;
    }

    /**
     * Draws a text run for overview screens with its baseline at textSize. Without smileys the
     * line is left-aligned at x 6, or right-aligned at x 215 when right-to-left; with smileys the
     * part is centered in its own w-wide bitmap, since a shifter places it. Right-to-left text
     * gets U+200F prepended; null text gives -1.
     */
    private int insertTextImageCanvas(  CostanzaResourceProvider resProvider,
                                        String text,
                                        int w, int h,
                                        int textSize,
                                        int color, boolean smileys, boolean isMessageRTL) {
        int textCid;
        if (text == null) {
            textCid = -1;
        } else {
            String mText = text;
            int y = textSize;
            int x;
            List<CostanzaResource> newResources = new LinkedList<CostanzaResource>();
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
            final Canvas c = new Canvas(bitmap);
            // Create a canvas to paint on some location on the image bitmap
            // This canvas is transparent but we can write some text on it.
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(color);
            textPaint.setTextSize(textSize);
            textPaint.setAntiAlias(true);
            if (isMessageRTL) {
                mText = "\u200F" + mText;
                if (!smileys) {
                    x = 215;
                    textPaint.setTextAlign(Align.RIGHT);
                } else {
                    x = w/2;
                    textPaint.setTextAlign(Align.CENTER);
                }
            } else {
                if (!smileys) {
                    textPaint.setTextAlign(Align.LEFT);
                    x = 6;
                } else {
                    x=w/2;
                    textPaint.setTextAlign(Align.CENTER);
                }
            }
            c.drawText(mText, x, y, textPaint);
            textCid = resProvider.getTextLineImage(newResources, bitmap, TargetColorMode.Color16Bit);
            sendMessagesWithMsgId(newResources.toArray(new CostanzaMessage[0]));
        }
        return textCid;
    }

    /**
     * Get the appropriate text size in pixels for layouting smileys according to the DisplayMetrics
     * @return the suggested text size, or -1 if the density is not recognized
     */
    private float getTextSizeFromDisplayMetrics() {
        float textSize;
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // Only the five listed density buckets have a size; any other density returns -1, which
        // insertRichNotification still uses, leaving its first baseline at mSmileySize because
        // (int) -1 / 2 is 0.
        switch(metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                if (Dbg.d()) {
                    Dbg.d("getTextSizeFromDisplayMetrics():  DENSITY_LOW");
                }
                textSize = mContext.getResources().
                                getDimensionPixelSize(R.dimen.bitmap_rendering_rich_notification_size_low);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                if (Dbg.d()) {
                    Dbg.d("getTextSizeFromDisplayMetrics():  DENSITY_MEDIUM");
                }
                textSize = mContext.getResources().
                                getDimensionPixelSize(R.dimen.bitmap_rendering_rich_notification_size_medium);
                break;
            case DisplayMetrics.DENSITY_HIGH:
                if (Dbg.d()) {
                    Dbg.d("getTextSizeFromDisplayMetrics():  DENSITY_HIGH");
                }
                textSize = mContext.getResources().
                                getDimensionPixelSize(R.dimen.bitmap_rendering_rich_notification_size_high);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                if (Dbg.d()) {
                    Dbg.d("getTextSizeFromDisplayMetrics():  DENSITY_XHIGH");
                }
                textSize = mContext.getResources().
                                getDimensionPixelSize(R.dimen.bitmap_rendering_rich_notification_size_xhigh);
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                if (Dbg.d()) {
                    Dbg.d("getTextSizeFromDisplayMetrics():  DENSITY_XXHIGH");
                }
                textSize = mContext.getResources().
                                getDimensionPixelSize(R.dimen.bitmap_rendering_rich_notification_size_xxhigh);
                break;
            default:
                textSize = -1.0f;
        }
        return textSize;
    }

    /**
     * Renders up to four laid-out lines of the message, with smileys drawn inline from their
     * drawables, into one bitmap of the accessory width minus one margin and the given height, and
     * sends it as a 16-bit text-line image. Line breaks come from the overview TextView measured
     * at the given width; each line starts on the row at mSmileySize times its index, and a part
     * that would cross an edge moves to the next row, carrying its position into the following
     * line.
     */
    private int insertRichNotification(     CostanzaResourceProvider resProvider,
                                            String text,
                                            int width, int height,
                                            int color) {
        int textCid;
        if (text == null) {
            textCid = -1;
        } else {
            List<CostanzaResource> newResources = new LinkedList<CostanzaResource>();
            float textSize = getTextSizeFromDisplayMetrics();
            // The first baseline sits half a text size above the bottom of a smiley-high row.
            // Example: smiley size 24 and text size 20 give y 14; after a line without a wrap, y
            // becomes 24 times 2 minus 10, that is 38.
            int y = mSmileySize-(int)textSize/2;
            int lastXPos = 0;
            int oldLastXPos = 0;
            int smileyY = 0;
            int oldSmileyY = 0;
            boolean nextLine = false;
            final int MAX_LINES = 4;
            final int boxMargin = mContext.getResources().getDimensionPixelOffset(
               R.dimen.event_screen_margin);
            boolean isTextRtl = isRTL(text);
            Bitmap bitmap = Bitmap.createBitmap(mCostanzaWidth-(boxMargin), height, Bitmap.Config.ARGB_8888);
            final Canvas c = new Canvas(bitmap);
            // Create a canvas to paint on some location on the image bitmap
            // This canvas is transparent but we can write some text on it.
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(color);
            textPaint.setTextSize(textSize);
            textPaint.setTextAlign(Align.LEFT);
            textPaint.setAntiAlias(true);
            // Right-to-left text is right-aligned, so lastXPos marks where each run ends.
            if (isTextRtl) {
                textPaint.setTextAlign(Align.RIGHT);
            }

            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TextView tv = (TextView) inflater.inflate(R.layout.notification_overview_message, null);

            String message = text;
            message = addNewLineBeforeHyperlink(message);

            Spannable spannable = Smileyfier.embedSmileys(mContext, message);
            if (spannable != null) {
                tv.setText(spannable);
            }
            else {
                tv.setText(message);
            }

            int widthMS = View.MeasureSpec.makeMeasureSpec(width,
                View.MeasureSpec.AT_MOST);
            int heightMS = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST);
            tv.measure(widthMS, heightMS);
            final int lineCount;
            // Lines past the fourth are not drawn; the layout height is also capped at the given
            // height.
            if (tv.getLineCount() > MAX_LINES) {
                lineCount = MAX_LINES;
            } else {
                lineCount = tv.getLineCount();
            }

            // Create message list
            final CharSequence ctext = tv.getText();
            final int textLength = ctext.length();
            for (int i = 0; i < lineCount; i++) {
                final int lineStart = tv.getLayout().getLineStart(i);
                final int lineEnd = tv.getLayout().getLineEnd(i);
                final String line;

                if (textLength < lineStart ||
                        textLength < lineEnd ||
                        lineStart >= lineEnd ||
                        lineStart < 0 ||
                        lineEnd < 0) {
                    line = "";
                } else {
                    line = ctext.subSequence(lineStart, lineEnd).toString();
                }

                List<Smiley> smileys = Smileyfier.getSmileyImages(line);
                int nextCharacterPos = 0;
                // Line i starts on row i unless the previous line wrapped, in which case x and the
                // row continue from where it ended.
                smileyY = mSmileySize*i;
                if(isTextRtl){
                    if (!nextLine) {
                        lastXPos = mCostanzaWidth-boxMargin;
                    } else {
                        // Continue where the previous line wrapped
                        nextLine = false;
                        lastXPos = oldLastXPos;
                        smileyY = oldSmileyY;
                    }
                }
                else {
                    if (!nextLine) {
                        lastXPos = 0;
                    } else {
                        // Continue where the previous line wrapped
                        nextLine = false;
                        lastXPos = oldLastXPos;
                        smileyY = oldSmileyY;
                    }
                }

                // Without smileys the whole line is drawn at the current x in one call.
                if(smileys.isEmpty()){
                    c.drawText(line, lastXPos, y, textPaint);
                }
                else {
                    for (Smiley smiley : smileys) {

                        final int smileyResId = smiley.resourceId;
                        final int nextSmileyPos = smiley.position;
                        final int smileyLength = smiley.characterLength;
                        if (nextSmileyPos != nextCharacterPos) {
                            // Insert text before emoticon
                            final String textPart = line.substring(nextCharacterPos, nextSmileyPos);
                            final int textPartWidth = getTextWidth(tv, textPart, isTextRtl);
                            if (textPartWidth != 0) { // skip empty text parts
                                // Only this box's right edge is used, to advance left-to-right
                                // text by the width minus four.
                                final Rect textBox = new Rect(
                                    0,
                                    0,
                                    textPartWidth - 3,
                                    mSmileySize - 1);

                                // Wraps before drawing if the part would cross the left edge
                                // (right-to-left) or the right edge (left-to-right); a wrap resets
                                // x and moves the baseline and smiley row down one smiley height.
                                if (isTextRtl && (lastXPos - textPartWidth < 0)) {
                                    nextLine = true;
                                    lastXPos = mCostanzaWidth-boxMargin;
                                    y = (mSmileySize*(i+2))-(int)textSize/2;
                                    smileyY = smileyY + mSmileySize;
                                } else if (!isTextRtl && (lastXPos + textPartWidth > mCostanzaWidth)) {
                                    nextLine = true;
                                    lastXPos = 0;
                                    y = (mSmileySize*(i+2))-(int)textSize/2;
                                    smileyY = smileyY + mSmileySize;
                                }
                                c.drawText(textPart, lastXPos, y, textPaint);
                                if (!isTextRtl) {
                                    lastXPos += textBox.right-1;
                                    if (lastXPos > mCostanzaWidth || (lastXPos+mSmileySize) > mCostanzaWidth) {
                                        nextLine = true;
                                        lastXPos = 0;
                                        y = (mSmileySize*(i+2))-(int)textSize/2;
                                        smileyY = smileyY + mSmileySize;
                                    }
                                }
                                else {
                                    // Right-to-left advances by the text width plus one smiley
                                    // width, leaving room for the smiley drawn next.
                                    lastXPos -= (mSmileySize+textPartWidth);
                                    if (lastXPos < 0) {
                                        nextLine = true;
                                        lastXPos = (mCostanzaWidth)-(mSmileySize);
                                        y = (mSmileySize*(i+2))-(int)textSize/2;
                                        smileyY = smileyY + mSmileySize;
                                    }
                                }
                            }
                        } else {
                            // A smiley with no text before it moves x left by one smiley in
                            // right-to-left text, or wraps first in left-to-right text if it would
                            // not fit.
                            if (isTextRtl) {
                                lastXPos -= mSmileySize;
                                if (lastXPos < 0){
                                    nextLine = true;
                                    lastXPos = mCostanzaWidth - mSmileySize;
                                    y = (mSmileySize*(i+2))-(int)textSize/2;
                                    smileyY = smileyY + mSmileySize;
                                }
                            }
                            else{
                                if ((lastXPos+mSmileySize) > mCostanzaWidth) {
                                    nextLine = true;
                                    lastXPos = 0;
                                    y = (mSmileySize*(i+2))-(int)textSize/2;
                                    smileyY = smileyY + mSmileySize;
                                }
                            }
                        }
                        //draw the smileys
                        Bitmap smileyBitmap = BitmapFactory.decodeResource(mContext.getResources(),smileyResId);
                        // The translation puts the decoded drawable's top-left corner at
                        // (lastXPos, smileyY); the matrix does not scale it to mSmileySize.
                        Matrix matrix = new Matrix();
                        matrix.postTranslate(lastXPos,smileyY);
                        c.drawBitmap(smileyBitmap,matrix,null);
                        nextCharacterPos = nextSmileyPos + smileyLength;
                        // Left-to-right moves past the smiley after drawing, wrapping first if it
                        // overflowed; right-to-left already moved before drawing.
                        if(!isTextRtl){
                            if ((lastXPos+mSmileySize) > mCostanzaWidth) {
                                nextLine = true;
                                lastXPos = 0;
                                y = (mSmileySize*(i+2))-(int)textSize/2;
                                smileyY = smileyY + mSmileySize;
                            }
                            lastXPos += mSmileySize;
                        }
                    }

                    // Text after the last smiley wraps only if it does not fit and x is not
                    // already at the line's start position.
                    if (nextCharacterPos < line.length()) {
                        // Give remainder text if there's something left
                        // (no more emoticons found but we have text left)
                        final String textPart = line.substring(nextCharacterPos);
                        final int textPartWidth = getTextWidth(tv, textPart, isTextRtl);
                        if (textPartWidth != 0) { // skip empty text parts
                            if ((isTextRtl && lastXPos - textPartWidth < 0) && lastXPos < mCostanzaWidth) {
                                nextLine = true;
                                lastXPos = mCostanzaWidth - boxMargin;
                                y = (mSmileySize*(i+2))-(int)textSize/2;
                                smileyY = smileyY + mSmileySize;
                            } else if (!isTextRtl && (lastXPos + textPartWidth > mCostanzaWidth) && lastXPos > 0) {
                                nextLine = true;
                                lastXPos = 0;
                                y = (mSmileySize*(i+2))-(int)textSize/2;
                                smileyY = smileyY + mSmileySize;
                            }
                            c.drawText(textPart, lastXPos, y, textPaint);
                            if (isTextRtl && nextLine && lastXPos == mCostanzaWidth) {
                                lastXPos -= textPartWidth;
                            }
                            else if(!isTextRtl && nextLine ) {
                                lastXPos += textPartWidth;
                            }
                        }
                    }
                }
                // Without a wrap the baseline moves to the next row; after a wrap the baseline has
                // already moved, and x and the row are saved for the next line to continue from.
                if (!nextLine) {
                    y = (mSmileySize*(i+2))-(int)textSize/2;
                }
                else {
                    oldLastXPos = lastXPos;
                    oldSmileyY = smileyY;
                }
            }
            textCid = resProvider.getTextLineImage(newResources, bitmap,TargetColorMode.Color16Bit);
            sendMessagesWithMsgId(newResources.toArray(new CostanzaMessage[0]));
        }
        return textCid;
    }

    /**
     * Stamps each message with a fresh message id and hands them all to the prioritized sender in
     * one call; every resource produced through the resource provider goes out this way.
     */
    protected void sendMessagesWithMsgId(CostanzaMessage... messages) {
        for (CostanzaMessage msg: messages) {
            msg.setMessageId(getNewMessageId());
        }
        mCostanzaMessageSender.sendPrioritized(messages);
    }
}

package com.velnenor.smartconnect.hostapp.notification;

import android.content.ContentResolver;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.util.TimeZone;

import com.velnenor.smartconnect.hostapp.analytics.Analytics;
import com.velnenor.smartconnect.hostapp.costanza.db.ContactReader;

/**
 * Representation of an event.
 *
 */
public class Event {

    private long mId;
    private long mExtensionId;
    private long mSourceId;
    private long mSmartConnectEventId;

    /**
     * All cids start at -1 and keep that value until set. The full constructor sets only the event
     * and extension cids, so the image and profile image cids stay -1 there too.
     */
    private int mCid = -1;
    private int mExtensionCid = -1;
    private int mImageCid = -1;
    private int mProfileImageCid = -1;

    private String mTitle;
    private String mMessage;
    private long mPublishedTime;
    private boolean mIsRead;
    private String mEventImageUri;
    private String mProfileImageUri;
    private String mDisplayName;
    private String mContactsReference;
    private boolean mIsPersonal;

    /**
     * Creates a new event with an id.
     *
     * @param id
     *            The ID of the new event.
     */
    public Event(long id) {
        mId = id;
    }

    /**
     * Creates a new Event with all its properties.
     *
     * @param id The ID of the event.
     * @param extensionId The id of the extension.
     * @param sourceId The id of the source.
     * @param smartConnectEventId The SmartConnect id of the event.
     * @param cid The cid of the event.
     * @param extensionCid The cid of the extension.
     * @param title The title of the event.
     * @param message The message of the event.
     * @param publishedTime The publish time (epoch time).
     * @param readStatus 1 if the event has been read.
     * @param sourceImageUri The URI to the event image.
     * @param profileImageUri The URI to the profile image.
     * @param displayName The sender's display name.
     * @param contactsReference The reference to the contact.
     * @param isPersonal 1 if the event is personal.
     */
    public Event(long id, long extensionId, long sourceId,
            long smartConnectEventId, int cid, int extensionCid, String title, String message, long publishedTime,
            int readStatus, String sourceImageUri, String profileImageUri, String displayName,
            String contactsReference, int isPersonal) {
        mId = id;
        mExtensionId = extensionId;
        mSourceId = sourceId;
        mSmartConnectEventId = smartConnectEventId;

        mCid = cid;
        mExtensionCid = extensionCid;

        mTitle = title;
        mMessage = message;
        mPublishedTime = publishedTime;
        // Only the value 1 marks the event as read; 0, negative or any other value leaves it
        // unread.
        mIsRead = readStatus == 1;
        mEventImageUri = sourceImageUri;
        mProfileImageUri = profileImageUri;
        mDisplayName = displayName;
        mContactsReference = contactsReference;
        // Only the value 1 marks the event as personal; any other value leaves it not personal.
        mIsPersonal = isPersonal == 1;
    }

    /**
     * @return The ID of the event
     */
    public long getId() {
        return mId;
    }

    /**
     * @return The title of the event.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Sets the title of the event.
     * @param title The title to set.
     */
    public void setTitle(String title) {
        this.mTitle = title;
    }

    /**
     * Returns a relative string representing how long ago the event was published.
     *
     * @return The relative publish time.
     *
     * @see android.text.format.DateUtils
     */
    public String getFormattedPublishedTime() {
        return getFormattedPublishedTime(true);
    }

    /**
     * Returns a relative string representing how long ago the event was
     * published.
     *
     * @param abbreviateTime
     *            <code>true</code> to use abbreviations when applicable;
     *            <code>false</code> otherwise.
     * @return The relative publish time.
     *
     * @see android.text.format.DateUtils
     */
    public String getFormattedPublishedTime(boolean abbreviateTime) {
        // The current time is read once, so both adjustments and the formatting use the same
        // instant.
        long now = System.currentTimeMillis();
        long publishedTime = mPublishedTime;

        // For events outside today, the published time is replaced by the current time shifted by
        // the whole number of Julian days between them. The span then counts calendar days rather
        // than elapsed hours. Julian days are taken in the local time zone here.
        if (!DateUtils.isToday(publishedTime)) {
            // Express the publish time as the current time shifted by the whole number of
            // Julian days between the two.
            TimeZone timeZone = TimeZone.getDefault();
            int julianDaysDifference = Time.getJulianDay(publishedTime,
                    timeZone.getOffset(publishedTime) / 1000)
                    - Time.getJulianDay(now, timeZone.getOffset(now) / 1000);
            // For example, a difference of -3 gives now minus 3 * DAY_IN_MILLIS, shown as three
            // days ago. The int is widened to long before the multiply.
            publishedTime = now + (julianDaysDifference * DateUtils.DAY_IN_MILLIS);
        }

        // A time less than an hour ahead is pushed one more minute forward, so the whole-minute
        // truncation in DateUtils does not report zero minutes. For example, 30 seconds ahead
        // becomes 90 seconds ahead and reads as one minute.
        if (publishedTime > now && publishedTime - now < DateUtils.HOUR_IN_MILLIS) {
            publishedTime = publishedTime + DateUtils.MINUTE_IN_MILLIS;
        }
        if (abbreviateTime) {
            return DateUtils.getRelativeTimeSpanString(publishedTime, now,
                    DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
        } else {
            return DateUtils.getRelativeTimeSpanString(publishedTime, now,
                    DateUtils.MINUTE_IN_MILLIS).toString();
        }
    }

    /**
     * @return The publish time of the event (epoch time).
     */
    public long getPublishedTime() {
        return mPublishedTime;
    }

    /**
     * @see #getFormattedPublishedTime()
     * @param publishedTime time for publication (epoch time)
     */
    public void setPublishedTime(long publishedTime) {
        mPublishedTime = publishedTime;
    }

    /**
     * @return The event descriptive text.
     */
    public String getMessage() {
        return mMessage;
    }

    /**
     * Sets the event descriptive text.
     *
     * @param text
     *            The text to set.
     */
    public void setMessage(String text) {
        this.mMessage = text;
    }

    /**
     * Sets the read-status of the event.
     *
     * @param isRead
     *            <code>true</code> if the event has been read; <code>false</code> otherwise.
     */
    public void setRead(boolean isRead) {
        this.mIsRead = isRead;
    }

    /**
     * @return <code>true</code> if the event has been read; <code>false</code> otherwise.
     */
    public boolean isRead() {
        return mIsRead;
    }

    /**
     * @return a {@code String} representing the URI to the profile image that belongs to the event.
     *         That is, the URI represents the Sender profile image, if present.
     * @see #setProfileImageUri(String)
     */
    public String getProfileImageUri() {
        return mProfileImageUri;
    }

    /**
     * Sets the profile image to belong to this event in the shape of a URI to an image.
     *
     * @param senderProfileUri
     *            a {@code String} representing the URI to the contacts profile image.
     * @see #getProfileImageUri()
     */
    public void setProfileImageUri(String senderProfileUri) {
        mProfileImageUri = senderProfileUri;
    }

    /**
     * @see #setEventImageUri(String)
     * @return a {@code String} representing the URI to the event image that belongs to the Event.
     *
     *         That is, all other images associated with the Event other than Sender Profile image.
     */
    public String getEventImageUri() {
        return mEventImageUri;
    }

    /**
     * Sets the event image to belong to this Event in the shape of a URI to an image.
     *
     * @param eventImageUri
     *            a {@code String} representing the URI to the image.
     * @see #getEventImageUri()
     */
    public void setEventImageUri(String eventImageUri) {
        this.mEventImageUri = eventImageUri;
    }

    /**
     * Returns the sender Display name.
     *
     * @return a {@code String} representing the Sender Display name
     * @see #setDisplayName(String)
     */
    public String getDisplayName() {
        return mDisplayName;
    }

    /**
     * @param senderDisplayName the sender's name to display
     * @see #getDisplayName()
     */
    public void setDisplayName(String senderDisplayName) {
        this.mDisplayName = senderDisplayName;
    }

    public String getContactsReference() {
        return mContactsReference;
    }

    public void setContactsReference(String contactsReference) {
        mContactsReference = contactsReference;
    }

    /**
     * Returns the display name, or the name read from the referenced contact if no display
     * name is set.
     */
    public String getDisplayNameWithContactFallback(ContentResolver contentResolver) {
        // The contact is read only when no display name is set. The result is null when both the
        // display name and the contact reference are null.
        return mDisplayName != null ? mDisplayName :
            mContactsReference != null ?
                    ContactReader.readDisplayName(contentResolver, mContactsReference) : null;
    }

    /**
     * Returns true if event is empty, false otherwise.
     *
     * @return true if event is empty.
     */
    public boolean isEmpty() {
        // Ids, the event image URI, the contact reference and the read and personal flags are not
        // considered. An event holding only those still counts as empty.
        return mPublishedTime == 0 && mDisplayName == null && mProfileImageUri == null
                && mMessage == null && mTitle == null;
    }

    /**
     * Compares two events according to their published time.
     *
     * @param event the Event to compare.
     * @return 0 if the times are equal, more than 0 if this event is older and less than 0 if
     *         this Event is the newer.
     */
    public int compare(Event event) {
        // The comparison is reversed, so ordering by it puts newer events first. For example, this
        // at 100 and the other at 200 returns 1, so this event sorts after the newer one.
        return Long.valueOf(event.mPublishedTime).compareTo(mPublishedTime);
    }

    @Override
    public boolean equals(Object o) {
        try {
            // Equality depends only on the SmartConnect event id; every other field is ignored.
            // Two events that never had that id set both hold 0 and so compare equal.
            return o != null && mSmartConnectEventId == ((Event) o).mSmartConnectEventId;
        } catch (ClassCastException e) {
            // A non-Event argument makes the cast fail. The exception is reported to analytics and
            // the method returns false.
            Analytics.getInstance().sendCaughtException(e);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hashCode = 558;
        // Long.valueOf never returns null, so the first branch is always taken and the hash is 558
        // plus the id's hash; an id of 5 gives 563. This keeps hashCode consistent with equals,
        // since both use only the SmartConnect event id.
        hashCode = hashCode + (Long.valueOf(mSmartConnectEventId) != null
                ? Long.valueOf(mSmartConnectEventId).hashCode() : 0);
        return hashCode;
    }

    /**
     * @return the sourceId
     */
    public long getSourceId() {
        return mSourceId;
    }

    /**
     * @param sourceId the sourceId to set
     */
    public void setSourceId(long sourceId) {
        mSourceId = sourceId;
    }

    /**
     * @return the extensionId
     */
    public long getExtensionId() {
        return mExtensionId;
    }

    /**
     * @param extensionId the extensionId to set
     */
    public void setExtensionId(long extensionId) {
        mExtensionId = extensionId;
    }

    /**
     * Returns true if event is personal.
     *
     * @return true if event is personal.
     */
    public boolean isPersonal() {
        return mIsPersonal;
    }

    /**
     * Marks the event as being personal
     *
     * @param isPersonal true if the event is personal.
     */
    public void setPersonal(boolean isPersonal) {
        this.mIsPersonal = isPersonal;
    }

    /**
     * @return the smartConnectEventId
     */
    public long getSmartConnectEventId() {
        return mSmartConnectEventId;
    }

    /**
     * @param smartConnectEventId the smartConnectEventId to set
     */
    public void setSmartConnectEventId(long smartConnectEventId) {
        mSmartConnectEventId = smartConnectEventId;
    }

    public int getCid() {
        return mCid;
    }

    public void setCid(int cid) {
        mCid = cid;
    }

    public int getImageCid() {
        return mImageCid;
    }

    public void setImageCid(int imageCid) {
        mImageCid = imageCid;
    }

    public int getExtensionCid() {
        return mExtensionCid;
    }

    public void setExtensionCid(int extensionCid) {
        mExtensionCid = extensionCid;
    }

    public int getProfileImageCid() {
        return mProfileImageCid;
    }

    public void setProfileImageCid(int profileImageCid) {
        mProfileImageCid = profileImageCid;
    }
}

/*
 * Represents one debug log entry: its text, its type, a timestamp and an optional file holding
 * dump bytes. The byte-array constructor creates that file under LogDbHelper.DUMP_DIRECTORY with a
 * name taken from the timestamp, while the name-based constructor only points at an existing one.
 * Entries are Parcelable so they can be handed to the detail dialogs, and writeToParcel and the
 * private Parcel constructor must keep the same field order. Type links each kind to a stored
 * numeric id, a one-letter code used in toString, and an icon used by populateView.
 */
package com.velnenor.smartconnect.hostapp.debugevents;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.smartwatch2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class LogMessage implements Parcelable {

    public static final Parcelable.Creator<LogMessage> CREATOR = new Parcelable.Creator<LogMessage>() {

        @Override
        public LogMessage createFromParcel(final Parcel in) {
            return new LogMessage(in);
        }

        @Override
        public LogMessage[] newArray(final int size) {
            return new LogMessage[size];
        }
    };

    /**
     * @brief The type of the log message
     *
     */
    public enum Type {
        /**
         * Information such as Startup etc..
         */
        INFO(0, 'I', R.drawable.info),
        /**
         * Error, if this happens, there is probably something wrong or strange.
         */
        ERROR(1, 'E', R.drawable.error),
        FATAL(2, 'F', R.drawable.fatal),
        /**
         * Commands from application. Touch, Info etc.
         */
        COMMAND(3, 'C', R.drawable.command),
        /**
         * Dump of logic internal parameters.
         */
        DUMP(4, 'D', R.drawable.dump);

        /**
         * Linear search over the declared types, e.g. id 4 returns DUMP; any id not declared
         * throws, so stored and parcelled ids must match these values.
         */
        public static Type getTypeForId(final int id) {
            for (Type t : Type.values()) {
                if (t.getTypeId() == id) {
                    return t;
                }
            }
            throw new IllegalArgumentException("Unknown Type id: " + id);
        }

        private final int mTypeId;
        private final char mTypeCh;
        private final int mResId;

        Type(final int id, final char ch, final int res) {
            mTypeId = id;
            mTypeCh = ch;
            mResId = res;
        }

        public Drawable getDrawable(final Context context) {
            return context.getResources().getDrawable(mResId);
        }

        public char getTypeChar() {
            return mTypeCh;
        }

        public int getTypeId() {
            return mTypeId;
        }
    }

    /**
     * The no-argument constructor leaves all fields null, so type and time must be set before
     * toString, populateView or writeToParcel are used.
     */
    private String mMessage = null;

    private Type mType = null;

    private Time mTime = null;
    private File mDump = null;

    public LogMessage() {
    }

    /**
     * Reads fields in the order writeToParcel writes them: message, time in milliseconds, type id,
     * dump path.
     */
    private LogMessage(final Parcel in) {
        mMessage = in.readString();
        mTime = new Time();
        mTime.set(in.readLong());
        mType = Type.getTypeForId(in.readInt());
        String dumpName = in.readString();
        // A null string marks an entry without a dump file.
        if (dumpName != null) {
            mDump = new File(dumpName);
        } else {
            mDump = null;
        }
    }

    public LogMessage(final String message, final Type type) {
        mMessage = message;
        mType = type;
        mDump = null;
        mTime = new Time();
        mTime.setToNow();
    }

    public LogMessage(final String message, final Type type, final byte[] data) {

        if (type == Type.DUMP && Dbg.v()) {
            Dbg.v("Analytics: Got a dump.");
        }
        mMessage = message;
        mType = type;
        mTime = new Time();
        mTime.setToNow();

        if (data != null) {
            File dumpdir = new File(LogDbHelper.DUMP_DIRECTORY);
            // Creates the dump directory if it is missing; a non-directory already at that path
            // throws instead.
            if (!dumpdir.exists()) {
                boolean isCreated = dumpdir.mkdirs();
                if (!isCreated) {
                    throw new RuntimeException("Could not create directory:" + dumpdir.getAbsolutePath());
                }
            } else if (!dumpdir.isDirectory()) {
                throw new RuntimeException("Not a directory:" + dumpdir.getAbsolutePath());
            }

            // The name has second resolution, so two dumps made in the same second get the same
            // file, and the later write replaces the earlier bytes.
            setDumpFile("Dump_" + mTime.format("%F_%H_%M_%S"));

            if (mDump != null) {
                try {
                    FileOutputStream out = new FileOutputStream(mDump);
                    try {
                        out.write(data);
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mDump.delete();
                    mDump = null;
                }
            }
        }
    }

    /**
     * Rebuilds an entry from stored values; dumpName is appended directly to
     * LogDbHelper.DUMP_DIRECTORY with no separator added, and null means no dump.
     */
    public LogMessage(final String message, final Type type, final Time time, final String dumpName) {
        mMessage = message;
        mType = type;
        mTime = time;
        setDumpFile(dumpName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public File getDumpFile() {
        return mDump;
    }

    public String getDumpFileAbsoluteName() {
        return mDump != null ? mDump.getAbsolutePath() : null;
    }

    /**
     * Returns the name part of the dump file, or null when the entry has no dump.
     */
    public String getDumpFileName() {
        String name;

        if (mDump != null) {
            name = mDump.getName();
            int lastSlash = name.lastIndexOf(File.separatorChar);
            if (lastSlash >= 0) {
                name = name.substring(lastSlash, name.length());
            }
        } else {
            name = null;
        }
        return name;
    }

    public String getMessage() {
        return mMessage;
    }

    public long getTimeAsMillis() {
        return mTime.toMillis(false);
    }

    /**
     * Date and time joined by an underscore; toString uses this form for each exported line.
     */
    public String getTimeAsStringLong() {
        return mTime.format("%F_%T");
    }

    /**
     * Same moment split over two lines for the row's date view.
     */
    public String getTimeAsStringTwoLines() {
        return mTime.format("%y-%m-%d\n%T");
    }

    public Type getType() {
        return mType;
    }

    /**
     * The view must contain the row_date, row_message and row_type children, or the lookups return
     * null.
     */
    public void populateView(final View v) {
        TextView date = (TextView) v.findViewById(R.id.row_date);
        date.setText(getTimeAsStringTwoLines());

        TextView msg = (TextView) v.findViewById(R.id.row_message);
        msg.setText(mMessage);

        ImageView image = (ImageView) v.findViewById(R.id.row_type);
        image.setImageDrawable(mType.getDrawable(v.getContext()));
    }

    private void setDumpFile(final String dumpName) {
        if (dumpName != null) {
            mDump = new File(LogDbHelper.DUMP_DIRECTORY + dumpName);
        } else {
            mDump = null;
        }
    }

    public void setMessage(final String message) {
        mMessage = message;
    }

    public void setTime(final Time time) {
        mTime = time;
    }

    public void setType(final Type type) {
        mType = type;
    }

    @Override
    public String toString() {
        // Produces lines of the form "<time> - E: <message>", where the letter is the type's code.
        String str = String.format(Locale.US, "%s - %c: %s", getTimeAsStringLong(), mType.getTypeChar(),
                mMessage);

        return str;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(mMessage);
        // The time is written as milliseconds and rebuilt from them on read, so only the instant
        // survives parcelling.
        out.writeLong(mTime.toMillis(false));
        out.writeInt(mType.getTypeId());
        if (mDump != null) {
            out.writeString(mDump.getAbsolutePath());
        } else {
            out.writeString(null);
        }
    }
}

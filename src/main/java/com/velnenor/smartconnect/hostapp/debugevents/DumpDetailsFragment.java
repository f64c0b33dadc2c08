/*
 * Shows a title-less dialog with the name and size of the dump file attached to a log entry, plus
 * a button that shares that file. The LogMessage travels in the fragment arguments as a
 * Parcelable, so newInstance is the way to create the fragment. onCreateView reads the message
 * back, formats the size through convertToReadableSize and wires the share button. The button
 * starts an ACTION_SEND activity and then dismisses the dialog.
 */
package com.velnenor.smartconnect.hostapp.debugevents;

import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.smartconnect.smartwatch2.R;

import java.io.File;

public class DumpDetailsFragment extends DialogFragment {

    private static final String LOG_MESSAGE = "logMessage";
    /**
     * Units are binary, so MEGABYTE is 1,048,576 bytes.
     */
    private static final long KILOBYTE = 1024;
    private static final long MEGABYTE = KILOBYTE * KILOBYTE;

    public static DialogFragment newInstance(LogMessage m) {
        Bundle args = new Bundle();
        args.putParcelable(LOG_MESSAGE, m);
        DialogFragment frag = new DumpDetailsFragment();
        frag.setArguments(args);

        return frag;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate, before the dialog is created, to take effect.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        final LogMessage m = getArguments().getParcelable(LOG_MESSAGE);
        getDialog().setTitle(m.getMessage());

        View v = inflater.inflate(R.layout.dump_details, container, false);

        TextView name = (TextView)v.findViewById(R.id.dump_name);
        String str = getActivity().getResources().getString(R.string.dbg_dump_filename) + ": "
                + m.getDumpFileName();
        name.setText(str);
        TextView size = (TextView)v.findViewById(R.id.dump_size);
        File dump = m.getDumpFile();
        // Stays -1 when the message has no dump file, which displays as "-1 bytes".
        long length = -1;
        if (dump != null) {
            // File.length returns 0 for a file that does not exist.
            length = dump.length();
        }
        String fileSize = convertToReadableSize(length);
        str = getActivity().getResources().getString(R.string.dbg_dump_filesize) + ": "
                + fileSize;
        size.setText(str);

        v.findViewById(R.id.dump_share).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        // The generic binary type lets any app that accepts arbitrary files handle
                        // the share.
                        intent.setType("application/octet-stream");

                        intent.putExtra(Intent.EXTRA_SUBJECT, "Costanza dumpfile.");
                        intent.putExtra(Intent.EXTRA_TEXT, "Optional details:\n");
                        // The URI is built by prefixing the file's path string with the file
                        // scheme.
                        Uri uri = Uri.parse("file://" + m.getDumpFile());
                        intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                        startActivity(intent);
                        dismiss();
                    }
                });

        return v;
    }

    /**
     * Integer division truncates: 1023 gives "1023 bytes", 1536 gives "1 kb" and 2,500,000 gives
     * "2 Mb".
     */
    private String convertToReadableSize(long size) {
        String unit;
        if (size < KILOBYTE) {
            unit = " bytes";
        } else if (size < MEGABYTE) {
            size = (size / KILOBYTE);
            unit = " kb";
        } else {
            size = (size / MEGABYTE);
            unit = " Mb";
        }
        return size + unit;
    }

}

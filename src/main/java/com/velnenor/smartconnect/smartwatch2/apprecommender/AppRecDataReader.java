package com.velnenor.smartconnect.smartwatch2.apprecommender;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.Cursor;

import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.velnenor.smartconnect.hostapp.Dbg;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppRecDataReader {

    private ArrayList<AppRecItem> entries = new ArrayList<>(); //all the entries in the XML
    private ArrayList<String> installed = new ArrayList<>(); //the installed apps
    private static final String XML_SMART_WATCH_NAMESPACE = "http://schemas.android.com/apk/res/com.velnenor.smartconnect.smartwatch2"; //the XML namespace of the app rec attributes
    private static final String XML_ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android"; //Android XML namespace
    private static final String PREFS_TAG = "com.velnenor.smartconnect.hostapp.preferences.IconPreference"; //XML item holding one app rec entry
    private Context mCtxt; //app context

    /*
     * Parses the given XML and marks the entries whose apps are installed
     */
    public ArrayList<AppRecItem> parseAndCheck(Context ctxt, XmlResourceParser xml) {
        this.mCtxt = ctxt;
        try {
            parse(xml); //Parse the given XML file
            // This must run after parse(), since the matching below walks the entries that parse()
            // collected.
            getInstalled(ctxt); // Fetch the installed apps on this device
            //iterate all parsed apps and set the installed to be true depending on if they are on device or not
            for (AppRecItem item : entries) {
                for (String it : installed) {
                    // An item counts as installed only when its android:key equals a registered
                    // extension's package name exactly.
                    if(it != null && it.equals(item.getKey())){
                        item.setInstalled(true);
                    }
                }
            }
        } catch (XmlPullParserException e) {
            if (Dbg.e()) {
                Dbg.e("AppRecDataReader XmlPullParserException: ", e);
            }
            e.printStackTrace();
        } catch (IOException e) {
            if (Dbg.e()) {
                Dbg.e("AppRecDataReader IOException: ", e);
            }
            e.printStackTrace();
        }
        return entries;
    }


    public ArrayList<AppRecItem> parse(XmlResourceParser parser) throws XmlPullParserException, IOException {
        try {
            int eventType = parser.getEventType();
            //iterate all xml entries and read the data
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals(PREFS_TAG)) {
                        entries.add(readPref(parser));
                    }
                }
                eventType = parser.next();
            }
            return entries;
        } finally {
            // Closes the parser on every exit, so it cannot be read again after this call.
            parser.close();
        }
    }

    /*
     * Fetches the data from the XML tag with key-value pairs and instantiates an app rec item with that data
     */
    private AppRecItem readPref(XmlPullParser parser) throws IOException, XmlPullParserException {
        String image = parser.getAttributeValue(XML_SMART_WATCH_NAMESPACE, "icon");
        String stars = parser.getAttributeValue(XML_SMART_WATCH_NAMESPACE, "stars");
        String name = parser.getAttributeValue(XML_ANDROID_NAMESPACE, "title");
        String comp = parser.getAttributeValue(XML_SMART_WATCH_NAMESPACE, "company");
        String desc = parser.getAttributeValue(XML_SMART_WATCH_NAMESPACE, "description");
        String key = parser.getAttributeValue(XML_ANDROID_NAMESPACE, "key");

        String categoryKey = parser.getAttributeValue(XML_SMART_WATCH_NAMESPACE, "category");
        String cat = "";
        try {
            //fetch the string value of the category value defined as a string key in the XML
            int catResId = Integer.parseInt(categoryKey.substring(1));
            cat = mCtxt.getString(catResId);
        } catch (Exception e) {
            // category stays empty if it can't be resolved
        }

        // Moves past the start tag so the loop in parse() resumes after this element. If the next
        // event is not a tag, this throws, and parsing ends there.
        parser.nextTag();

        // The argument order must match the constructor: image, stars, name, category, company,
        // description, key.
        return new AppRecItem(image,stars,name,cat,comp, desc,key);

    }

    /*
     * Fetches the package names of the registered extensions
     */
    private void getInstalled(Context ctxt){
        // A null cursor yields no installed packages.
        Cursor cursor = ctxt.getContentResolver().query(Registration.Extension.URI, new String[] {
                Registration.ExtensionColumns.PACKAGE_NAME
        }, null, null, null);
        try {
            while (cursor != null && cursor.moveToNext()) {
                String packageName = null;
                int nameIndex;
                // This throws IllegalArgumentException if the column is absent. The catch below
                // then keeps the names gathered so far.
                nameIndex = cursor.getColumnIndexOrThrow(Registration.ExtensionColumns.PACKAGE_NAME);
                if (!cursor.isNull(nameIndex)) {
                    packageName = cursor.getString(nameIndex);
                }
                // A null package name is added as null.
                installed.add(packageName);
                if (Dbg.d()) {
                    Dbg.d("           * * AppRecDataReader installed: " + packageName);
                }
            }
        } catch (IllegalArgumentException exception) {
            if (Dbg.e()) {
                Dbg.e("AppRecDataReader IllegalArgumentException: ",exception);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /*
     * Holder class for a app rec item, contains all readPref() data + installed
     */
    public static class AppRecItem{

        private String mImageURI;
        private String mStars, mName, mCategory, mCompany, mDescription,mKey;

        /**
         * Stays false until parseAndCheck finds a matching registered package.
         */
        private boolean mInstalled = false;

        public AppRecItem(String imageURI, String stars, String name, String category, String company, String description, String key) {
            this.mImageURI = imageURI;
            this.mStars = stars;
            this.mName = name;
            this.mCategory = category;
            this.mCompany = company;
            this.mDescription = description;
            this.mKey = key;
        }

        public String getImageURI() {
            return mImageURI;
        }
        public void setImageURI(String mImageURI) {
            this.mImageURI = mImageURI;
        }

        public String getStars() {
            return mStars;
        }

        public void setStars(String mStars) {
            this.mStars = mStars;
        }

        public String getName() {
            return mName;
        }

        public void setName(String mName) {
            this.mName = mName;
        }

        public String getCategory() {
            return mCategory;
        }

        public void setCategory(String mCategory) {
            this.mCategory = mCategory;
        }

        public String getCompany() {
            return mCompany;
        }

        public void setCompany(String mCompany) {
            this.mCompany = mCompany;
        }

        public String getDescription() {
            return mDescription;
        }

        public void setDescription(String mDescription) {
            this.mDescription = mDescription;
        }

        public String getKey() {
            return mKey;
        }

        public void setKey(String key) {
            this.mKey = key;
        }

        public boolean isInstalled() {
            return mInstalled;
        }

        public void setInstalled(boolean mInstalled) {
            this.mInstalled = mInstalled;
        }
    }
}

package com.velnenor.smartconnect.hostapp.extensions.control;

import android.net.Uri;

/**
 * Instances of this class represent one item of a menu.
 */
public class MenuItem {

    /**
     * Set only by createTextMenuItem. A non-null value is what marks this as a text item.
     */
    private String mText;

    private final int mItemId;

    private Uri mImageUri;

    /**
     * Create a MenuItem.
     *
     * @param menuItemId The id of this item
     */
    private MenuItem(int menuItemId) {
        mItemId = menuItemId;
    }

    /**
     * @return true if this is text menu item
     */
    public boolean isText() {
        // An item made by createTextMenuItem with null text reports false here and also has no
        // image.
        return mText != null;
    }

    /**
     * @return the text of this menu item, or null if not a text menu item
     */
    public CharSequence getText() {
        return mText;
    }

    /**
     * @return the image uri of this menu item, or null if not a image item
     */
    public Uri getImageUri() {
        return mImageUri;
    }

    /**
     * @return menu item id.
     */
    public int getId() {
        return mItemId;
    }

    @Override
    public String toString() {
        // The id is printed as eight hex digits, e.g. id 26 gives 0x0000001a and id -1 gives
        // 0xffffffff.
        return String.format("%s [id=0x%08x, text=%s, icon=%s]", this.getClass().getSimpleName(),
                mItemId, mText, mImageUri);
    }

    /**
     * Factory for menu item instances.
     */
    public static class Factory {
        /**
         * Create a text menu item with the supplied id and text.
         *
         * @param menuItemId The menu item id.
         * @param text The text
         * @return MenuItem
         */
        public static MenuItem createTextMenuItem(int menuItemId, String text) {
            MenuItem item = new MenuItem(menuItemId);
            item.mText = text;
            return item;
        }

        /**
         * Create a icon menu item with the supplied id and uri.
         *
         * @param menuItemId The menu item id.
         * @param imageUri The icon uri.
         * @return MenuItem
         */
        public static MenuItem createIconMenuItem(int menuItemId, Uri imageUri) {
            MenuItem item = new MenuItem(menuItemId);
            item.mImageUri = imageUri;
            return item;
        }

        /**
         * Create a menu item with the supplied id.  This method will automatically
         * determine the type of menu item.
         *
         * @param menuItemId The menu item id
         * @param iconUri The icon uri, takes precedence over the text
         * @param text The text
         * @return MenuItem, or null if neither icon uri nor text is given
         */
        public static MenuItem create(int menuItemId, String iconUri, String text) {
            // When both are given, the icon wins and the text is dropped. An empty icon string
            // still counts as an icon.
            return iconUri != null ? createIconMenuItem(menuItemId, Uri.parse(iconUri)) :
                    text != null ? createTextMenuItem(menuItemId, text) : null;
        }
    }
}

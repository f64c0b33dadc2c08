package com.velnenor.smartconnect.hostapp.extensions.control;

import android.os.Bundle;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.util.UIUtils;

import java.util.ArrayList;

/**
 * Contains the data from a menu intent.
 */
public class MenuIntentData extends LayoutIntentData {

    /**
     * Creates a MenuIntentData.
     *
     * @param packageName     The originator of the menu intent.
     * @param extraLayoutData The menu data for the intent, a Bundle.
     */
    public MenuIntentData(String packageName, Bundle extraLayoutData) {
        super(packageName, extraLayoutData);
    }

    /**
     * Retrieves the menu items from the intent.
     *
     * @return An array with all the extracted menu items.
     */
    public MenuItem[] getMenuItems() {
        // menuData.length is read without a null check on the result.
        Bundle[] menuData = UIUtils.getBundleArray(getExtraBundle(),
                "menuItems");

        ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>(menuData.length);
        for (Bundle menuItemBundle : menuData) {
            // Null entries are skipped, so the result can be shorter than the bundle array.
            if (menuItemBundle == null) {
                if (Dbg.w()) {
                    Dbg.w("menuItemBundle is null");
                }
                continue;
            }
            // A missing id reads as -1.
            int menuItemId = menuItemBundle.getInt("menuItemId",
                    -1);
            String menuItemText = menuItemBundle.getString("menuItemText");
            String menuItemIcon = menuItemBundle.getString("menuItemIcon");

            MenuItem menuItem = MenuItem.Factory.create(menuItemId, menuItemIcon, menuItemText);

            // The factory may reject an item by returning null; such items are left out without a
            // log.
            if (menuItem != null) {
                menuItems.add(menuItem);
            }
        }

        return menuItems.toArray(new MenuItem[menuItems.size()]);
    }
}

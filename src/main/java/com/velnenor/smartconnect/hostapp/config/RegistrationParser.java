/*
 * Builds a HostAppAefConfig tree from a raw XML resource that describes a host application and the
 * devices it supports. The public parse resolves the resource name to a raw resource id, prepares
 * shared config data and opens a pull parser; the private methods then form a recursive descent
 * over host_app, device, display, widget, led, sensor and keypad elements. Every method shares the
 * one XmlPullParser cursor: each container loop calls next() until its own closing tag or end of
 * document, and hands each matching child start tag to a method that reads that element's
 * attributes, adds a child object to its parent, and in some cases descends further. A bad numeric
 * attribute is reported to Analytics and leaves its default, while an I/O, XML or missing-resource
 * error makes the whole parse return null.
 */
package com.velnenor.smartconnect.hostapp.config;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.velnenor.smartconnect.hostapp.HostAppAefConfig;
import com.velnenor.smartconnect.hostapp.HostAppAefConfig.Device;
import com.velnenor.smartconnect.hostapp.HostAppAefConfig.Device.Display;
import com.velnenor.smartconnect.hostapp.analytics.Analytics;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Class for parsing during registration of applications using the AEF
 */
public class RegistrationParser {

    /**
     * Supplies the resources, the package name used both for the resource lookup and as the host
     * app's package, and the argument to HostAppAefConfig.initData.
     */
    private final Context mContext;

    /**
     * @param context Reference to context
     */
    public RegistrationParser(Context context) {
        mContext = context;
    }

    /**
     * Parse the XML
     * @param hostAppResource Resource name
     * @return AEF config or null
     */
    public synchronized HostAppAefConfig parse(String hostAppResource) {
        // Because the method is synchronized, overlapping calls on the same RegistrationParser run
        // one after another rather than interleaving.
        Resources res = mContext.getResources();
        // getIdentifier returns 0 when the package has no resource of type raw with this name, so
        // a name such as "missing_file" yields null here without initData being called or a stream
        // being opened.
        int id = res.getIdentifier(hostAppResource, "raw", mContext.getPackageName());
        if (id == 0) {
            return null;
        }
        // initData runs only after the resource is known to exist and before any HostAppAefConfig
        // object is built by the parse below.
        HostAppAefConfig.initData(mContext);
        // Passing null as the starting config means the result stays null unless a host_app
        // element is found.
        return parse(null, res, id, hostAppResource);
    }

    /**
     * @param hostApp
     * @param res
     * @param resourceId
     * @param resourceName
     * @return
     */
    private HostAppAefConfig parse(HostAppAefConfig hostApp, Resources res, int resourceId,
            String resourceName) {

        // Kept outside the try so the finally block can tell whether openRawResource succeeded and
        // a stream needs closing.
        InputStream is = null;
        try {
            is = res.openRawResource(resourceId);
            XmlPullParserFactory factory;
            factory = XmlPullParserFactory.newInstance();
            // With namespace processing on, getName returns the local element name without any
            // prefix, which is what every name comparison below relies on.
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            // The stream bytes are decoded as UTF-8 regardless of any encoding declared in the XML
            // prolog.
            xpp.setInput(is, "utf-8");

            // A freshly set-up parser reports START_DOCUMENT, so the loop starts before the first
            // element.
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if(eventType == XmlPullParser.START_TAG) {
                    if(xpp.getName().equals("host_app")) {
                        // parseHostApp consumes events up to the closing devices tag, and this
                        // loop carries on from wherever it stopped; if a second host_app element
                        // appears, its config replaces the first.
                        hostApp = parseHostApp(xpp, resourceName);
                    }
                }
                eventType = xpp.next();
            }

        } catch (IOException e) {
            // Any failure while reading or parsing discards whatever was already built and returns
            // null, so callers never see a half-filled config from this path.
            Analytics.getInstance().sendCaughtException(e);
            return null;
        } catch (XmlPullParserException e) {
            Analytics.getInstance().sendCaughtException(e);
            return null;
        } catch (Resources.NotFoundException e) {
            Analytics.getInstance().sendCaughtException(e);
            return null;
        } finally {
            // The stream is closed on success and on every caught failure; a failure to close is
            // only reported and does not change the returned value.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Analytics.getInstance().sendCaughtException(e);
                }
            }
        }

        // Null when the document parsed cleanly but contained no host_app element.
        return hostApp;
    }

    /**
     * @param xpp
     * @param resourceName
     * @return
     * @throws XmlPullParserException
     * @throws IOException
     */
    private HostAppAefConfig parseHostApp(XmlPullParser xpp, String resourceName)
            throws XmlPullParserException, IOException {
        // Defaults used when an attribute is absent, empty or not an integer: version stays null
        // and every number stays 0.
        String version = null;
        int widgetApiVersion = 0;
        int controlApiVersion = 0;
        int sensorApiVersion = 0;
        int notificationApiVersion = 0;
        int widgetRefreshRate = 0;

        // The package name comes from the running context, not from the XML, so a package
        // attribute in the file would have no effect.
        String packageName = mContext.getPackageName();

        // Only the attributes of the host_app start tag are read here; the parser has not moved
        // past that tag yet.
        for(int i=0; i<xpp.getAttributeCount();i++) {
            String attr = xpp.getAttributeName(i);



            if(attr.equals("version")) {
                String attrvalue = xpp.getAttributeValue(i);
                // TextUtils.isEmpty treats both null and "" as empty, so version="" leaves version
                // null rather than an empty string.
                if (!TextUtils.isEmpty(attrvalue)) {
                    version = attrvalue;
                }
            } else if (attr.equals("widget_api_version")) {
                String attrvalue = xpp.getAttributeValue(i);
                if (!TextUtils.isEmpty(attrvalue)) {
                    try {
                        // For example "3" gives 3, while "3.0" or "three" throws
                        // NumberFormatException, is reported, and the value stays 0.
                        widgetApiVersion = Integer.parseInt(attrvalue);
                    } catch (NumberFormatException e) {
                        Analytics.getInstance().sendCaughtException(e);
                    }
                }
            } else if (attr.equals("control_api_version")) {
                String attrvalue = xpp.getAttributeValue(i);
                if (!TextUtils.isEmpty(attrvalue)) {
                    try {
                        controlApiVersion = Integer.parseInt(attrvalue);
                    } catch (NumberFormatException e) {
                        Analytics.getInstance().sendCaughtException(e);
                    }
                }
            } else if (attr.equals("sensor_api_version")) {
                String attrvalue = xpp.getAttributeValue(i);
                if (!TextUtils.isEmpty(attrvalue)) {
                    try {
                        sensorApiVersion = Integer.parseInt(attrvalue);
                    } catch (NumberFormatException e) {
                        Analytics.getInstance().sendCaughtException(e);
                    }
                }
            } else if (attr.equals("notification_api_version")) {
                String attrvalue = xpp.getAttributeValue(i);
                if (!TextUtils.isEmpty(attrvalue)) {
                    try {
                        notificationApiVersion = Integer.parseInt(attrvalue);
                    } catch (NumberFormatException e) {
                        Analytics.getInstance().sendCaughtException(e);
                    }
                }
            } else if(attr.equals("widget_refresh_rate")) {
                String attrvalue = xpp.getAttributeValue(i);
                if (!TextUtils.isEmpty(attrvalue)) {
                    try {
                        widgetRefreshRate = Integer.parseInt(attrvalue);
                    } catch (NumberFormatException e) {
                        Analytics.getInstance().sendCaughtException(e);
                    }
                }
            }
        }
        // The first constructor argument is always 0 for configs built by this parser.
        HostAppAefConfig device = new HostAppAefConfig(0, packageName, version,
                                                       widgetApiVersion, controlApiVersion,
                                                       sensorApiVersion, notificationApiVersion,
                                                       widgetRefreshRate);

        // Device elements are attached to this config before it is returned, so the caller
        // receives the full tree.
        parseDevices(xpp, device);
        return device;
    }

    /**
     * @param xpp
     * @param hostApp
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void parseDevices(XmlPullParser xpp, HostAppAefConfig hostApp)
            throws XmlPullParserException, IOException {
        // parse devices
        int eventType = xpp.next();
        // Stops at the closing devices tag or at end of document; if the host_app contains no
        // devices element, the scan runs on to the end of the document.
        while(!(eventType == XmlPullParser.END_DOCUMENT
                || (eventType == XmlPullParser.END_TAG && xpp.getName().equals("devices")))) {
            // A device start tag is handled wherever it appears before the closing devices tag,
            // and parseDevice consumes through that device's closing tag so its nested elements
            // are not scanned again here.
            if(eventType == XmlPullParser.START_TAG && xpp.getName().equals("device")) {
                parseDevice(xpp, hostApp);
            }

            eventType = xpp.next();
        }
    }

    /**
     * @param xpp
     * @param hostApp
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void parseDevice(XmlPullParser xpp, HostAppAefConfig hostApp)
            throws XmlPullParserException, IOException {
        // devices
        String model = null;
        // String attributes are taken as written, so an absent one stays null and an empty one
        // becomes "".
        String type = null;
        String subtype = null;
        String marketingName = null;
        String vendor = null;
        // Numeric device attributes default to 0 and vibrator to false when absent or unparsable.
        int firmwareVersion = 0;
        int widgetImageHeight = 0;
        int widgetImageWidth = 0;
        boolean vibrator = false;
        int layoutSupport = 0;

        for(int i=0; i<xpp.getAttributeCount();i++) {

            String attr = xpp.getAttributeName(i);
            if(attr.equals("model")) {
                model = xpp.getAttributeValue(i);
            } else if(attr.equals("type")) {
                type = xpp.getAttributeValue(i);
            } else if(attr.equals("subtype")) {
                subtype = xpp.getAttributeValue(i);
            } else if(attr.equals("marketing_name")) {
                marketingName = xpp.getAttributeValue(i);
            } else if(attr.equals("vendor")) {
                vendor = xpp.getAttributeValue(i);
            } else if(attr.equals("firmware_version")) {
                try {
                    // Unlike the host_app attributes there is no empty check, so
                    // firmware_version="" throws NumberFormatException, is reported, and leaves 0.
                    firmwareVersion = Integer.parseInt(
                            xpp.getAttributeValue(i));
                } catch (NumberFormatException e) {
                    Analytics.getInstance().sendCaughtException(e);
                }
            } else if(attr.equals("widget_image_height")) {
                try {
                    widgetImageHeight = Integer.parseInt(
                            xpp.getAttributeValue(i));
                } catch (NumberFormatException e) {
                    Analytics.getInstance().sendCaughtException(e);
                }
            } else if(attr.equals("widget_image_width")) {
                try {
                    widgetImageWidth = Integer.parseInt(
                            xpp.getAttributeValue(i));
                } catch (NumberFormatException e) {
                    Analytics.getInstance().sendCaughtException(e);
                }
            } else if(attr.equals("vibrator")) {
                try {
                    // Any nonzero integer counts as present: "1", "2" and "-1" all give true, "0"
                    // gives false, and "true" fails to parse and leaves false.
                    if(Integer.parseInt(xpp.getAttributeValue(i))==0) {
                        vibrator = false;
                    } else {
                        vibrator = true;
                    }
                } catch (NumberFormatException e) {
                    Analytics.getInstance().sendCaughtException(e);
                }
            } else if(attr.equals("layout_support")) {
                try {
                    layoutSupport = Integer.parseInt(xpp.getAttributeValue(i));
                } catch (NumberFormatException e) {
                    Analytics.getInstance().sendCaughtException(e);
                }
            }
        }

        HostAppAefConfig.Device device;

        // addDevice returns the Device that displays, leds, sensors and inputs parsed below are
        // attached to.
        device = hostApp.addDevice(model, type, subtype,
                marketingName, vendor, firmwareVersion,
                widgetImageHeight, widgetImageWidth,
                vibrator, layoutSupport);
        // Parsing resumes from the event after the device start tag.
        continueParseDevice(xpp, device);
    }

    /**
     * @param xpp
     * @param device
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void continueParseDevice(XmlPullParser xpp,
            Device device) throws XmlPullParserException, IOException {
        int eventType = xpp.next();
        // The loop ends at the closing device tag, which is the event parseDevices sees next when
        // it resumes.
        while(!(eventType == XmlPullParser.END_DOCUMENT
                || (eventType == XmlPullParser.END_TAG && xpp.getName().equals("device")))) {

            // The four section checks are independent; each section method consumes up to its own
            // closing tag, so after it returns the current event is that closing tag and none of
            // the later checks match it.
            if(eventType == XmlPullParser.START_TAG && xpp.getName().equals("displays")) {
                parseDisplays(xpp, device);
            }

            if(eventType == XmlPullParser.START_TAG && xpp.getName().equals("leds")) {
                parseLeds(xpp, device);
            }

            if(eventType == XmlPullParser.START_TAG && xpp.getName().equals("sensors")) {
                parseSensors(xpp, device);
            }

            // The section holding keypad elements is named input, and parseInputs stops at the
            // matching closing input tag.
            if(eventType == XmlPullParser.START_TAG && xpp.getName().equals("input")) {
                parseInputs(xpp, device);
            }

            eventType = xpp.next();
        }
    }

    /**
     * @param xpp
     * @param device
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void parseDisplays(XmlPullParser xpp, Device device)
            throws XmlPullParserException, IOException {
        // displays
        int eventType = xpp.next();
        // Stops at the closing displays tag; a display element nested anywhere inside is handed to
        // parseDisplay.
        while(!(eventType == XmlPullParser.END_DOCUMENT
                || (eventType == XmlPullParser.END_TAG && xpp.getName().equals("displays")))) {
            if(eventType == XmlPullParser.START_TAG && xpp.getName().equals("display")) {
                parseDisplay(xpp, device);
            }

            eventType = xpp.next();
        }
    }

    /**
     * @param xpp
     * @param device
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void parseDisplay(XmlPullParser xpp, Device device)
            throws XmlPullParserException, IOException {
        // Every display attribute defaults to 0 or false when absent or unparsable.
        int displaywidth = 0;
        int displayheight = 0;
        int colors = 0;
        int refreshRate = 0;
        int latency = 0;
        boolean supportsLowPower = false;
        boolean tapTouch = false;
        boolean motionTouch = false;
        // All boolean attributes here use the same rule: 0 is false and any other integer is true.
        boolean isEmulated = false; // default is false
        int menuItems = 0;

        for(int i=0; i<xpp.getAttributeCount();i++) {
            String attr = xpp.getAttributeName(i);
            if(attr.equals("display_width")) {
                try {
                    displaywidth = Integer.parseInt(
                            xpp.getAttributeValue(i));
                } catch (NumberFormatException e) {
                    Analytics.getInstance().sendCaughtException(e);
                }
            } else if(attr.equals("display_height")) {
                try {
                    displayheight = Integer.parseInt(
                            xpp.getAttributeValue(i));
                } catch (NumberFormatException e) {
                    Analytics.getInstance().sendCaughtException(e);
                }
            } else if(attr.equals("colors")) {
                try {
                    colors = Integer.parseInt(
                            xpp.getAttributeValue(i));
                } catch (NumberFormatException e) {
                    Analytics.getInstance().sendCaughtException(e);
                }
            } else if(attr.equals("refresh_rate")) {
                try {
                    refreshRate = Integer.parseInt(
                            xpp.getAttributeValue(i));
                } catch (NumberFormatException e) {
                    Analytics.getInstance().sendCaughtException(e);
                }
            } else if(attr.equals("latency")) {
                try {
                    latency = Integer.parseInt(
                            xpp.getAttributeValue(i));
                } catch (NumberFormatException e) {
                    Analytics.getInstance().sendCaughtException(e);
                }
            } else if(attr.equals("tap_touch")) {
                try {
                    if(Integer.parseInt(xpp.getAttributeValue(i))==0) {
                        tapTouch = false;
                    } else {
                        tapTouch = true;
                    }
                } catch (NumberFormatException e) {
                    Analytics.getInstance().sendCaughtException(e);
                }
            } else if(attr.equals("motion_touch")) {
                try {
                    if(Integer.parseInt(xpp.getAttributeValue(i))==0) {
                        motionTouch = false;
                    } else {
                        motionTouch = true;
                    }
                } catch (NumberFormatException e) {
                    Analytics.getInstance().sendCaughtException(e);
                }
            } else if(attr.equals("is_emulated")) {
                try {
                    if(Integer.parseInt(xpp.getAttributeValue(i))==0) {
                        isEmulated = false;
                    } else {
                        isEmulated = true;
                    }
                } catch (NumberFormatException e) {
                    Analytics.getInstance().sendCaughtException(e);
                }
            } else if(!isEmulated && attr.equals("menu_items")) {
                try {
                    menuItems = Integer.parseInt(
                            xpp.getAttributeValue(i));
                } catch (NumberFormatException e) {
                    Analytics.getInstance().sendCaughtException(e);
                }
            } else if(attr.equals("supports_low_power")) {
                try {
                    if(Integer.parseInt(xpp.getAttributeValue(i)) == 0) {
                        supportsLowPower = false;
                    } else {
                        supportsLowPower = true;
                    }
                } catch (NumberFormatException e) {
                    Analytics.getInstance().sendCaughtException(e);
                }
            }
        }

        HostAppAefConfig.Device.Display display;
        // addDisplay returns the Display that widgets parsed below are attached to.
        display = device.addDisplay(displaywidth, displayheight,
                colors, refreshRate, latency, tapTouch, motionTouch,
                isEmulated, menuItems, supportsLowPower);
        // Resumes after the display start tag and stops at the closing display tag.
        continueParseDisplay(xpp, display);
    }

    /**
     * @param xpp
     * @param display
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void continueParseDisplay(XmlPullParser xpp,
            Display display) throws XmlPullParserException, IOException {
        // widgets
        int eventType = xpp.next();
        // Only widgets sections are acted on inside a display; any other child element is stepped
        // over event by event.
        while(!(eventType == XmlPullParser.END_DOCUMENT
                || (eventType == XmlPullParser.END_TAG && xpp.getName().equals("display")))) {
            // parseWidgets returns positioned on the closing widgets tag, which this loop then
            // steps past.
            if(eventType == XmlPullParser.START_TAG && xpp.getName().equals("widgets")) {
                parseWidgets(xpp, display);
            }

            eventType = xpp.next();
        }
    }

    /**
     * @param xpp
     * @param display
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void parseWidgets(XmlPullParser xpp, Display display)
            throws XmlPullParserException, IOException {
        int eventType = xpp.next();
        // Each widget element found before the closing widgets tag adds one widget to the display.
        while(!(eventType == XmlPullParser.END_DOCUMENT
                || (eventType == XmlPullParser.END_TAG && xpp.getName().equals("widgets")))) {
            if(eventType == XmlPullParser.START_TAG && xpp.getName().equals("widget")) {
                parseWidget(xpp, display);
            }

            eventType = xpp.next();
        }
    }

    /**
     * @param xpp
     * @param display
     */
    private void parseWidget(XmlPullParser xpp, Display display) {

        // parseWidget reads only the attributes of the current start tag and does not advance the
        // parser, so the loop in parseWidgets moves on with its own next() call.
        int cellWidth = 0;
        int cellHeight = 0;
        int maxWidth = 0;
        int maxHeight = 0;
        int displayMode = 0;
        // Used when the widget element has no type attribute; a type of "" is kept as an empty
        // string.
        String type = "Undefined type";

        for(int i=0; i<xpp.getAttributeCount();i++) {
            String attr = xpp.getAttributeName(i);
            if(attr.equals("cell_width")) {
                // The current value is passed as the fallback, so an unparsable cell_width keeps
                // 0.
                cellWidth = parseInt(xpp, i, cellWidth);
            } else if(attr.equals("cell_height")) {
                cellHeight = parseInt(xpp, i, cellHeight);
            } else if(attr.equals("max_width")) {
                maxWidth = parseInt(xpp, i, maxWidth);
            } else if(attr.equals("max_height")) {
                maxHeight = parseInt(xpp, i, maxHeight);
            } else if(attr.equals("display_mode")) {
                displayMode = parseInt(xpp, i, displayMode);
            } else if(attr.equals("type")) {
                type = xpp.getAttributeValue(i);
            }
        }
        // A widget is added even when none of its attributes are present, with all numbers 0 and
        // the default type.
        display.addWidget(
                cellWidth, cellHeight, maxWidth,
                maxHeight, displayMode, type
                );
    }

    /**
     * @param xpp
     * @param i
     * @param defaultValue
     * @return
     */
    private int parseInt(XmlPullParser xpp, int i, final int defaultValue) {
        // Returns the attribute at index i as an int, or defaultValue if it does not parse; "12"
        // gives 12, while "12px" or "" gives defaultValue after the error is reported.
        int value;
        try {
            value = Integer.parseInt(xpp.getAttributeValue(i));
        } catch (NumberFormatException e) {
            value = defaultValue;
            Analytics.getInstance().sendCaughtException(e);
        }
        return value;

    }

    /**
     * @param xpp
     * @param device
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void parseLeds(XmlPullParser xpp, Device device)
            throws XmlPullParserException, IOException {
        // leds
        int eventType = xpp.next();
        // Each led element inside the leds section becomes one LED on the device, in document
        // order.
        while(!(eventType == XmlPullParser.END_DOCUMENT
                || (eventType == XmlPullParser.END_TAG && xpp.getName().equals("leds")))) {
            if(eventType == XmlPullParser.START_TAG && xpp.getName().equals("led")) {
                parseLed(xpp, device);
            }

            eventType = xpp.next();
        }
    }

    /**
     * @param xpp
     * @param device
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void parseLed(XmlPullParser xpp, Device device)
            throws XmlPullParserException, IOException {
        // A led with no colors attribute, or one that does not parse, is still added with 0
        // colors.
        int colors = 0;

        for(int i=0; i<xpp.getAttributeCount();i++) {
            String attr = xpp.getAttributeName(i);
            if(attr.equals("colors")) {
                colors = parseInt(xpp, i, colors);
            }
        }
        // One addLed call per led element, so repeated identical led elements give repeated
        // entries.
        device.addLed(colors);
    }

    /**
     * @param xpp
     * @param device
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void parseSensors(XmlPullParser xpp, Device device)
            throws XmlPullParserException, IOException {
        // sensors
        int eventType = xpp.next();
        // Each sensor element before the closing sensors tag is handed to parseSensor.
        while(!(eventType == XmlPullParser.END_DOCUMENT
                || (eventType == XmlPullParser.END_TAG && xpp.getName().equals("sensors")))) {
            if(eventType == XmlPullParser.START_TAG && xpp.getName().equals("sensor")) {
                parseSensor(xpp, device);
            }

            eventType = xpp.next();
        }
    }

    /**
     * @param xpp
     * @param device
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void parseSensor(XmlPullParser xpp, Device device)
            throws XmlPullParserException, IOException {
        // String attributes stay null when absent, numbers stay 0 or 0.0, and sensor_interrupt
        // stays false.
        String sensorType = null;
        double resolution = 0.0;
        int minimumDelay = 0;
        double maximumRange = 0.0;
        String name = null;
        int sensorId = 0;
        boolean sensorInterrupt = false;

        for(int i=0; i<xpp.getAttributeCount();i++) {
            String attr = xpp.getAttributeName(i);
            if(attr.equals("sensor_type")) {
                try {
                    sensorType = xpp.getAttributeValue(i);
                } catch (NumberFormatException e) {
                    Analytics.getInstance().sendCaughtException(e);
                }
            } else if(attr.equals("resolution")) {
                try {
                    // Double.parseDouble accepts forms such as "0.5" and "1e3"; text that does not
                    // parse leaves 0.0.
                    resolution = Double.parseDouble(xpp.getAttributeValue(i));
                } catch (NumberFormatException e) {
                    Analytics.getInstance().sendCaughtException(e);
                }
            } else if(attr.equals("minimum_delay")) {
                try {
                    minimumDelay = Integer.parseInt(
                            xpp.getAttributeValue(i));
                } catch (NumberFormatException e) {
                    Analytics.getInstance().sendCaughtException(e);
                }
            } else if(attr.equals("maximum_range")) {
                try {
                    maximumRange = Double.parseDouble(xpp.getAttributeValue(i));
                } catch (NumberFormatException e) {
                    Analytics.getInstance().sendCaughtException(e);
                }
            } else if(attr.equals("name")) {
                name = xpp.getAttributeValue(i);
            } else if(attr.equals("sensor_id")) {
                try {
                    sensorId = Integer.parseInt(xpp.getAttributeValue(i));
                } catch (NumberFormatException e) {
                    Analytics.getInstance().sendCaughtException(e);
                }
            } else if(attr.equals("sensor_interrupt")) {
                try {
                    // Same rule as the other flags: 0 is false, any other integer is true.
                    if(Integer.parseInt(xpp.getAttributeValue(i))==0) {
                        sensorInterrupt = false;
                    } else {
                        sensorInterrupt = true;
                    }
                } catch (NumberFormatException e) {
                    Analytics.getInstance().sendCaughtException(e);
                }
            }
        }

        // The sensor is added even if sensor_type or name is missing, in which case those values
        // are null.
        device.addSensor(sensorType, resolution,
                minimumDelay, maximumRange, name, sensorId,
                sensorInterrupt);
    }


    /**
     * @param xpp
     * @param device
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void parseInputs(XmlPullParser xpp, Device device)
            throws XmlPullParserException, IOException {
        // input
        int eventType = xpp.next();
        // Only keypad elements are taken from the input section; any other child element is
        // stepped over.
        while(!(eventType == XmlPullParser.END_DOCUMENT
                || (eventType == XmlPullParser.END_TAG && xpp.getName().equals("input")))) {
            if(eventType == XmlPullParser.START_TAG && xpp.getName().equals("keypad")) {
                parseInput(xpp, device);
            }

            eventType = xpp.next();
        }
    }

    /**
     * @param xpp
     * @param device
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void parseInput(XmlPullParser xpp, Device device)
            throws XmlPullParserException, IOException {
        // The keypad identifier is read from the type attribute and stays null if that attribute
        // is absent.
        String keypadId = null;
        boolean isEnabled = false;

        for(int i=0; i<xpp.getAttributeCount();i++) {
            String attr = xpp.getAttributeName(i);
            if(attr.equals("type")) {
                try {
                    keypadId = xpp.getAttributeValue(i);
                } catch (NumberFormatException e) {
                    Analytics.getInstance().sendCaughtException(e);
                }
            } else if(attr.equals("is_enabled")) {
                try {
                    // Unlike the other flags, only positive values enable the keypad: "1" gives
                    // true, while "0" and "-1" give false.
                    if(Integer.parseInt(xpp.getAttributeValue(i))>0) {
                        isEnabled = true;
                    } else {
                        isEnabled = false;
                    }
                } catch (NumberFormatException e) {
                    Analytics.getInstance().sendCaughtException(e);
                }
            }
        }

        // One input entry is added per keypad element, even when it has no attributes.
        device.addInput(keypadId, isEnabled);
    }

}

package com.velnenor.smartconnect.hostapp.protocol;

/**
 * Resource for displaying a text string with one font from a predefined
 * set of fonts.
 * <p/>
 * Multiple ResourceString can be combined together to create text
 * blocks with different styles, for example different font sizes.
 * <p/>
 * The resource has information about how text should be aligned in the
 * x and y directions, but it does not specify its absolute position.
 */
public class ResourceString extends CostanzaResource {

    /** Horizontal align, left side index of the string to be drawn. */
    public static final int HORIZONTAL_ALIGN_LEFT_INDEX = 0;
    /** Horizontal align, center index of the string to be drawn. */
    public static final int HORIZONTAL_ALIGN_CENTER_INDEX = 1;
    /** Horizontal align, right side index of the string to be drawn. */
    public static final int HORIZONTAL_ALIGN_RIGHT_INDEX = 2;

    /** Vertical align, top index of the string to be drawn. */
    public static final int VERTICAL_ALIGN_TOP_INDEX = 0;
    /** Vertical align, center index of the string to be drawn. */
    public static final int VERTICAL_ALIGN_CENTER_INDEX = 1;
    /** Vertical align, bottom index of the string to be drawn. */
    public static final int VERTICAL_ALIGN_BOTTOM_INDEX = 2;

    /** Text size from which the normal font is used. */
    public static final int TEXT_SIZE_NORMAL = 18;
    /** Text size from which the large font is used. */
    public static final int TEXT_SIZE_LARGE = 24;

    /** Small regular font. */
    public static final int CID_FONT_SMALL_REGULAR = 0x00000000;
    /** Small bold font. */
    public static final int CID_FONT_SMALL_BOLD = 0x00000001;
    /** Normal regular font. */
    public static final int CID_FONT_NORMAL_REGULAR = 0x00000002;
    /** Normal bold font. */
    public static final int CID_FONT_NORMAL_BOLD = 0x00000003;
    /** Large regular font. */
    public static final int CID_FONT_LARGE_REGULAR = 0x00000004;
    /** Large bold font. */
    public static final int CID_FONT_LARGE_BOLD = 0x00000005;

    /** Which font to use for this string resource. */
    private int mFontCid;
    /** The string to display. */
    private String mText;
    /** Text color of the text. */
    private int mTextColor;
    /** Text size of the text. */
    private byte mTextSize;
    /** Width of the text. */
    private int mWidth;
    /** Height of the text. */
    private int mHeight;
    /** The text symbols position in the box. */
    private int mTextHAlignment;
    /** The text symbols position in the box. */
    private int mTextVAlignment;

    /**
     * Constructor that creates a ResourceString.
     *
     * @param cid
     *            Cid of the resource.
     * @param messageId
     *            Id of the protocol message.
     */
    public ResourceString(final int cid, final int messageId) {
        // Type code 1 marks a string resource.
        super(cid, messageId);

        // Resource type: string
        this.cidType = CidTypes.RESOURCE_STRING;
    }

    /**
     * @return Holds the strings bounding box's width.
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * @param width
     *            Holds the strings bounding box's width.
     */
    public void setWidth(final int width) {
        this.mWidth = width;
    }

    /**
     * @return Holds the strings bounding box's height.
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * @param height
     *            Holds the strings bounding box's height.
     */
    public void setHeight(final int height) {
        this.mHeight = height;
    }

    /**
     * @return The string to be displayed.
     */
    public String getText() {
        return mText;
    }

    /**
     * @param text
     *            The string to be displayed.
     */
    public void setText(final String text) {
        this.mText = text;
    }

    /**
     * @return The text color used for the text.
     */
    public int getTextColor() {
        return mTextColor;
    }

    /**
     * @param textColor
     *            The text color used for the text.
     */
    public void setTextColor(final int textColor) {
        this.mTextColor = textColor;
    }

    /**
     * @return Text size of the text.
     */
    public int getTextSize() {
        // The stored byte widens back to int, so only sizes from -128 to 127 read back unchanged.
        // For example, setTextSize(200) reads back as -56.
        return mTextSize;
    }

    /**
     * @param textSize
     *            Text size of the text.
     */
    public void setTextSize(final int textSize) {
        // The size is narrowed to a byte for storage, but the font below is chosen from the full
        // int argument.
        this.mTextSize = (byte)textSize;
        // The thresholds match TEXT_SIZE_NORMAL (18) and TEXT_SIZE_LARGE (24). 17 gives the small
        // font, 18 to 23 the normal one, and 24 or more the large one. Only regular fonts are
        // picked here; the bold cids are never set in this class.
        if (textSize < TEXT_SIZE_NORMAL) {
            this.mFontCid = CID_FONT_SMALL_REGULAR;
        } else if (textSize < TEXT_SIZE_LARGE) {
            this.mFontCid = CID_FONT_NORMAL_REGULAR;
        } else {
            this.mFontCid = CID_FONT_LARGE_REGULAR;
        }
    }

    /**
     * @return Which font to use for this string resource.
     */
    public int getFontCid() {
        // Set only by setTextSize. Before that call it is 0, which equals CID_FONT_SMALL_REGULAR.
        return mFontCid;
    }


    /**
     * @return The string's horizontal text alignment.
     */
    public int getHorizontalAlignment() {
        return mTextHAlignment;
    }

    /**
     * Sets the horizontal align of the text.
     *
     * @param hAlignment
     *            The string's horizontal text alignment. 0 is left, 1 is
     *            center, 2 is right.
     */
    public void setHorizontalAlignment(final int hAlignment) {
        // Not range-checked. Values outside the 0 to 2 index constants are stored as given.
        this.mTextHAlignment = hAlignment;
    }

    /**
     * @return The strings vertical text alignment.
     */
    public int getVerticalAlignment() {
        return mTextVAlignment;
    }

    /**
     * Sets the vertical align of the text.
     *
     * @param vAlignment
     *            Specify the strings vertical text alignment. 0 is top, 1 is
     *            center, 2 is bottom.
     */
    public void setVerticalAlignment(final int vAlignment) {
        // Stored unchecked as well. The default 0 means top.
        this.mTextVAlignment = vAlignment;
    }
}

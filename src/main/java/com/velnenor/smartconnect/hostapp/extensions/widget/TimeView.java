package com.velnenor.smartconnect.hostapp.extensions.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

/**
 * A view for one time or date item of a clock in an extension layout, made for the
 * com.sonyericsson.extras.liveware.aef.widget.TimeView tag. Each state of the item (for example
 * each of the 60 seconds) is one image on the accessory, rendered from the background (a level
 * list with one level per state, or a bitmap rotated one step per state) or from the text of the
 * state.
 * <p>
 * Attributes, looked up by name in the package of the layout: timeType (enum, the ordinal of
 * {@link TimeType}), textArray (the texts of the states), template (format of the number of a
 * state, for example "%02d"), textSize (a dimension, or match_parent to fill the view height) and
 * fontPath (a font in the assets of the package).
 */
public class TimeView extends TextView {

    /**
     * The time and date items. Digit1 is the ones digit, except for DaysOfYear where Digit1 is
     * the hundreds and Digit3 the ones digit. The XML enum value of timeType is the ordinal.
     */
    public enum TimeType {
        Seconds(60, 0),
        SecondsDigit1(10, 0),
        SecondsDigit2(6, 0),
        Constant(1, 0),
        Minutes(60, 0),
        MinutesDigit1(10, 0),
        MinutesDigit2(6, 0),
        Hours(24, 0),
        HoursDigit1(10, 0),
        HoursDigit2(3, 0),
        /** The hour hand position: five steps per hour over twelve hours. */
        HoursFine(60, 0),
        AmPm(2, 0),
        DaysOfWeek(7, 0),
        DaysOfMonth(31, 1),
        DaysOfMonthDigit1(10, 0),
        DaysOfMonthDigit2(4, 0),
        DaysOfYear(366, 1),
        DaysOfYearDigit1(4, 0),
        DaysOfYearDigit2(10, 0),
        DaysOfYearDigit3(10, 0),
        Months(12, 1),
        MonthsDigit1(10, 0),
        MonthsDigit2(2, 0),
        YearsDigit1(10, 0),
        YearsDigit2(10, 0),
        YearsDigit3(10, 0),
        YearsDigit4(10, 0);

        private final int mStateCount;
        private final int mFirstValue;

        TimeType(int stateCount, int firstValue) {
            mStateCount = stateCount;
            mFirstValue = firstValue;
        }
    }

    /**
     * Attribute names, resolved to ids of the layout's package by {@link StyleHelper}.
     */
    private enum StyledAttributes {
        textSize, textArray, timeType, template, fontPath
    }

    private final TimeType mTimeType;
    private final CharSequence[] mTextArray;
    private final String mTemplate;
    private final boolean mTextSizeMatchParent;

    public TimeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        int[] styledAttrs = StyleHelper.getStyledAttributes(context, StyledAttributes.values());
        TypedArray a = context.obtainStyledAttributes(attrs, styledAttrs);

        int timeType = a.getInt(getIndex(context, styledAttrs, StyledAttributes.timeType),
                TimeType.Constant.ordinal());
        mTimeType = timeType >= 0 && timeType < TimeType.values().length
                ? TimeType.values()[timeType] : TimeType.Constant;
        mTextArray = a.getTextArray(getIndex(context, styledAttrs, StyledAttributes.textArray));
        mTemplate = a.getString(getIndex(context, styledAttrs, StyledAttributes.template));

        TypedValue textSize = a.peekValue(getIndex(context, styledAttrs, StyledAttributes.textSize));
        mTextSizeMatchParent = textSize != null && textSize.type != TypedValue.TYPE_DIMENSION
                && textSize.data == ViewGroup.LayoutParams.MATCH_PARENT;
        if (textSize != null && textSize.type == TypedValue.TYPE_DIMENSION) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.getDimension(
                    context.getResources().getDisplayMetrics()));
        }

        String fontPath = a.getString(getIndex(context, styledAttrs, StyledAttributes.fontPath));
        if (fontPath != null) {
            setTypeface(Typeface.createFromAsset(context.getAssets(), fontPath));
        }
        a.recycle();

        // Without a text or a background, the view is sized for its longest state text.
        if (TextUtils.isEmpty(getText()) && getBackground() == null) {
            CharSequence longest = "";
            for (CharSequence text : getTextResArray()) {
                if (text.length() > longest.length()) {
                    longest = text;
                }
            }
            setText(longest);
        }
    }

    /**
     * Gives the index in the TypedArray of an attribute, as StyleHelper returns the ids sorted.
     */
    static int getIndex(Context context, int[] styledAttrs, Enum<?> attr) {
        int id = context.getResources().getIdentifier(attr.name(), "attr",
                context.getPackageName());
        return Arrays.binarySearch(styledAttrs, id);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mTextSizeMatchParent
                && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            float height = MeasureSpec.getSize(heightMeasureSpec);
            if (getTextSize() != height) {
                setIncludeFontPadding(false);
                setTextSize(TypedValue.COMPLEX_UNIT_PX, height);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public TimeType getTimeType() {
        return mTimeType;
    }

    /**
     * @return the number of different images this item shows, one per state
     */
    public int getTimeStateCount() {
        return mTimeType.mStateCount;
    }

    /**
     * Gives the text of each state, in state order: the textArray attribute if set, else the
     * weekday and am/pm names of the current locale, or the number of each state formatted with
     * the template. A constant has its own text as its only state.
     */
    public CharSequence[] getTextResArray() {
        if (mTextArray != null) {
            return mTextArray;
        }
        CharSequence[] texts = new CharSequence[getTimeStateCount()];
        DateFormatSymbols symbols = DateFormatSymbols.getInstance();
        for (int state = 0; state < texts.length; state++) {
            int value = mTimeType.mFirstValue + state;
            switch (mTimeType) {
                case Constant:
                    texts[state] = getText();
                    break;
                case AmPm:
                    texts[state] = symbols.getAmPmStrings()[state];
                    break;
                case DaysOfWeek:
                    // Calendar numbers the weekdays from 1, Sunday first.
                    texts[state] = symbols.getShortWeekdays()[state + 1];
                    break;
                default:
                    texts[state] = mTemplate != null
                            ? String.format(Locale.getDefault(), mTemplate, value)
                            : String.valueOf(value);
                    break;
            }
        }
        return texts;
    }
}

/*
 * Turns a TimeView into a single clock item. The item's type comes from the view's time type. Its
 * image cid is one rendered image when the view has one state and an image range otherwise. Its
 * type also sets the control's update interval. Unlike PositionedControl, generateResources does
 * not add a shifter cid to outCids; the clock item is kept and read through getClockItem, which
 * TimeGroupControl gathers into its clock resource. In low-power states, seconds views render
 * transparent unless secondly updates are allowed.
 */
package com.velnenor.smartconnect.hostapp.costanza.uicontrol;

import com.velnenor.smartconnect.hostapp.costanza.res.CostanzaResourceProvider;
import com.velnenor.smartconnect.hostapp.costanza.res.ImageResourceProvider.TargetColorMode;
import com.velnenor.smartconnect.hostapp.costanza.uicontrol.WidgetControl.AccessoryState;
import com.velnenor.smartconnect.hostapp.extensions.widget.TimeView;
import com.velnenor.smartconnect.hostapp.extensions.widget.TimeView.TimeType;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;
import com.velnenor.smartconnect.hostapp.protocol.ResourceClockItem;
import com.velnenor.smartconnect.hostapp.protocol.ResourceClockItem.ClockItemTypes;
import com.velnenor.smartconnect.hostapp.protocol.ResourceSubCid;

import java.util.List;

public class TimeControl extends TextControl {

    private final TimeView mTimeView;
    /**
     * Stays null until the first dirty generateResources pass. It is replaced on each later dirty
     * pass.
     */
    private ResourceClockItem mClockItem;

    public TimeControl(TimeView view, boolean isClickable) {
        super(view, isClickable);
        mTimeView = view;
    }

    @Override
    protected void generateResources(CostanzaResourceProvider resProvider,
            List<CostanzaResource> newResources, List<Integer> outCids,
            List<ResourceSubCid> outSubCids) {
        // The touch control is generated on every pass, even when nothing else is rebuilt.
        generateTouchControl(resProvider, newResources, outCids, outSubCids);

        if (mIsDirty) {
            final ResourceClockItem clockItem = new ResourceClockItem();
            clockItem.setType(getItemType(mTimeView.getTimeType()));
            // With one time state, the cid comes from getPositionedCid, which is TextControl's
            // rendered text image. With more states, the provider builds an image range for this
            // control using the same target color mode.
            if (mTimeView.getTimeStateCount() == 1) {
                clockItem.setCid(getPositionedCid(newResources, resProvider));
            } else {
                clockItem.setCid(resProvider.getImageRange(newResources, this, getTargetColorMode()));
            }

            mClockItem = clockItem;
            // The interval follows the mapped type. For example, SecondsDigit2 maps to
            // eCLOCK_ITEM_TIME_SECONDS_TENS and gives 1000, Minutes gives 60000, and Constant maps
            // to eCLOCK_ITEM_NONE and gives Integer.MAX_VALUE.
            setUpdateInterval(getUpdateInterval(clockItem.getType()));
        }
    }

    @Override
    protected TargetColorMode getTargetColorMode() {
        final AccessoryState state = getTargetState();

        // This applies only while the inherited flag disallows secondly updates in low-power mode.
        // Non-seconds types, and seconds types in any other state, fall through to the superclass
        // mode.
        if (!mIsSecondlyUpdatesAllowedInLpMode) {
            switch(mTimeView.getTimeType()) {
                case Seconds:
                case SecondsDigit1:
                case SecondsDigit2:
                    // For example, a SecondsDigit1 view in state LowPowerOnline returns
                    // Transparent. The same view in any state other than the two low-power ones
                    // returns super's mode.
                    switch(state) {
                        case LowPowerOffline:
                        case LowPowerOnline:
                            // Second digits cannot be updated in LP mode.
                            return TargetColorMode.Transparent;
                        default:
                            break;
                    }
                    break;
                default:
                    //noop
            }
        }
        return super.getTargetColorMode();
    }

    /**
     * The interval is in milliseconds, as the once-per-minute default of 60000 shows.
     */
    private int getUpdateInterval(ResourceClockItem.ClockItemTypes type) {
        // Contains an interval large enough for any update to occur for this
        // new image type.
        final int interval;

        switch(type) {
            case eCLOCK_ITEM_NONE:
                // This is 2147483647 ms, about 24.8 days. Constant views and any unmapped time
                // type land here.
                interval = Integer.MAX_VALUE;
                break;
            case eCLOCK_ITEM_TIME_SECONDS:
            case eCLOCK_ITEM_TIME_SECONDS_ONES:
            case eCLOCK_ITEM_TIME_SECONDS_TENS:
                interval = 1000;
                break;
            default:
                // Most cases will at least update on a minute boundary. So
                // set the default update frequency to once per minute.
                interval = 60000;
                break;
        }
        return interval;
    }

    /**
     * Maps each listed TimeView type to its protocol clock item type, and anything unlisted to
     * eCLOCK_ITEM_NONE. Digit numbering differs by field: Seconds, Minutes, Hours, DaysOfMonth,
     * Months and Years count Digit1 as ones, but DaysOfYear counts Digit1 as hundreds and Digit3
     * as ones.
     */
    private ClockItemTypes getItemType(TimeType timeType) {
        final ClockItemTypes res;

        switch (timeType) {
            case Seconds:                       res = ClockItemTypes.eCLOCK_ITEM_TIME_SECONDS; break;
            case SecondsDigit1:                 res = ClockItemTypes.eCLOCK_ITEM_TIME_SECONDS_ONES; break;
            case SecondsDigit2:                 res = ClockItemTypes.eCLOCK_ITEM_TIME_SECONDS_TENS; break;
            case Constant:                      res = ClockItemTypes.eCLOCK_ITEM_NONE; break;
            case Minutes:                       res = ClockItemTypes.eCLOCK_ITEM_TIME_MINUTES; break;
            case MinutesDigit1:                 res = ClockItemTypes.eCLOCK_ITEM_TIME_MINUTES_ONES; break;
            case MinutesDigit2:                 res = ClockItemTypes.eCLOCK_ITEM_TIME_MINUTES_TENS; break;
            case Hours:                         res = ClockItemTypes.eCLOCK_ITEM_TIME_HOURS; break;
            case HoursDigit1:                   res = ClockItemTypes.eCLOCK_ITEM_TIME_HOURS_ONES; break;
            case HoursDigit2:                   res = ClockItemTypes.eCLOCK_ITEM_TIME_HOURS_TENS; break;
            case HoursFine:                     res = ClockItemTypes.eCLOCK_ITEM_TIME_HOURS_PARTIAL; break;
            case AmPm:                          res = ClockItemTypes.eCLOCK_ITEM_TIME_AMPM; break;
            case DaysOfWeek:                    res = ClockItemTypes.eCLOCK_ITEM_DATE_DAY_OF_WEEK; break;
            case DaysOfMonth:                   res = ClockItemTypes.eCLOCK_ITEM_DATE_DAY; break;
            case DaysOfMonthDigit1:             res = ClockItemTypes.eCLOCK_ITEM_DATE_DAY_ONES; break;
            case DaysOfMonthDigit2:             res = ClockItemTypes.eCLOCK_ITEM_DATE_DAY_TENS; break;
            case DaysOfYear:                    res = ClockItemTypes.eCLOCK_ITEM_DATE_YEARDAY; break;
            case DaysOfYearDigit1:              res = ClockItemTypes.eCLOCK_ITEM_DATE_YEARDAY_HUNDREDS; break;
            case DaysOfYearDigit2:              res = ClockItemTypes.eCLOCK_ITEM_DATE_YEARDAY_TENS; break;
            case DaysOfYearDigit3:              res = ClockItemTypes.eCLOCK_ITEM_DATE_YEARDAY_ONES; break;
            case Months:                        res = ClockItemTypes.eCLOCK_ITEM_DATE_MONTH; break;
            case MonthsDigit1:                  res = ClockItemTypes.eCLOCK_ITEM_DATE_MONTH_ONES; break;
            case MonthsDigit2:                  res = ClockItemTypes.eCLOCK_ITEM_DATE_MONTH_TENS; break;
            case YearsDigit1:                   res = ClockItemTypes.eCLOCK_ITEM_DATE_YEAR_ONES; break;
            case YearsDigit2:                   res = ClockItemTypes.eCLOCK_ITEM_DATE_YEAR_TENS; break;
            case YearsDigit3:                   res = ClockItemTypes.eCLOCK_ITEM_DATE_YEAR_HUNDREDS; break;
            case YearsDigit4:                   res = ClockItemTypes.eCLOCK_ITEM_DATE_YEAR_THOUSANDS; break;

            default:
                res = ClockItemTypes.eCLOCK_ITEM_NONE;
                break;
        }
        return res;
    }

    /**
     * Returns the item built on the last dirty pass, or null before any dirty pass.
     */
    public ResourceClockItem getClockItem() {
        return mClockItem;
    }

    public TimeView getTimeView() {
        return mTimeView;
    }

    @Override
    public void allowUpdatesEverySecondInLowPowerMode(boolean allow) {
        super.allowUpdatesEverySecondInLowPowerMode(allow);
    }
}

/*
 * Builds set-time, set-time-zone and set-locale control requests for the accessory and passes them
 * to the message sender. Each request takes a fresh id from the message id provider. The time is
 * sent as local wall-clock milliseconds, with the zone offset sent separately.
 */
package com.velnenor.smartconnect.hostapp.service;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.connection.CostanzaMessageSender;
import com.velnenor.smartconnect.hostapp.costanza.db.MessageIdProvider;
import com.velnenor.smartconnect.hostapp.protocol.ControlMessageSetLocaleReq;
import com.velnenor.smartconnect.hostapp.protocol.ControlMessageSetTimeReq;
import com.velnenor.smartconnect.hostapp.protocol.ControlMessageSetTimeZoneReq;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeAndLocaleSender {

    private final MessageIdProvider mMsgIdProvider;
    private final CostanzaMessageSender mMsgSender;

    public TimeAndLocaleSender(MessageIdProvider msgIdProvider, CostanzaMessageSender msgSender) {
        mMsgIdProvider = msgIdProvider;
        mMsgSender = msgSender;
    }

    public void sendTimeAndTimeZone() {
        Date d = new Date();
        long time = d.getTime();
        // getOffset includes any daylight saving in force at this instant. Example: in a zone at
        // UTC+1 without daylight saving, offset is 3,600,000, so the time sent is epoch
        // milliseconds plus one hour.
        int offset = TimeZone.getDefault().getOffset(time);
        time += offset;

        ControlMessageSetTimeReq timeReq = new ControlMessageSetTimeReq(
                mMsgIdProvider.getNewMessageId());
        timeReq.setTime(time);
        // The time request goes through sendFotaMessages, while the zone and locale requests use
        // sendPrioritized.
        mMsgSender.sendFotaMessages(timeReq);

        ControlMessageSetTimeZoneReq timeZoneReq = new ControlMessageSetTimeZoneReq(
                mMsgIdProvider.getNewMessageId());
        timeZoneReq.setTimeZoneOffset(offset);
        mMsgSender.sendPrioritized(timeZoneReq);

        if (Dbg.v()) {
            Dbg.v("Sent time and time zone update: %s.", d);
        }
    }

    public void sendLocale() {
        ControlMessageSetLocaleReq lr = new ControlMessageSetLocaleReq(
                mMsgIdProvider.getNewMessageId());
        // The default locale is read at each call.
        Locale locale = Locale.getDefault();
        if (Dbg.d()) {
            Dbg.d("Sending Locale: " + locale.toString() + " to accessory");
        }
        lr.setLocale(locale);
        mMsgSender.sendPrioritized(lr);
    }

}

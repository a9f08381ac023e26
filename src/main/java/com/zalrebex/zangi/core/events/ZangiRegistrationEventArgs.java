/*
 * Carries a registration state change together with a SIP status code and its phrase. The fields
 * travel in a fixed order: the event type as Serializable, then the code as an int, then the
 * phrase as a string.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;

/**
 * Registration change, sent with ACTION_REGISTRATION_CHANGED.
 */
public class ZangiRegistrationEventArgs extends ZangiEventArgs {

    private RegistrationEventType eventType;
    private short sipCode;
    private String phrase;

    public ZangiRegistrationEventArgs(RegistrationEventType eventType, short sipCode, String phrase) {
        this.eventType = eventType;
        this.sipCode = sipCode;
        this.phrase = phrase;
    }

    protected ZangiRegistrationEventArgs(Parcel in) {
        eventType = (RegistrationEventType) in.readSerializable();
        // The short is widened to an int for the parcel and narrowed back here. Every short value
        // comes back unchanged; for example, 401 is written and read as 401.
        sipCode = (short) in.readInt();
        phrase = in.readString();
    }

    public RegistrationEventType getEventType() {
        return eventType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(eventType);
        dest.writeInt(sipCode);
        dest.writeString(phrase);
    }

    public static final Creator<ZangiRegistrationEventArgs> CREATOR = new Creator<ZangiRegistrationEventArgs>() {
        @Override
        public ZangiRegistrationEventArgs createFromParcel(Parcel in) {
            return new ZangiRegistrationEventArgs(in);
        }

        @Override
        public ZangiRegistrationEventArgs[] newArray(int size) {
            return new ZangiRegistrationEventArgs[size];
        }
    };
}

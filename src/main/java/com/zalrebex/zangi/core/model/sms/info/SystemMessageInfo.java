package com.zalrebex.zangi.core.model.sms.info;

import com.zalrebex.zangi.core.model.sms.enums.SystemMsgInfoType;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Info of a system message, read from its msgInfo. For an invite offer: the days it stays open,
 * the number of friends to invite and the gift code.
 */
public class SystemMessageInfo {
    private String type;
    private int day;
    private int count;
    private String code;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @JsonIgnore
    public SystemMsgInfoType getEnumType() {
        return SystemMsgInfoType.fromString(type);
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}

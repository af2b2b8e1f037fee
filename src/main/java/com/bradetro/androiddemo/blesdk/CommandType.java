/*
 * Names the message packet command kinds. The constructor discards its number, but each number
 * equals the constant's ordinal, which is what StwBean.setCommandType indexes by.
 */
package com.bradetro.androiddemo.blesdk;

/**
 * 功能描述:消息包命令类型
 */
public enum CommandType {
    BATTERY(0),
    ATOMIZER(1),
    POWER(2),
    VOLTAGE(3),
    TEMPERATURE(4),
    BYPASS(5),
    CUSTOM(6),
    TCR(7),
    SMOKE(8),
    BOOT(9),
    NAME(10),
    VERSION(11),
    BATTERY_DETAIL(12),
    LINE_DATA(13);
    CommandType(int i) {
    }
}

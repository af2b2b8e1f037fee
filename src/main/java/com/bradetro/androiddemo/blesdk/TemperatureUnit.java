/*
 * Maps the two temperature units to the integer codes passed to native code.
 */
package com.bradetro.androiddemo.blesdk;

//温度单位
public enum TemperatureUnit {
    Celsius(0),//摄氏度
    Fahrenheit(1);//华氏度

    private int value;

    TemperatureUnit(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

/*
 * Carries device readings that arrive as raw integers. Setters turn the command, temperature-unit
 * and atomizer codes into enum constants and 0/1 flags into booleans, and store other numbers as
 * given. Battery voltages and line data sit in arrays the bean creates itself, with three and
 * twenty-one slots; setters fill these in place and getters hand them out directly.
 */
package com.bradetro.androiddemo.blesdk;

public class StwBean {
    private CommandType commandType;
    private int power;
    private int temperature;
    private TemperatureUnit temperatureUnit;
    private int voltage;
    private int electric;
    private Atomizer atomizerType;
    private int atomizerResistance;
    private boolean atomizerTcr;
    private int atomizerRate;
    private int atomizerPower;
    private boolean isSmoke;
    private boolean isBoot;
    private int battery;
    private int[] batteryVoltage;
    private int batteryState;
    private int batteryChangingVoltage;
    private int batteryChangingCurrent;
    private int batteryNum;
    private int lineNum;
    /**
     * Fixed at 21 entries; setLineData copies into this array rather than replacing it.
     */
    private int[] lineData = new int[21];
    private int deviceVersion;
    private int softVersion;

    /**
     * Three voltage slots, indexed 0 to 2 by setBatteryVoltage; batteryNum is not used to size
     * this array.
     */
    public StwBean() {
        batteryVoltage = new int[3];
    }

    public CommandType getCommandType() {
        return commandType;
    }

    /**
     * Picks the constant by ordinal, so 0 gives BATTERY and 12 gives BATTERY_DETAIL, and any value
     * outside 0 to 13 throws ArrayIndexOutOfBoundsException. Until this is called, getCommandType
     * returns null.
     */
    public void setCommandType(int commandType) {
        this.commandType = CommandType.values()[commandType];
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public TemperatureUnit getTemperatureUnit() {
        return temperatureUnit;
    }

    /**
     * Indexes TemperatureUnit by ordinal, so a negative code or one past its last constant throws
     * ArrayIndexOutOfBoundsException; the field is null until set.
     */
    public void setTemperatureUnit(int temperatureUnit) {
        this.temperatureUnit = TemperatureUnit.values()[temperatureUnit];
    }

    public int getVoltage() {
        return voltage;
    }

    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }

    public Atomizer getAtomizerType() {
        return atomizerType;
    }

    /**
     * Goes through Atomizer.valueOf, so unknown codes become Ni and do not throw.
     */
    public void setAtomizerType(int atomizerType) {
        this.atomizerType = Atomizer.valueOf(atomizerType);
    }

    public int getAtomizerResistance() {
        return atomizerResistance;
    }

    public void setAtomizerResistance(int atomizerResistance) {
        this.atomizerResistance = atomizerResistance;
    }

    public boolean isAtomizerTcr() {
        return atomizerTcr;
    }

    /**
     * Only exactly 1 counts as true, and 0, 2 or any other value gives false; setSmoke and setBoot
     * follow the same rule.
     */
    public void setAtomizerTcr(int atomizerTcr) {
        this.atomizerTcr = atomizerTcr == 1;
    }

    public boolean isSmoke() {
        return isSmoke;
    }

    public void setSmoke(int smoke) {
        isSmoke = smoke == 1;
    }

    public boolean isBoot() {
        return isBoot;
    }

    public void setBoot(int boot) {
        isBoot = boot == 1;
    }

    public int getLineNum() {
        return lineNum;
    }

    public void setLineNum(int lineNum) {
        this.lineNum = lineNum;
    }

    /**
     * Returns the internal array, so writes through it change this bean.
     */
    public int[] getLineData() {
        return lineData;
    }

    /**
     * Copies element by element. A shorter input leaves the remaining slots with their earlier
     * values, an input longer than 21 throws ArrayIndexOutOfBoundsException after copying the
     * first 21, and null throws NullPointerException.
     */
    public void setLineData(int[] lineData) {
        for (int i = 0; i < lineData.length; i++) {
            this.lineData[i] = lineData[i];
        }
    }

    public int getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(int deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public int getSoftVersion() {
        return softVersion;
    }

    public void setSoftVersion(int softVersion) {
        this.softVersion = softVersion;
    }


    public int getAtomizerRate() {
        return atomizerRate;
    }

    public void setAtomizerRate(int atomizerRate) {
        this.atomizerRate = atomizerRate;
    }

    public int getAtomizerPower() {
        return atomizerPower;
    }

    public void setAtomizerPower(int atomizerPower) {
        this.atomizerPower = atomizerPower;
    }

    /**
     * Returns the internal array, not a copy.
     */
    public int[] getBatteryVoltage() {
        return batteryVoltage;
    }

    /**
     * where must be 0, 1 or 2; any other index throws ArrayIndexOutOfBoundsException.
     */
    public void setBatteryVoltage(int where, int batteryVoltage) {
        this.batteryVoltage[where] = batteryVoltage;
    }

    public int getBatteryState() {
        return batteryState;
    }

    public void setBatteryState(int batteryState) {
        this.batteryState = batteryState;
    }

    public int getBatteryChangingVoltage() {
        return batteryChangingVoltage;
    }

    public void setBatteryChangingVoltage(int batteryChangingVoltage) {
        this.batteryChangingVoltage = batteryChangingVoltage;
    }

    public int getBatteryChangingCurrent() {
        return batteryChangingCurrent;
    }

    public void setBatteryChangingCurrent(int batteryChangingCurrent) {
        this.batteryChangingCurrent = batteryChangingCurrent;
    }

    public int getBatteryNum() {
        return batteryNum;
    }

    public void setBatteryNum(int batteryNum) {
        this.batteryNum = batteryNum;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getElectric() {
        return electric;
    }

    public void setElectric(int electric) {
        this.electric = electric;
    }
}

/*
 * Holds a device's capability settings as plain fields, each with a getter and a setter: boolean
 * switches for the supported modes and managers, integer limits in minimum and maximum pairs, a
 * version, a file size and a list of atomizer codes. Setters store values as given, with no range
 * or pairing checks, so a reader sees exactly what the last caller wrote. Before any setter runs,
 * ints read 0, booleans false and the list null.
 */
package com.bradetro.androiddemo.blesdk;

import java.util.List;

public class BleConfig {


    /**
     * Stored as a single int; no parsing or formatting happens here.
     */
    private int DeviceVersion;

    /**
     * Despite the name, this is held as an int rather than a String.
     */
    private int DeviceName;

    /**
     * Each boolean field from here to SmokePlan is an independent flag. Nothing ties them
     * together, so several modes can be true at once, and FahrenheitModel and CentigradeModel may
     * both be set.
     */
    private boolean PowerMode;

    private boolean TempMode;

    private boolean VoltageMode;

    private boolean ByPassMode;

    private boolean PowerLineModel;

    private boolean TCRModel;

    private boolean BatteryManager;

    private boolean BootManager;

    private boolean DeviceInfoManager;

    private boolean DeviceNameManager;

    private boolean DeviceOADManager;

    private boolean FahrenheitModel;

    private boolean CentigradeModel;

    private boolean SmokePlan;

    /**
     * Held as an int, so a size above Integer.MAX_VALUE cannot be stored; this class fixes no unit
     * for it.
     */
    private int OADBinFileSize;

    /**
     * The Max and Min fields from here on come in pairs. The class does not keep Min at or below
     * Max, so code that reads a range cannot rely on that order.
     */
    private int MaxPower;

    private int MinPower;

    /**
     * Fahrenheit and Centigrade limits are separate fields. Setting one pair neither converts nor
     * updates the other, so both pairs must be written for them to agree.
     */
    private int FahrenheitMaxTemp;

    private int FahrenheitMinTemp;

    private int CentigradeMaxTemp;

    private int CentigradeMinTemp;

    private int MaxVoltage;

    private int MinVoltage;

    /**
     * These limits are distinct from the boolean SmokePlan flag, and changing one leaves the other
     * as it was.
     */
    private int MaxSmokePlan;

    private int MinSmokePlan;

    /**
     * Raw integer codes, not Atomizer constants; Atomizer.valueOf(int) can turn each into a
     * constant, with unknown codes reading as Ni. The list is null until setAtomizerType is
     * called.
     */
    private List<Integer> AtomizerType;

    public void setDeviceVersion(int DeviceVersion) {
        this.DeviceVersion = DeviceVersion;
    }

    public int getDeviceVersion() {
        return this.DeviceVersion;
    }

    public void setDeviceName(int DeviceName) {
        this.DeviceName = DeviceName;
    }

    public int getDeviceName() {
        return this.DeviceName;
    }

    public void setPowerMode(boolean PowerMode) {
        this.PowerMode = PowerMode;
    }

    public boolean getPowerMode() {
        return this.PowerMode;
    }

    public void setTempMode(boolean TempMode) {
        this.TempMode = TempMode;
    }

    public boolean getTempMode() {
        return this.TempMode;
    }

    public void setVoltageMode(boolean VoltageMode) {
        this.VoltageMode = VoltageMode;
    }

    public boolean getVoltageMode() {
        return this.VoltageMode;
    }

    public void setByPassMode(boolean ByPassMode) {
        this.ByPassMode = ByPassMode;
    }

    public boolean getByPassMode() {
        return this.ByPassMode;
    }

    public void setPowerLineModel(boolean PowerLineModel) {
        this.PowerLineModel = PowerLineModel;
    }

    public boolean getPowerLineModel() {
        return this.PowerLineModel;
    }

    public void setTCRModel(boolean TCRModel) {
        this.TCRModel = TCRModel;
    }

    public boolean getTCRModel() {
        return this.TCRModel;
    }

    public void setBatteryManager(boolean BatteryManager) {
        this.BatteryManager = BatteryManager;
    }

    public boolean getBatteryManager() {
        return this.BatteryManager;
    }

    public void setBootManager(boolean BootManager) {
        this.BootManager = BootManager;
    }

    public boolean getBootManager() {
        return this.BootManager;
    }

    public void setDeviceInfoManager(boolean DeviceInfoManager) {
        this.DeviceInfoManager = DeviceInfoManager;
    }

    public boolean getDeviceInfoManager() {
        return this.DeviceInfoManager;
    }

    public void setDeviceNameManager(boolean DeviceNameManager) {
        this.DeviceNameManager = DeviceNameManager;
    }

    public boolean getDeviceNameManager() {
        return this.DeviceNameManager;
    }

    public void setDeviceOADManager(boolean DeviceOADManager) {
        this.DeviceOADManager = DeviceOADManager;
    }

    public boolean getDeviceOADManager() {
        return this.DeviceOADManager;
    }

    public void setFahrenheitModel(boolean FahrenheitModel) {
        this.FahrenheitModel = FahrenheitModel;
    }

    public boolean getFahrenheitModel() {
        return this.FahrenheitModel;
    }

    public void setCentigradeModel(boolean CentigradeModel) {
        this.CentigradeModel = CentigradeModel;
    }

    public boolean getCentigradeModel() {
        return this.CentigradeModel;
    }

    public void setSmokePlan(boolean SmokePlan) {
        this.SmokePlan = SmokePlan;
    }

    public boolean getSmokePlan() {
        return this.SmokePlan;
    }

    public void setOADBinFileSize(int OADBinFileSize) {
        this.OADBinFileSize = OADBinFileSize;
    }

    public int getOADBinFileSize() {
        return this.OADBinFileSize;
    }

    public void setMaxPower(int MaxPower) {
        this.MaxPower = MaxPower;
    }

    public int getMaxPower() {
        return this.MaxPower;
    }

    public void setMinPower(int MinPower) {
        this.MinPower = MinPower;
    }

    public int getMinPower() {
        return this.MinPower;
    }

    public void setFahrenheitMaxTemp(int FahrenheitMaxTemp) {
        this.FahrenheitMaxTemp = FahrenheitMaxTemp;
    }

    public int getFahrenheitMaxTemp() {
        return this.FahrenheitMaxTemp;
    }

    public void setFahrenheitMinTemp(int FahrenheitMinTemp) {
        this.FahrenheitMinTemp = FahrenheitMinTemp;
    }

    public int getFahrenheitMinTemp() {
        return this.FahrenheitMinTemp;
    }

    public void setCentigradeMaxTemp(int CentigradeMaxTemp) {
        this.CentigradeMaxTemp = CentigradeMaxTemp;
    }

    public int getCentigradeMaxTemp() {
        return this.CentigradeMaxTemp;
    }

    public void setCentigradeMinTemp(int CentigradeMinTemp) {
        this.CentigradeMinTemp = CentigradeMinTemp;
    }

    public int getCentigradeMinTemp() {
        return this.CentigradeMinTemp;
    }

    public void setMaxVoltage(int MaxVoltage) {
        this.MaxVoltage = MaxVoltage;
    }

    public int getMaxVoltage() {
        return this.MaxVoltage;
    }

    public void setMinVoltage(int MinVoltage) {
        this.MinVoltage = MinVoltage;
    }

    public int getMinVoltage() {
        return this.MinVoltage;
    }

    public void setMaxSmokePlan(int MaxSmokePlan) {
        this.MaxSmokePlan = MaxSmokePlan;
    }

    public int getMaxSmokePlan() {
        return this.MaxSmokePlan;
    }

    public void setMinSmokePlan(int MinSmokePlan) {
        this.MinSmokePlan = MinSmokePlan;
    }

    public int getMinSmokePlan() {
        return this.MinSmokePlan;
    }

    /**
     * Keeps the caller's list reference without copying it, so later changes the caller makes to
     * that list show up through getAtomizerType.
     */
    public void setAtomizerType(List<Integer> AtomizerType) {
        this.AtomizerType = AtomizerType;
    }

    /**
     * Returns the stored reference itself, so adding or removing items through it changes this
     * config; it may be null.
     */
    public List<Integer> getAtomizerType() {
        return this.AtomizerType;
    }

}

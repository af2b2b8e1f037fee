/*
 * Guards device operations by checking a loaded BleConfig before a command runs. Each method
 * returns normally when the operation is allowed and throws a BleException carrying a numeric code
 * otherwise. Callers must supply the configuration through setBleConfig and mark it loaded through
 * setInit(true); until both happen, every check fails. Every method tests, in the same order, that
 * a configuration is present, that it is initialised, and that the device supports the feature.
 * Some methods then also check the argument against the configured limits.
 */
package com.bradetro.androiddemo.blesdk.exception;

import com.bradetro.androiddemo.blesdk.Atomizer;
import com.bradetro.androiddemo.blesdk.BleConfig;
import com.bradetro.androiddemo.blesdk.TemperatureUnit;

/**
 *  数据校验工具
 *  用于控制在读取完配置文件后执行不同的操作
 */

public class DataCheck {

    /**
     * Stays null until setBleConfig is called; every check rejects with code 119 while it is null.
     */
    private BleConfig bleConfig;
    /**
     * Tracked apart from bleConfig, so attaching a configuration alone does not enable any check;
     * while false, every check throws code 20.
     */
    private boolean init = false;

    public void setBleConfig(BleConfig bleConfig) {
        this.bleConfig = bleConfig;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    /**
     *  验证是否可以调整设备功率模式
     *  可调整则继续,不可调整则代码中断,抛出异常
     *  初始化配置文件完成后该程序块有效
     */
    public void power(int value) throws BleException {
        // The null test comes first so that the later bleConfig getters are never called on a
        // missing configuration.
        if (bleConfig == null)
            throw new BleException("未找到配置", 119);
        if (!init)
            throw new BleException("未初始化配置文件", 20);
        if (!bleConfig.getPowerMode())
            throw new BleException("此设备不支持功率模式调节", 24);
        // Limits are inclusive: with max 80 and min 5, a value of 80 or 5 passes, while 81 or 4
        // throws code 16.
        if (value > bleConfig.getMaxPower())
            throw new BleException("设置功率数值超出范围", 16);
        if (value < bleConfig.getMinPower())
            throw new BleException("设置功率数值超出范围", 16);
    }

    /**
     *  验证是否可以调整设备电压模式
     */
    public void voltage(int value) throws BleException {
        if (bleConfig == null)
            throw new BleException("未找到配置", 119);
        if (!init)
            throw new BleException("未初始化配置文件", 20);
        // Voltage adjustment has no range check here; it depends only on presence, initialisation
        // and the voltage-mode flag.
        if (!bleConfig.getVoltageMode())
            throw new BleException("此设备不支持电压模式调节", 25);
    }

    /**
     *  验证是否可以调整设备温度模式
     */
    public void temp(TemperatureUnit temperatureUnit, int value, Atomizer atomizer) throws BleException {
        if (bleConfig == null)
            throw new BleException("未找到配置", 119);
        if (!init)
            throw new BleException("未初始化配置文件", 20);
        if (!bleConfig.getTempMode())
            throw new BleException("此设备不支持温度模式调节", 37);
        boolean found = false;
        // Scans every supported atomizer type without stopping early; an empty list leaves found
        // false and the call throws code 43.
        for (Integer type : bleConfig.getAtomizerType()) {
            if (type == atomizer.getValue()) {
                found = true;
            }
        }
        if (!found)
            throw new BleException("不支持的雾化器类型", 43);
        // Any unit other than Celsius takes the Fahrenheit branch, so each unit is checked only
        // against its own support flag and range.
        if (temperatureUnit == TemperatureUnit.Celsius) {
            if (!bleConfig.getCentigradeModel())
                throw new BleException("不支持的摄氏度温度单位", 39);
            // Both bounds are inclusive; a value equal to the configured minimum or maximum is
            // accepted.
            if (value > bleConfig.getCentigradeMaxTemp() || value < bleConfig.getCentigradeMinTemp())
                throw new BleException("摄氏度数值参数有误", 41);
        } else {
            if (!bleConfig.getFahrenheitModel())
                throw new BleException("不支持的华氏度温度单位类型", 40);
            if (value > bleConfig.getFahrenheitMaxTemp() || value < bleConfig.getFahrenheitMinTemp())
                throw new BleException("华氏度数值参数有误", 42);
        }
    }

    /**
     *  验证是否可以调整设备ByPass模式
     */
    public void bypass() throws BleException {
        if (bleConfig == null)
            throw new BleException("未找到配置", 119);
        if (!init)
            throw new BleException("未初始化配置文件", 20);
        if (!bleConfig.getByPassMode())
            throw new BleException("此设备不支持ByPass模式调节", 27);
    }

    /**
     *  验证是否可以调整设备功率曲线模式
     */
    public void custom(int value) throws BleException {
        if (bleConfig == null)
            throw new BleException("未找到配置", 119);
        if (!init)
            throw new BleException("未初始化配置文件", 20);
        if (!bleConfig.getPowerLineModel())
            throw new BleException("此设备不支持功率曲线模式调节", 28);
    }

    /**
     *  验证功率曲线数据是否正确
     */
    public void lineData(int line, int[] data) throws BleException {
        if (bleConfig == null)
            throw new BleException("未找到配置", 119);
        if (!init)
            throw new BleException("未初始化配置文件", 20);
        if (!bleConfig.getPowerLineModel())
            throw new BleException("此设备不支持功率曲线模式调节", 28);
        // Each curve point must lie within the configured voltage limits, inclusive, reusing code
        // 16. The first point out of range ends the scan, and an empty array passes once the
        // feature checks succeed.
        for (int i = 0; i < data.length; i++) {
            if (data[i] > bleConfig.getMaxVoltage())
                throw new BleException("功率曲线数据出错", 16);
            if (data[i] < bleConfig.getMinVoltage())
                throw new BleException("功率曲线数据出错", 16);
        }
    }

    /**
     *  验证是否可以设置预设口数
     */
    public void record(int value) throws BleException {
        if (bleConfig == null)
            throw new BleException("未找到配置", 119);
        if (!init)
            throw new BleException("未初始化配置文件", 20);
        if (!bleConfig.getSmokePlan())
            throw new BleException("此设备不支持预设口数设置", 30);
        // Inclusive range check on the preset count, rejecting values above the maximum before
        // values below the minimum, both with code 31.
        if (value > bleConfig.getMaxSmokePlan())
            throw new BleException("预设口数参数出现错误", 31);
        if (value < bleConfig.getMinSmokePlan())
            throw new BleException("预设口数参数出现错误", 31);
    }

    /**
     *  验证设备是否支持一键开关机模式
     */
    public void boot() throws BleException {
        if (bleConfig == null)
            throw new BleException("未找到配置", 119);
        if (!init)
            throw new BleException("未初始化配置文件", 20);
        if (!bleConfig.getBootManager())
            throw new BleException("此设备不支持一键开关机", 33);
    }

    /**
     *  验证是否可以查询设备电池电量
     */
    public void battery() throws BleException {
        if (bleConfig == null)
            throw new BleException("未找到配置", 119);
        if (!init)
            throw new BleException("未初始化配置文件", 20);
        if (!bleConfig.getBatteryManager())
            throw new BleException("此设备不支持查询电池电量", 22);
    }

    /**
     *  验证是否可以调整设备TCR
     */
    public void setTcr() throws BleException {
        if (bleConfig == null)
            throw new BleException("未找到配置", 119);
        if (!init)
            throw new BleException("未初始化配置文件", 20);
        if (!bleConfig.getTCRModel())
            throw new BleException("此设备不支持TCR调节", 29);
    }

    /**
     *  验证是否可以修改设备名称
     */
    public void name(String name) throws BleException {
        if (bleConfig == null)
            throw new BleException("未找到配置", 119);
        if (!init)
            throw new BleException("未初始化配置文件", 20);
        if (!bleConfig.getDeviceNameManager())
            throw new BleException("此设备不支持修改设备名称", 34);
    }

    /**
     *  验证是否可以查询设备信息
     */
    public void deviceInfo() throws BleException {
        if (bleConfig == null)
            throw new BleException("未找到配置", 119);
        if (!init)
            throw new BleException("未初始化配置文件", 20);
        if (!bleConfig.getDeviceInfoManager())
            throw new BleException("此设备不支持查询设备信息", 35);
    }

    /**
     *  验证是否可以远程升级
     */
    public void oad() throws BleException {
        if (bleConfig == null)
            throw new BleException("未找到配置", 119);
        if (!init)
            throw new BleException("未初始化配置文件", 20);
        // Like the other capability-only checks, this one looks at no argument and passes only
        // when the configuration flag is true.
        if (!bleConfig.getDeviceOADManager())
            throw new BleException("此设备不支持OAD远程升级", 36);
    }

}

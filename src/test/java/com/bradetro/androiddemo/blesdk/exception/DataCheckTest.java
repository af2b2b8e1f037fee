/*
 * Checks the order in which DataCheck refuses a value. First comes no config (119), then not
 * initialised (20), then a mode not offered (24 for power, 37 for temperature, 25 for voltage),
 * and last the rule for that value. refused() is shared with StwSDKTest.
 */
package com.bradetro.androiddemo.blesdk.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.bradetro.androiddemo.blesdk.Atomizer;
import com.bradetro.androiddemo.blesdk.BleConfig;
import com.bradetro.androiddemo.blesdk.TemperatureUnit;

import org.junit.Test;

import java.util.Arrays;

public class DataCheckTest {
    private final DataCheck check = new DataCheck();
    private final BleConfig config = new BleConfig();

    public interface Call {
        void run() throws BleException;
    }

    /** The call must throw BleException with this code. */
    public static void refused(int code, Call call) {
        try {
            call.run();
            // fail throws AssertionError, not BleException, so it passes the catch and fails the
            // test.
            fail("not refused");
        } catch (BleException e) {
            assertEquals(code, e.getCode());
        }
    }

    @Test
    public void configThenInitThenCapabilityThenRange() throws BleException {
        refused(119, () -> check.power(100));
        check.setBleConfig(config);
        refused(20, () -> check.power(100));
        check.setInit(true);
        refused(24, () -> check.power(100));
        config.setPowerMode(true);
        config.setMinPower(50);
        config.setMaxPower(2000);
        refused(16, () -> check.power(2001));
        refused(16, () -> check.power(49));
        // 2000 and 50 both pass, so both power bounds are inclusive.
        check.power(2000);
        check.power(50);
    }

    @Test
    public void temperatureRules() throws BleException {
        check.setBleConfig(config);
        check.setInit(true);
        refused(37, () -> check.temp(TemperatureUnit.Celsius, 200, Atomizer.Ni));
        config.setTempMode(true);
        config.setAtomizerType(Arrays.asList(1, 4));
        // Ti is not in the allowed atomizer list, so 43 comes before any unit check; Ni and Ss
        // pass that check.
        refused(43, () -> check.temp(TemperatureUnit.Celsius, 200, Atomizer.Ti));
        // With temperature mode on but neither unit enabled, Celsius is refused with 39 and
        // Fahrenheit with 40.
        refused(39, () -> check.temp(TemperatureUnit.Celsius, 200, Atomizer.Ni));
        refused(40, () -> check.temp(TemperatureUnit.Fahrenheit, 400, Atomizer.Ni));
        config.setCentigradeModel(true);
        config.setFahrenheitModel(true);
        config.setCentigradeMinTemp(100);
        config.setCentigradeMaxTemp(315);
        config.setFahrenheitMinTemp(200);
        config.setFahrenheitMaxTemp(600);
        refused(41, () -> check.temp(TemperatureUnit.Celsius, 316, Atomizer.Ss));
        refused(42, () -> check.temp(TemperatureUnit.Fahrenheit, 199, Atomizer.Ss));
        // Both limits are accepted: 315 is the Celsius maximum and 200 the Fahrenheit minimum.
        check.temp(TemperatureUnit.Celsius, 315, Atomizer.Ss);
        check.temp(TemperatureUnit.Fahrenheit, 200, Atomizer.Ni);
    }

    @Test
    public void voltageFollowsVoltageModeAlone() throws BleException {
        check.setBleConfig(config);
        check.setInit(true);
        config.setVoltageMode(true);
        check.voltage(400);
        config.setVoltageMode(false);
        config.setTempMode(true);
        // Temperature mode does not stand in for voltage mode.
        refused(25, () -> check.voltage(400));
    }
}

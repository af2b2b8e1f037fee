/*
 * Maps numeric atomizer codes (1 to 5 and 0x81 to 0x83) to enum constants. getValue gives the code
 * a constant was built with, and the static valueOf(int) goes back from a code to its constant.
 */
package com.bradetro.androiddemo.blesdk;

/**
 * 功能描述:雾化器
 */
public enum Atomizer {
    Ni(1),//镍基
    Ti(2),//钛基
    Fe(3),//铁基
    Ss(4),//不锈钢
    Nicr(5),//镍铬
    M1(0x81),
    M2(0x82),
    M3(0x83);
    private int value;//值

    Atomizer(int value) {
        this.value = value;
    }

    public static Atomizer valueOf(int value) {
        switch (value) {
            case 1:
                return Ni;
            case 2:
                return Ti;
            case 3:
                return Fe;
            case 4:
                return Ss;
            case 5:
                return Nicr;
            case 0x81:
                return M1;
            case 0x82:
                return M2;
            case 0x83:
                return M3;
            // Unknown codes, such as 0 or 0x84, fall back to Ni instead of failing.
            default:
                return Ni;
        }
    }

    public int getValue() {
        return value;
    }

}

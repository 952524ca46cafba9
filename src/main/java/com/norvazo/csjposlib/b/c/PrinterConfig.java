package com.norvazo.csjposlib.b.c;

import java.util.Properties;

public final class PrinterConfig {
    public StringBuffer bufferOne;
    public StringBuffer bufferTwo;
    private int countA;
    public Properties entries;
    /**
     * Largest index stored by setEntry below 900; it never decreases, even when removeEntry drops
     * that entry.
     */
    public int highestIndex;
    private int horizontalDpi;
    private int horizontalScale;
    public int maxIndex;
    public PrinterContext owner;
    private int referenceUnitA;
    private int referenceUnitB;
    private int stepA;
    private int stepB;
    private int timeA;
    private int timeB;
    private int timeC;
    private int timeD;
    private int timeE;
    private int verticalDpi;
    private int verticalScale;

    /**
     * The defaults (factors 10, 15, 500, 600, 100, 2, 300, 700) match no applyLevel band exactly.
     */
    public PrinterConfig(PrinterContext owner) {
        this.owner = owner;
        this.horizontalScale = 1;
        this.verticalScale = 1;
        this.highestIndex = 0;
        this.maxIndex = 900;
        this.entries = new Properties();
        this.bufferOne = new StringBuffer();
        this.bufferTwo = new StringBuffer();
        this.stepA = 10;
        this.stepB = 15;
        this.timeA = 500;
        this.timeB = 600;
        this.timeC = 100;
        this.countA = 2;
        this.timeD = 300;
        this.timeE = 700;
        this.referenceUnitA = 2032;
        this.referenceUnitB = 2032;
    }

    // Converts a value between units 1..4 (reference, 14400, 10000, 25400 per inch), rounding half up.
    private static int convert(int fromUnit, int toUnit, int value, int referenceUnit) {
        int[] units = {referenceUnit, 14400, 10000, 25400};
        int fromIndex = fromUnit - 1;
        int toIndex = toUnit - 1;
        // Equal units, or any unit above 4 on either side, return the value unchanged; a unit
        // below 1 gives a negative index and throws.
        if (fromIndex != toIndex && fromIndex < 4 && toIndex < 4) {
            // Doubling the target unit keeps one extra bit, so the shift plus the low bit rounds
            // half up: 7 from unit 2 to unit 3 gives 7 * 20000 / 14400 = 9, then 4 + 1 = 5.
            int doubled = value * (units[toIndex] << 1) / units[fromIndex];
            return (doubled >> 1) + (doubled & 1);
        }
        return value;
    }

    /**
     * Bands are up to 100, 101 to 200, 201 to 250, 251 to 300 and above 300. The last three share
     * stepA 1 and stepB 15 and differ only in timeA and timeB, so level 275 gives 725 and 775.
     * Zero and negative levels fall in the first band.
     */
    public final void applyLevel(int level) {
        if (level <= 100) {
            this.stepA = 5;
            this.stepB = 60;
            this.timeA = 1200;
            this.timeB = 1350;
            this.timeC = 200;
            this.countA = 6;
            this.timeD = 600;
            this.timeE = 1350;
        } else if (level <= 200) {
            this.stepA = 2;
            this.stepB = 25;
            this.timeA = 950;
            this.timeB = 1025;
            this.timeC = 150;
            this.countA = 3;
            this.timeD = 400;
            this.timeE = 800;
        } else {
            this.stepA = 1;
            this.stepB = 15;
            if (level <= 250) {
                this.timeA = 600;
                this.timeB = 850;
                this.timeC = 100;
                this.countA = 2;
                this.timeD = 300;
                this.timeE = 700;
            } else if (level <= 300) {
                this.timeA = 725;
                this.timeB = 775;
                this.timeC = 100;
                this.countA = 2;
                this.timeD = 300;
                this.timeE = 700;
            } else {
                this.timeA = 550;
                this.timeB = 600;
                this.timeC = 100;
                this.countA = 2;
                this.timeD = 300;
                this.timeE = 700;
            }
        }
    }

    public final int convertWithReferenceA(int fromUnit, int toUnit, int value) {
        return convert(fromUnit, toUnit, value, this.referenceUnitA);
    }

    public final int convertWithReferenceB(int fromUnit, int toUnit, int value) {
        return convert(fromUnit, toUnit, value, this.referenceUnitB);
    }

    public final int getHorizontalDpi() {
        return this.horizontalDpi;
    }

    public final int getHorizontalScale() {
        return this.horizontalScale;
    }

    public final int getVerticalDpi() {
        return this.verticalDpi;
    }

    public final int getVerticalScale() {
        return this.verticalScale;
    }

    /**
     * The int index is boxed to Integer, so only entries stored by setEntry under the same index
     * match.
     */
    public final void removeEntry(int index) {
        if (this.entries.containsKey(index)) {
            this.entries.remove(index);
        }
    }

    /**
     * Until this runs the DPI getters return 0, because the constructor sets only the scales.
     */
    public final void resetResolution() {
        this.horizontalDpi = 203;
        this.verticalDpi = 203;
        this.horizontalScale = 1;
        this.verticalScale = 1;
    }

    /**
     * Replaces any entry at the same index. Indexes of 900 or more are stored but never raise
     * highestIndex. A null entry makes Properties.put throw after any old entry has already been
     * removed.
     */
    public final void setEntry(int index, ConfigEntry entry) {
        if (this.entries.containsKey(index)) {
            this.entries.remove(index);
        }
        this.entries.put(index, entry);
        if (this.highestIndex < index && index < 900) {
            this.highestIndex = index;
        }
    }

    // Multiplies the value by the factor configured for the given kind; unknown kinds yield 0.
    public final long toDots(int type, int value) {
        // Each product is computed in int, and only the result is widened to long.
        switch (type) {
            case 1:
                // Integer division runs before the multiply, so 25 becomes 2 * stepA.
                return value / 10 * this.stepA;
            case 2:
                return value * this.stepB;
            case 3:
                return value * this.timeA;
            case 4:
                return value * this.timeB;
            case 5:
                return value * this.timeC;
            case 6:
                // Multiplies before dividing, so with countA 2 a value of 300 gives 600 / 512 = 1.
                return value * this.countA / 512;
            case 7:
                return value * this.timeD;
            case 8:
                return value * 180;
            case 9:
                return value << 1;
            case 10:
                return value * this.timeE;
            case 11:
                return value * 250;
            default:
                return 0L;
        }
    }
}

/*
 * Groups int constants for record type codes, each named TYPE_ followed by the decimal form of its
 * hex value. They are visible within the package. As static final ints they are compile-time
 * constants and can serve as switch case labels.
 */
package com.valsalia.sql.excel;

/**
 * Record type constants.
 */
class RecordTypes
{
    /**
     * The suffix is the decimal value: TYPE_26 is 0x001A, that is 1×16 + 10 = 26, and TYPE_47 is
     * 0x002F = 2×16 + 15 = 47. Every value here is below 0x100.
     */
    protected final static  int TYPE_0 = 0x0000;
    protected final static  int TYPE_1 = 0x0001;
    protected final static  int TYPE_2 = 0x0002;
    protected final static  int TYPE_3 = 0x0003;
    protected final static  int TYPE_4 = 0x0004;
    protected final static  int TYPE_5 = 0x0005;
    protected final static  int TYPE_6 = 0x0006;
    protected final static  int TYPE_7 = 0x0007;
    protected final static  int TYPE_8 = 0x0008;
    protected final static  int TYPE_9 = 0x0009;
    protected final static  int TYPE_10 = 0x000A;
    protected final static  int TYPE_11 = 0x000B;
    protected final static  int TYPE_12 = 0x000C;
    protected final static  int TYPE_13 = 0x000D;
    protected final static  int TYPE_14 = 0x000E;
    protected final static  int TYPE_15 = 0x000F;
    protected final static  int TYPE_16 = 0x0010;
    protected final static  int TYPE_17 = 0x0011;
    protected final static  int TYPE_18 = 0x0012;
    protected final static  int TYPE_19 = 0x0013;
    protected final static  int TYPE_20 = 0x0014;
    protected final static  int TYPE_21 = 0x0015;
    protected final static  int TYPE_22 = 0x0016;
    protected final static  int TYPE_23 = 0x0017;
    protected final static  int TYPE_24 = 0x0018;
    protected final static  int TYPE_25 = 0x0019;
    protected final static  int TYPE_26 = 0x001A;
    protected final static  int TYPE_27 = 0x001B;
    protected final static  int TYPE_28 = 0x001C;
    protected final static  int TYPE_29 = 0x001D;
    protected final static  int TYPE_30 = 0x001E;
    protected final static  int TYPE_31 = 0x001F;
    protected final static  int TYPE_32 = 0x0020;
    protected final static  int TYPE_33 = 0x0021;
    protected final static  int TYPE_34 = 0x0022;
    protected final static  int TYPE_35 = 0x0023;
    protected final static  int TYPE_36 = 0x0024;
    protected final static  int TYPE_37 = 0x0025;
    protected final static  int TYPE_38 = 0x0026;
    protected final static  int TYPE_39 = 0x0027;
    protected final static  int TYPE_40 = 0x0028;
    protected final static  int TYPE_41 = 0x0029;
    protected final static  int TYPE_42 = 0x002A;
    protected final static  int TYPE_43 = 0x002B;
    protected final static  int TYPE_44 = 0x002C;
    protected final static  int TYPE_45 = 0x002D;
    protected final static  int TYPE_46 = 0x002E;
    protected final static  int TYPE_47 = 0x002F;
    /**
     * The sequence skips 0x30 and 0x31 and resumes at 0x0032 = 3×16 + 2 = 50.
     */
    protected final static  int TYPE_50 = 0x0032;
    protected final static  int TYPE_51 = 0x0033;
    protected final static  int TYPE_52 = 0x0034;
    protected final static  int TYPE_53 = 0x0035;
    protected final static  int TYPE_54 = 0x0036;
    protected final static  int TYPE_55 = 0x0037;
    protected final static  int TYPE_56 = 0x0038;
    protected final static  int TYPE_57 = 0x0039;
    protected final static  int TYPE_58 = 0x003A;
    protected final static  int TYPE_59 = 0x003B;
    protected final static  int TYPE_60 = 0x003C;
    protected final static  int TYPE_61 = 0x003D;
    protected final static  int TYPE_62 = 0x003E;
    protected final static  int TYPE_63 = 0x003F;
    protected final static  int TYPE_64 = 0x0040;
    protected final static  int TYPE_65 = 0x0041;
    protected final static  int TYPE_66 = 0x0042;
    protected final static  int TYPE_67 = 0x0043;
    protected final static  int TYPE_68 = 0x0044;
    protected final static  int TYPE_69 = 0x0045;
    protected final static  int TYPE_70 = 0x0046;
    /**
     * Names jump from 0x0046 = 70 to 0x004B = 4×16 + 11 = 75.
     */
    protected final static  int TYPE_75 = 0x004B;
    protected final static  int TYPE_76 = 0x004C;
    protected final static  int TYPE_77 = 0x004D;
    protected final static  int TYPE_78 = 0x004E;
    protected final static  int TYPE_79 = 0x004F;
    protected final static  int TYPE_80 = 0x0050;
    protected final static  int TYPE_81 = 0x0051;
    protected final static  int TYPE_82 = 0x0052;
    protected final static  int TYPE_83 = 0x0053;
    /**
     * After 0x0053 = 83 the next name is 0x0058 = 5×16 + 8 = 88, and TYPE_89 = 0x0059 = 89 follows
     * as the last public constant.
     */
    protected final static  int TYPE_88 = 0x0058;
    protected final static  int TYPE_89 = 0x0059;
    private final static  int TYPE_89_ALT = 0x0059;
}

/*
 * Maps numeric button codes to named button kinds, with VES_UNKNOWNBUTTON as the catch-all. Each
 * constant stores its code, and getButtonType returns it. fromInt goes the other way through an
 * explicit switch and returns VES_UNKNOWNBUTTON for any code it does not list. The codes group by
 * high byte: 0x01xx, 0x02xx, 0x03xx and a single 0x04xx entry.
 */
package com.belravan.android.sdkservice.bleconnectivity;

public enum VESButtonTypes {

    VES_RECORDBUTTON(0x0102),
    VES_PAUSEBUTTON(0x0103),
    VES_STOPBUTTON(0x0104),
    VES_ADDBOOKMARKBUTTON(0x0105),
    VES_POSITIONBARBUTTON(0x0106),
    VES_JUMPBACKBUTTON(0x0107),
    VES_JUMPFORWARDBUTTON(0x0108),
    VES_SLOWPLAYBUTTON(0x0109),
    VES_RESETSPEEDPLAYBUTTON(0x010A),
    VES_SPEEDPLAYBUTTON(0x010B),
    VES_MUTEBUTTON(0x010C),
    VES_DELETESESSIONBUTTON(0x010D),
    VES_ZEROPERCENTBUTTON(0x010E),
    VES_HUNDREDPERCENTBUTTON(0x010F),
    VES_RECORDMODEBUTTON(0x0110),
    VES_PREVBOOKMARKBUTTON(0x0111),
    VES_NEXTBOOKMARKBUTTON(0x0112),
    /**
     * This 0x04xx code is declared among the 0x01xx ones, but order does not matter because
     * fromInt matches on the code alone.
     */
    VES_SMARTPENSTATUS(0x0401),
    VES_PAIRINGBUTTON(0x0201),
    VES_TAGSTARBUTTON(0x0202),
    VES_TAGFLAGBUTTON(0x0203),
    VES_TAGTAGBUTTON(0x0204),
    VES_TAGASTERISKBUTTON(0x0205),
    VES_TAGCROSSBUTTON(0x0206),
    VES_TAGDIAMONDBUTTON(0x0207),
    VES_TAGLETTERTBUTTON(0x0208),
    VES_TAGFOLDERBUTTON(0x0209),
    VES_TAGPINBUTTON(0x020A),
    VES_HOMEBUTTON(0x0301),
    VES_SHORTCUTONEBUTTON(0x0302),
    VES_SHORTCUTTWOBUTTON(0x0303),
    VES_SHORTCUTTHREEBUTTON(0x0304),
    VES_SHORTCUTFOURBUTTON(0x0305),
    VES_SHORTCUTFIVEBUTTON(0x0306),
    VES_SHORTCUTSIXBUTTON(0x0307),
    /**
     * No case in fromInt lists 9999, so fromInt(9999) reaches the default branch, which returns
     * this same constant.
     */
    VES_UNKNOWNBUTTON(9999);

    /**
     * Set once in the constructor, and nothing shown changes it afterwards.
     */
    private int buttonType;

    VESButtonTypes(int buttonType) {
        this.buttonType = buttonType;
    }

    /**
     * The switch must be kept in step with the constant list, because a constant added without a
     * case makes fromInt return VES_UNKNOWNBUTTON for its code. For example, fromInt(0x0204) (516)
     * returns VES_TAGTAGBUTTON, while fromInt(0x0113) (275) is unlisted and returns
     * VES_UNKNOWNBUTTON.
     */
    public static VESButtonTypes fromInt(int buttonType) {
        switch (buttonType) {
            case 0x0102:
                return VES_RECORDBUTTON;
            case 0x0103:
                return VES_PAUSEBUTTON;
            case 0x0104:
                return VES_STOPBUTTON;
            case 0x0105:
                return VES_ADDBOOKMARKBUTTON;
            case 0x0106:
                return VES_POSITIONBARBUTTON;
            case 0x0107:
                return VES_JUMPBACKBUTTON;
            case 0x0108:
                return VES_JUMPFORWARDBUTTON;
            case 0x0109:
                return VES_SLOWPLAYBUTTON;
            case 0x010A:
                return VES_RESETSPEEDPLAYBUTTON;
            case 0x010B:
                return VES_SPEEDPLAYBUTTON;
            case 0x010C:
                return VES_MUTEBUTTON;
            case 0x010D:
                return VES_DELETESESSIONBUTTON;
            case 0x010E:
                return VES_ZEROPERCENTBUTTON;
            case 0x010F:
                return VES_HUNDREDPERCENTBUTTON;
            case 0x0110:
                return VES_RECORDMODEBUTTON;
            case 0x0111:
                return VES_PREVBOOKMARKBUTTON;
            case 0x0112:
                return VES_NEXTBOOKMARKBUTTON;
            case 0x0401:
                return VES_SMARTPENSTATUS;
            case 0x0201:
                return VES_PAIRINGBUTTON;
            case 0x0202:
                return VES_TAGSTARBUTTON;
            case 0x0203:
                return VES_TAGFLAGBUTTON;
            case 0x0204:
                return VES_TAGTAGBUTTON;
            case 0x0205:
                return VES_TAGASTERISKBUTTON;
            case 0x0206:
                return VES_TAGCROSSBUTTON;
            case 0x0207:
                return VES_TAGDIAMONDBUTTON;
            case 0x0208:
                return VES_TAGLETTERTBUTTON;
            case 0x0209:
                return VES_TAGFOLDERBUTTON;
            case 0x020A:
                return VES_TAGPINBUTTON;
            case 0x0301:
                return VES_HOMEBUTTON;
            case 0x0302:
                return VES_SHORTCUTONEBUTTON;
            case 0x0303:
                return VES_SHORTCUTTWOBUTTON;
            case 0x0304:
                return VES_SHORTCUTTHREEBUTTON;
            case 0x0305:
                return VES_SHORTCUTFOURBUTTON;
            case 0x0306:
                return VES_SHORTCUTFIVEBUTTON;
            case 0x0307:
                return VES_SHORTCUTSIXBUTTON;
            // Negative values, gaps such as 0x020B, and 9999 all end up here.
            default:
                return VES_UNKNOWNBUTTON;
        }
    }

    /**
     * Every constant's code is matched by fromInt, including 9999 through the default branch, so
     * fromInt(x.getButtonType()) returns x for all 36 constants.
     */
    public int getButtonType() {
        return buttonType;
    }
}

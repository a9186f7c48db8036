/*
 * Holds the parsed contents of a QR code: a connection type, a UDN, an IP and a version code
 * string. The setters accept any value; nothing checks CONNECTTYPE against the three constants.
 */
package com.talletia.ifun.bean;

public class QrCodeBean {
    /** 本地连接方式 */
    public static final int CONNECTTYPE_LOCAL = 1;
    /** 远程连接方式 */
    public static final int CONNECTTYPE_REMOTE = 2;
    /** 自动判断连接方式 本地还是远程 */
    public static final int CONNECTTYPE_AUTO = 3;
    /**
     * Meant to hold CONNECTTYPE_LOCAL (1), CONNECTTYPE_REMOTE (2) or CONNECTTYPE_AUTO (3); the int
     * default 0 matches none of them until set.
     */
    private int CONNECTTYPE;
    private String UDN;
    private String IP;
    private String VERSIONCODE;

    public int getCONNECTTYPE() {
        return CONNECTTYPE;
    }

    public void setCONNECTTYPE(int CONNECTTYPE) {
        this.CONNECTTYPE = CONNECTTYPE;
    }

    public String getUDN() {
        return UDN;
    }

    public void setUDN(String UDN) {
        this.UDN = UDN;
    }

    public String getIP() {
        return IP;
    }

    public void setIP(String IP) {
        this.IP = IP;
    }

    public String getVERSIONCODE() {
        return VERSIONCODE;
    }

    public void setVERSIONCODE(String VERSIONCODE) {
        this.VERSIONCODE = VERSIONCODE;
    }

    /**
     * Prints all four fields.
     */
    @Override
    public String toString() {
        return "QrCodeBean{" +
                "CONNECTTYPE=" + CONNECTTYPE +
                ", UDN='" + UDN + '\'' +
                ", IP='" + IP + '\'' +
                ", VERSIONCODE='" + VERSIONCODE + '\'' +
                '}';
    }
}

/*
 * Describes one network entry as a set of settable properties: the kind of link (Wi-Fi, cellular
 * or unknown), the interface and connected network names, IP and MAC strings, the connected and
 * internet flags, and free-form extra text.
 */
package io.alveno.netdetector;

public interface INetworkInfo {
    enum eNetworkType{
        TYPE_WIFI,
        TYPE_CELLULAR,
        TYPE_UNKNOWN
    }
    void setNetworkType(eNetworkType strNetworkType);

    eNetworkType getNetworkType();

    void setInterfaceName(String strInterfaceName);

    String getInterfaceName();

    void setConnectedNetName(String strNetName);
    String getConnectedNetName();

    void setIpAddr(String strIPAddr) ;

    String getIpAddr() ;

    void setMACID(String strMACID);

    String getMACID();

    void setConnected(boolean bConnected);

    boolean isConnected() ;

    void setInternetAvailable(boolean bInternetAvailable);

    boolean isInternetAvailable();

    void setExtraDetails(String strExtraDetails);
    String getExtraDetails();
}

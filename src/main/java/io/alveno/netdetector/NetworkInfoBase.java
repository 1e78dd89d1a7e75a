/*
 * Holds the details of one network interface as plain mutable fields behind the INetworkInfo
 * accessors. Each setter stores its argument unchanged and each getter returns the stored value,
 * with no checks or conversions. Strings start as null, both flags as false, and the type as
 * TYPE_UNKNOWN until a setter changes them.
 */
package io.alveno.netdetector;

public class NetworkInfoBase implements INetworkInfo {
    /**
     * The fields have package access, so code in this package can read or write them directly
     * without going through the setters.
     */
    String m_strInterfaceName;
    String m_strIPAddr;
    String m_strMACID;
    String m_strConnectedNetworkName;
    boolean m_bIsConnected;
    boolean m_bIsInternetAvailable;
    /**
     * Starts as TYPE_UNKNOWN so getNetworkType returns that rather than null when setNetworkType
     * is never called.
     */
    INetworkInfo.eNetworkType m_eNetworkType = INetworkInfo.eNetworkType.TYPE_UNKNOWN;
    String m_strExtraDetails;

    /**
     * Package-private, so only code in this package or a subclass can create instances.
     */
    NetworkInfoBase()
    {

    }

    @Override
    public String getInterfaceName() {
        return m_strInterfaceName;
    }

    @Override
    public void setInterfaceName(String strInterfaceName) {
        this.m_strInterfaceName = strInterfaceName;
    }

    @Override
    public String getIpAddr() {
        return m_strIPAddr;
    }

    @Override
    public void setIpAddr(String strIpAddr) {
        this.m_strIPAddr = strIpAddr;
    }

    @Override
    public String getMACID() {
        return m_strMACID;
    }

    @Override
    public void setMACID(String strMACID) {
        this.m_strMACID = strMACID;
    }

    @Override
    public boolean isConnected() {
        return m_bIsConnected;
    }

    @Override
    public void setConnected(boolean bConnected) {
        this.m_bIsConnected = bConnected;
    }

    @Override
    public boolean isInternetAvailable() {
        return m_bIsInternetAvailable;
    }

    @Override
    public void setInternetAvailable(boolean bNetAvailable) {
        this.m_bIsInternetAvailable = bNetAvailable;
    }

    @Override
    public INetworkInfo.eNetworkType getNetworkType() {
        return m_eNetworkType;
    }

    @Override
    public void setConnectedNetName(String strConnectedNetName) {
        this.m_strConnectedNetworkName = strConnectedNetName;
    }

    @Override
    public String getConnectedNetName() {
        return m_strConnectedNetworkName;
    }

    @Override
    public String getExtraDetails() {
        return m_strExtraDetails;
    }

    @Override
    public void setExtraDetails(String strExtraDetails) {
        this.m_strExtraDetails = strExtraDetails;
    }

    @Override
    public void setNetworkType(INetworkInfo.eNetworkType NetType) {
        this.m_eNetworkType = NetType;
    }
}

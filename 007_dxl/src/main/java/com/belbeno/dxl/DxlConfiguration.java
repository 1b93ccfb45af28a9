package com.belbeno.dxl;

/**
 * DXL Configuration object.
 */
public class DxlConfiguration
{
    /**
     * Username for the user authenticating to ePO.
     */
    private String username;

    /**
     * Password for the user authenticating to ePO.
     */
    private String password;

    /**
     * The hostname or IP address of the particular ePO server.
     */
    private String epoHostname;

    /**
     * The port of the particular ePO server.
     */
    private int epoPort;

    /**
     * The named DXL broker to scope broker service calls to.
     */
    private String dxlBrokerHostname;

    /**
     * @return Username
     */
    public String getUsername()
    {
        // Client names its files from this value. For example, "svc" gives svc.config and
        // svclog.config in the config directory.
        return this.username;
    } // End getUsername Method

    /**
     * Sets the username of the DXL Configuration.
     * @param username username
     * @return updated instance of DxlConfiguration
     */
    public DxlConfiguration setUsername(final String username)
    {
        // Setters return this so that configuration calls can be chained.
        this.username = username;

        return this;
    } // End setUsername Method

    /**
     * @return Password
     */
    public String getPassword()
    {
        // Client passes this value to DxlClient.getDxlConnection as given.
        return this.password;
    } // End getPassword Method

    /**
     * Sets the password of the DXL Configuration.
     * @param password password
     * @return updated instance of DxlConfiguration
     */
    public DxlConfiguration setPassword(final String password)
    {
        this.password = password;

        return this;
    } // End setPassword Method

    /**
     * @return ePO Hostname
     */
    public String getEpoHostname()
    {
        // This host appears in the config file, the log path line and the config-write error
        // message. A null host prints as "null".
        return this.epoHostname;
    } // End getEpoHostname Method

    /**
     * Sets the ePO Hostname of the DXL Configuration.
     * @param epoHostname ePO Hostname
     * @return updated instance of DxlConfiguration
     */
    public DxlConfiguration setEpoHostname(final String epoHostname)
    {
        this.epoHostname = epoHostname;

        return this;
    } // End setEpoHostname Method

    /**
     * @return ePO Port
     */
    public int getEpoPort()
    {
        return this.epoPort;
    } // End getEpoPort Method

    /**
     * Sets the ePO Port of the DXL Configuration.
     * @param epoPort port
     * @return updated instance of DxlConfiguration
     */
    public DxlConfiguration setEpoPort(final int epoPort)
    {
        // There is no range check. Client writes the value as-is into ePOServerPort when no unique
        // ID is set.
        this.epoPort = epoPort;

        return this;
    } // End setEpoPort Method

    /**
     * @return DXL Broker Hostname
     */
    public String getDxlBrokerHostname()
    {
        return this.dxlBrokerHostname;
    } // End getDxlBrokerHostname Method

    /**
     * Sets the DXL Broker Hostname of the DXL Configuration.
     * @param dxlBrokerHostname DXL Hostname
     * @return updated instance of DxlConfiguration
     */
    public DxlConfiguration setDxlBrokerHostname(final String dxlBrokerHostname)
    {
        this.dxlBrokerHostname = dxlBrokerHostname;

        return this;
    } // End setDxlBrokerHostname Method

    /**
     * The named DXL broker port to scope broker service calls to.
     */
    private int dxlBrokerPort;

    /**
     * @return DXL Broker Port
     */
    public int getDxlBrokerPort()
    {
        return this.dxlBrokerPort;
    } // End getDxlBrokerPort Method

    /**
     * Sets the DXL Broker Port of the DXL Configuration.
     * @param dxlBrokerPort DXL Port you wish to assemble with
     * @return updated instance of DxlConfiguration
     */
    public DxlConfiguration setDxlBrokerPort(final int dxlBrokerPort)
    {
        this.dxlBrokerPort = dxlBrokerPort;

        return this;
    } // End setDxlBrokerPort Method
}

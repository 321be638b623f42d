/*
 * Builds a licence status for a tenant by running 'license -u' over the service connection. It
 * records the outcome in a static LicenseModel, which getLicenseModel hands out.
 */
package com.telsalix.search.configuration;

import com.telsalix.search.model.LicenseModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;

/**
 * Reads the licence from the tenant's Perforce server; a server that refuses to show one is
 * unlicensed.
 */
public class LicenseStatus extends ServiceStatus
{
    /**
     * Shared by all tenants and replaced by each constructor call, so it reflects the most
     * recently built LicenseStatus. It is unlicensed until one is built.
     */
    private static LicenseModel licenseModel = new LicenseModel(false);

    public LicenseStatus(Tenant tenant)
    {
        super("license", "Perforce licence");
        try (CloseableConnection p4 = ConnectionSession.getServiceConnection(tenant))
        {
            this.description = "Licensed: " + p4.exec("license", "-u").get(0);
            this.status = STATUS.SUCCESS;
            licenseModel = new LicenseModel(true);
        }
        catch (Exception e)
        {
            this.description = "Unlicensed: " + e.getLocalizedMessage();
            this.status = STATUS.WARNING;
            licenseModel = new LicenseModel(false);
        }
    }

    public static LicenseModel getLicenseModel() { return licenseModel; }
}

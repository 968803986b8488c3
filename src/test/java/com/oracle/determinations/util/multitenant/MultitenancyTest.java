/*
 * Checks that calls through the multitenant configuration provider, and the tenant-scoped
 * singletons, follow the tenant bound to the current thread. The first test installs a tenancy
 * provider through OPACloudTenancy and switches the current tenant to see which underlying
 * provider answers. The second test switches tenants and compares singleton instances. Both leave
 * static state behind, so the after-each hook clears the current tenant and the tenancy provider
 * to stop one test from leaking into the next.
 */
package com.oracle.determinations.util.multitenant;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.oracle.determinations.util.configuration.FileRuntimeConfigProvider;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.logging.ActionCaptureServiceActionLogger;
import com.oracle.determinations.util.security.PrivateKeyStoreCache;
import com.oracle.determinations.util.security.TrustStoreCache;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MultitenancyTest {
    /**
     * Both file-based providers point at this empty temporary folder; the test compares object
     * identity, not configuration contents.
     */
    @TempDir
    Path rulebases;

    @AfterEach
    void unbind() {
        TenantSingletons.setCurrentTenant(null);
        OPACloudTenancy.setTenancyProvider(null);
    }

    @Test
    void callsGoToTheCurrentTenantsProvider() {
        FileRuntimeConfigProvider provider = new FileRuntimeConfigProvider(rulebases.toString());
        SingleTenancyProvider tenancy = new SingleTenancyProvider(provider);
        OPACloudTenancy.setTenancyProvider(tenancy);
        // Created once and kept across the provider swap below. The later assertions therefore
        // show that it looks up the tenancy provider on every call rather than holding the first
        // one.
        RuntimeConfigurationProvider multitenant = new MultitenantRuntimeConfigurationProvider();

        assertSame(Tenant.SINGLE_TENANT, tenancy.getTenantForRequest(null));
        // The cast selects the request overload over the String one; a bare null would make the
        // call ambiguous.
        assertSame(provider, tenancy.getRuntimeConfigurationForTenant((javax.servlet.http.HttpServletRequest) null));
        assertSame(provider.getRuntimeConfiguration(), multitenant.getRuntimeConfiguration());
        assertSame(provider.getDataServices(), multitenant.getDataServices());
        assertSame(provider.getFileStore(), multitenant.getFileStore());

        // a provider per tenant: each call goes to the provider of the tenant bound to the thread
        FileRuntimeConfigProvider other = new FileRuntimeConfigProvider(rulebases.toString());
        // The subclass routes tenant-b to other and sends every other tenant, including the single
        // tenant, to the original provider.
        OPACloudTenancy.setTenancyProvider(new SingleTenancyProvider(provider) {
            @Override
            public RuntimeConfigurationProvider getRuntimeConfigurationForTenant(String tenant) {
                return tenant.equals("tenant-b") ? other : super.getRuntimeConfigurationForTenant(tenant);
            }
        });
        TenantSingletons.setCurrentTenant(new Tenant("tenant-b"));
        assertSame(other.getRuntimeConfiguration(), multitenant.getRuntimeConfiguration());
        TenantSingletons.setCurrentTenant(Tenant.SINGLE_TENANT);
        assertSame(provider.getRuntimeConfiguration(), multitenant.getRuntimeConfiguration());
    }

    @Test
    void eachTenantGetsItsOwnSingletons() {
        Tenant a = new Tenant("tenant-a");
        TenantSingletons.setCurrentTenant(a);
        TrustStoreCache trustA = TrustStoreCache.getCache();
        PrivateKeyStoreCache keysA = PrivateKeyStoreCache.getCache();
        ActionCaptureServiceActionLogger loggerA = ActionCaptureServiceActionLogger.getInstance();
        assertSame(trustA, TrustStoreCache.getCache());
        assertSame(loggerA, ActionCaptureServiceActionLogger.getInstance());

        TenantSingletons.setCurrentTenant(new Tenant("tenant-b"));
        // A different tenant gets new instances of each cache and of the logger.
        assertNotSame(trustA, TrustStoreCache.getCache());
        assertNotSame(keysA, PrivateKeyStoreCache.getCache());
        assertNotSame(loggerA, ActionCaptureServiceActionLogger.getInstance());

        // A new Tenant object with the same name gets the earlier key store cache back. Singletons
        // are therefore matched by the tenant's value, not by the object's identity.
        TenantSingletons.setCurrentTenant(new Tenant("tenant-a"));
        assertSame(keysA, PrivateKeyStoreCache.getCache());
    }
}

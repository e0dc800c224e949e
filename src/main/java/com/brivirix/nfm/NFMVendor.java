/*
 * Declares what each build flavour supplies: feature switches and service URLs. Most of the URLs
 * take an NFAL URL as their argument, and nfalUrl itself reads the stored settings.
 */
package com.brivirix.nfm;

import com.brivirix.hd3.domain.repository.PreferenceRepository;

/**
 * The build flavour: the servers it talks to and the features it offers.
 */
public interface NFMVendor {
    String nfalUrl(PreferenceRepository preferenceRepository);

    boolean isConnectDev(String nfalUrl);

    boolean isSupportNFALUser();

    boolean isSupportOfficeMailApiServer();

    boolean isSupportOfficeMailServer();

    boolean isSupportAiIntelligence();

    boolean isSupportScheduleSend();

    boolean getSupportOrganizationChart();

    boolean getSupportCustomerContact();

    boolean getShouldLoginVerify();

    boolean isSupportKolon();

    String companyLogServiceUrl(String nfalUrl);

    String emailMigrationUrl(String nfalUrl);

    String officeVaultUrl(String nfalUrl);

    String aiServiceUrl(String nfalUrl);

    String scheduleSendUrl(String nfalUrl);

    String userSettingsUrl(String nfalUrl);

    String contactServiceUrl(String nfalUrl);

    String officeMailStorageUrl(String nfalUrl);

    /**
     * Takes an address, a custom URL and a test-bed flag instead of an NFAL URL.
     */
    String officeMailServerApiUrl(String address, String customUrl, boolean isTestBed);

    String environmentDevQuery(String nfalUrl);

    /**
     * This and the two URLs below need no arguments.
     */
    String environmentAppQuery();

    String kolonApiUrl();

    String attachmentViewServiceUrl();
}

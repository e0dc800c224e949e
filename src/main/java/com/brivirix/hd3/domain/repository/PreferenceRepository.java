/*
 * Declares reads and writes of settings kept on the device. They cover device and workspace
 * activation, which can also be cleared, and the custom office mail API URL and AI language. They
 * also cover DirectCloud and GIGAPOD sign-in data, together with the folder paths their pickers
 * return to.
 */
package com.brivirix.hd3.domain.repository;

import com.brivirix.hd3.domain.model.AiLanguage;
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.DirectCloudPickerFolder;
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.DirectCloudToken;
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.LoginRequest;
import com.brivirix.hd3.domain.model.cloudstorage.gigapod.GigapodLoginParameters;
import com.brivirix.hd3.domain.model.cloudstorage.gigapod.GigapodPickerFolder;
import com.brivirix.hd3.domain.model.DeviceActivateStatus;
import com.brivirix.hd3.domain.model.workspace.WorkspaceActivate;

import java.util.List;

/**
 * The app's stored settings.
 */
public interface PreferenceRepository {
    DeviceActivateStatus getCurrentDeviceActivate();

    void setCurrentDeviceActivate(DeviceActivateStatus status);

    void clearCurrentDeviceActivate();

    WorkspaceActivate getWorkspaceStatus();

    void setWorkspaceStatus(WorkspaceActivate status);

    void clearWorkspaceStatus();

    /**
     * Has no setter in this interface, so here it is only read.
     */
    String getCustomOfficeMailServerApiUrl();

    AiLanguage getAiLanguage();

    DirectCloudToken getDirectToken();

    void setDirectToken(DirectCloudToken token);

    /**
     * Stores the whole login request, while setDirectCloudLoginId below stores the id alone.
     */
    void setDirectCloudLogin(LoginRequest loginRequest);

    void setDirectCloudLoginId(String loginId);

    /**
     * The DirectCloud picker's folder path, restored when the picker opens again.
     */
    List<DirectCloudPickerFolder> getDirectCloudStorageFolderList();

    void setDirectCloudStorageFolderList(List<DirectCloudPickerFolder> folders);

    /**
     * The GIGAPOD credentials of the last successful log-in, for logging in again.
     */
    GigapodLoginParameters getGigapodLogin();

    void setGigapodLogin(GigapodLoginParameters loginRequest);

    List<GigapodPickerFolder> getGigapodStorageFolderList();

    /**
     * Stores the GIGAPOD picker's folder path, the counterpart of setDirectCloudStorageFolderList.
     */
    void setGigapodStorageFolderList(List<GigapodPickerFolder> folders);
}

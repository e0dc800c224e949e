package com.brivirix.hd3.domain.repository;

import com.brivirix.hd3.domain.model.AiLanguage;
import com.brivirix.hd3.domain.model.DeviceActivateStatus;
import com.brivirix.hd3.domain.model.workspace.WorkspaceActivate;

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

    String getCustomOfficeMailServerApiUrl();

    AiLanguage getAiLanguage();
}

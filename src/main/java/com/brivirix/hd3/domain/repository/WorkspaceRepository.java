/*
 * Declares the workspace state the app keeps: the primary address, the NFAL token, the user's and
 * workspace's names, role, provision and photos.
 */
package com.brivirix.hd3.domain.repository;

import com.brivirix.hd3.domain.model.nfal.NFALToken;
import com.brivirix.hd3.domain.model.nfal.NFALWorkspaceProvision;
import com.brivirix.hd3.domain.model.workspace.WorkspaceRole;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

/**
 * The workspace the app is signed in to: its platform token, user and settings.
 */
public interface WorkspaceRepository {
    String getPrimaryEmail();

    void setPrimaryEmail(String email);

    NFALToken getNfalToken();

    void updateNFALToken(NFALToken token);

    /**
     * Drops the stored workspace when it no longer belongs to a registered account.
     */
    void clearIfInvalidate();

    String getUserDisplayName();

    void setUserDisplayName(String name);

    /**
     * Returns the stored photo as an IFile, the same type updateUserPhoto returns after a fetch.
     */
    IFile getUserPhotoFile();

    void clearUserPhoto();

    /**
     * Fetches the photo at [url] and keeps it as the user's photo.
     */
    IFile updateUserPhoto(String url);

    void clearWorkspacePhoto();

    /**
     * Unlike updateUserPhoto, returns nothing after taking the URL.
     */
    void updateWorkspacePhoto(String url);

    void setWorkspaceName(String name);

    void setWorkspaceRole(WorkspaceRole role);

    NFALWorkspaceProvision getProvision();

    void updateProvision(NFALWorkspaceProvision provision);
}

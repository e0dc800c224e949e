/*
 * Lists the failure kinds an NFALException carries as errorCode. When no message is given,
 * NFALException uses the constant's name as its message, so renaming a constant changes the text
 * callers see. The constants are kept alphabetical, so inserting one shifts the ordinals after it.
 */
package com.brivirix.hd3.domain.exception

/**
 * What went wrong in an NFAL, chat or cloud-storage call.
 */
enum class NFALErrorCode {
    ErrorAccessDenied,
    ErrorBizBlock,
    ErrorChangeWorkspace,
    ErrorChangedEnterpriseSrv,
    ErrorChatMessage,
    ErrorChatWithCode,
    ErrorEmptyPublicKey,
    ErrorFileNotExist,
    ErrorInterrupted,
    ErrorInvalidAccount,
    ErrorInvalidRefreshToken,
    ErrorLicense,
    ErrorLoginVerify,
    ErrorNeedLogin,
    ErrorNetworkIssue,
    ErrorNoAccount,
    ErrorNoRegister,
    ErrorNoWorkspaceId,
    ErrorNotExistOrLeaveMember,
    ErrorOTP,
    ErrorPrimaryEmail,
    ErrorPublicKey,
    ErrorRegister,
    ErrorResponse,
    ErrorUnknown,
    ErrorUpdateAccount,
    ErrorUpdateDevice,
    ErrorUploadUserPhoto,
    ErrorWorkspaceExpired,
    ErrorWorkspaceId,
    ErrorWorkspaceListFail,
}

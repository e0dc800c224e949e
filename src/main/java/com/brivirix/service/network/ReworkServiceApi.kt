/*
 * Declares the Retrofit endpoints of the service backend. Each method only builds a Call whose
 * path is resolved against the base URL of the Retrofit instance that creates this interface, and
 * nothing is sent until the caller executes or enqueues that Call. Every response body is decoded
 * as ReworkApiBase wrapping an endpoint-specific payload, so callers unwrap that envelope before
 * using the result. Typed request objects are serialized by the converter configured on that
 * Retrofit instance. Methods that take an okhttp RequestBody send the caller-built bytes and
 * content type as they are.
 */
package com.brivirix.service.network

import com.brivirix.service.model.ChangeWorkspaceResponse
import com.brivirix.service.model.CheckInboxClassifyRequest
import com.brivirix.service.model.CheckInboxClassifyResponse
import com.brivirix.service.model.DarkWebMobileRequest
import com.brivirix.service.model.InboxClassifyRequest
import com.brivirix.service.model.InboxClassifyResponse
import com.brivirix.service.model.LandingRequest
import com.brivirix.service.model.LandingResponse
import com.brivirix.service.model.LoginMobileRequest
import com.brivirix.service.model.LoginMobileResponse
import com.brivirix.service.model.LoginVerifyResponse
import com.brivirix.service.model.OBOTokenRequest
import com.brivirix.service.model.OBOTokenResponse
import com.brivirix.service.model.ProvisioningWorkspaceRequest
import com.brivirix.service.model.ProvisioningWorkspaceResponse
import com.brivirix.service.model.PublicKeyResponse
import com.brivirix.service.model.RegisterResponse
import com.brivirix.service.model.ReworkApiBase
import com.brivirix.service.model.SendOTPRequest
import com.brivirix.service.model.SendOTPResponse
import com.brivirix.service.model.SoriCreateRoomRequest
import com.brivirix.service.model.SoriCreateRoomResponse
import com.brivirix.service.model.SoriExistUsersRequest
import com.brivirix.service.model.SoriExistUsersResponse
import com.brivirix.service.model.SoriGetLoginTokenRequest
import com.brivirix.service.model.SoriGetNotificationRequest
import com.brivirix.service.model.SoriGetNotificationResponse
import com.brivirix.service.model.SoriGetRoomRequest
import com.brivirix.service.model.SoriGetRoomResponse
import com.brivirix.service.model.SoriGetUserRoomsRequest
import com.brivirix.service.model.SoriGetUserRoomsResponse
import com.brivirix.service.model.SoriLoginTokenResponse
import com.brivirix.service.model.SoriSubscribeRequest
import com.brivirix.service.model.SoriSubscribeResponse
import com.brivirix.service.model.SoriUnsubscribeRequest
import com.brivirix.service.model.SoriUnsubscribeResponse
import com.brivirix.service.model.SubscribeResponse
import com.brivirix.service.model.UpdateInboxClassifyRequest
import com.brivirix.service.model.UpdateInboxClassifyResponse
import com.brivirix.service.model.UploadUserPhotoResponse
import com.brivirix.service.model.VerifyOTPRequest
import com.brivirix.service.model.VerifyOTPResponse
import com.brivirix.service.model.WorkspaceListResponse
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ReworkServiceApi {
    /**
     * The type argument fills the last path segment and is URL-encoded by Retrofit, so a value
     * containing a slash is escaped and stays one segment instead of adding path levels.
     */
    @GET("v1/provisioning/public_key/{type}")
    fun publicKey(
        @Path("type") type: String
    ): Call<ReworkApiBase<PublicKeyResponse>>

    @POST("v1/auth/login/mobile")
    fun mobileLogin(
        @Body request: LoginMobileRequest
    ): Call<ReworkApiBase<LoginMobileResponse>>

    @POST("v1/darkweb/login/mobile")
    fun darkwebLogin(
        @Body request: DarkWebMobileRequest
    ): Call<ReworkApiBase<LoginMobileResponse>>

    /**
     * Versioned endpoints such as this one take the version as a path segment plus a raw
     * RequestBody, so the caller decides the body's encoding and media type; loginVerify,
     * workspaceList, subscribeUpdate and changeWorkspace follow the same pattern.
     */
    @POST("v1/auth/register/{ver}")
    fun register(
        @Path("ver") ver: String,
        @Body request: RequestBody
    ): Call<ReworkApiBase<RegisterResponse>>

    @POST("v1/auth/s1/login/verify/{ver}")
    fun loginVerify(
        @Path("ver") ver: String,
        @Body request: RequestBody
    ): Call<ReworkApiBase<LoginVerifyResponse>>

    @POST("v1/payment/workspace/{ver}")
    fun workspaceList(
        @Path("ver") ver: String,
        @Body request: RequestBody
    ): Call<ReworkApiBase<WorkspaceListResponse>>

    /**
     * The draftId argument fills the {device} segment and ver fills {ver}, so draftId "abc" with
     * ver "2" gives the path v1/payment/subscribe/abc/2.
     */
    @POST("v1/payment/subscribe/{device}/{ver}")
    fun subscribeUpdate(
        @Path("device") draftId: String,
        @Path("ver") ver: String,
        @Body request: RequestBody
    ): Call<ReworkApiBase<SubscribeResponse>>

    @POST("v1/auth/landing/{target}")
    fun landing(
        @Path("target") target: String,
        @Body request: LandingRequest
    ): Call<ReworkApiBase<LandingResponse>>

    /**
     * Unlike landing, this is a GET with no body; when type is null Retrofit leaves the query
     * parameter out, so the URL is just v1/meeting/landing/{target}.
     */
    @GET("v1/meeting/landing/{target}")
    fun cloudLanding(
        @Path("target") target: String,
        @Query("type") type: String?
    ): Call<ReworkApiBase<LandingResponse>>

    @POST("v1/auth/obo_token")
    fun oboToken(
        @Body request: OBOTokenRequest
    ): Call<ReworkApiBase<OBOTokenResponse>>

    /**
     * Posts to the graphql path rather than a versioned REST path, so the caller-built RequestBody
     * has to carry the whole request, and no converter touches it.
     */
    @POST("graphql")
    fun uploadUserPhoto(
        @Body request: RequestBody
    ): Call<ReworkApiBase<UploadUserPhotoResponse>>

    @POST("v1/settings/workspace/send/otp")
    fun sendOtp(
        @Body request: SendOTPRequest
    ): Call<ReworkApiBase<SendOTPResponse>>

    @POST("v1/settings/workspace/verify/otp")
    fun verifyOtp(
        @Body request: VerifyOTPRequest
    ): Call<ReworkApiBase<VerifyOTPResponse>>

    @POST("v1/settings/workspace/change/{ver}")
    fun changeWorkspace(
        @Path("ver") ver: String,
        @Body request: RequestBody
    ): Call<ReworkApiBase<ChangeWorkspaceResponse>>

    @POST("v1/provisioning/workspace")
    fun provisioning(
        @Body request: ProvisioningWorkspaceRequest
    ): Call<ReworkApiBase<ProvisioningWorkspaceResponse>>

    /**
     * inboxClassify and updateClassify share one path and differ only by HTTP method, POST here
     * and PUT below, so the annotation alone tells the two requests apart.
     */
    @POST("v1/priority_inbox/classify")
    fun inboxClassify(
        @Body request: InboxClassifyRequest
    ): Call<ReworkApiBase<InboxClassifyResponse>>

    @POST("v1/priority_inbox/classify/valid_account")
    fun checkInboxClassify(
        @Body request: CheckInboxClassifyRequest
    ): Call<ReworkApiBase<CheckInboxClassifyResponse>>

    @PUT("v1/priority_inbox/classify")
    fun updateClassify(
        @Body request: UpdateInboxClassifyRequest
    ): Call<ReworkApiBase<UpdateInboxClassifyResponse>>

    /**
     * The remaining endpoints share the v1/sori prefix, and each one posts a single typed request
     * object and gets its own typed payload back inside ReworkApiBase.
     */
    @POST("v1/sori/get_login_token")
    fun soriLogin(
        @Body request: SoriGetLoginTokenRequest
    ): Call<ReworkApiBase<SoriLoginTokenResponse>>

    @POST("v1/sori/get_user_rooms")
    fun soriUserRoom(
        @Body request: SoriGetUserRoomsRequest
    ): Call<ReworkApiBase<SoriGetUserRoomsResponse>>

    @POST("v1/sori/get_room")
    fun soriGetRoom(
        @Body request: SoriGetRoomRequest
    ): Call<ReworkApiBase<SoriGetRoomResponse>>

    @POST("v1/sori/create_room")
    fun soriCreateRoom(
        @Body request: SoriCreateRoomRequest
    ): Call<ReworkApiBase<SoriCreateRoomResponse>>

    @POST("v1/sori/get_notifications")
    fun soriGetNotifications(
        @Body request: SoriGetNotificationRequest
    ): Call<ReworkApiBase<SoriGetNotificationResponse>>

    @POST("v1/sori/subscribe_notifications")
    fun soriSubscribe(
        @Body request: SoriSubscribeRequest
    ): Call<ReworkApiBase<SoriSubscribeResponse>>

    @POST("v1/sori/unsubscribe_notifications")
    fun soriUnsubscribe(
        @Body request: SoriUnsubscribeRequest
    ): Call<ReworkApiBase<SoriUnsubscribeResponse>>

    @POST("v1/sori/get_member_exists")
    fun soriGetMemberExists(
        @Body request: SoriExistUsersRequest
    ): Call<ReworkApiBase<SoriExistUsersResponse>>
}

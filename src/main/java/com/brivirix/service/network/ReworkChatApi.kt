/*
 * Declares the Retrofit contract for the chat service, covering rooms, messages, members, files,
 * comments, reactions, mentions, channels and search, with each method mapped to one HTTP request
 * under the api/chat prefix. Each method returns a Call that sends nothing until it is executed or
 * enqueued. JSON replies arrive wrapped in ReworkApiBase, while the three download methods return
 * the raw ResponseBody. List methods mostly share a skip, limit, filters and sort query shape,
 * with skip 0 and limit 30 as defaults where they are declared. Most paths key resources by a
 * numeric chat room id plus a string message, comment, parent or file key.
 */
package com.brivirix.service.network

import com.brivirix.hd3.domain.model.FileUploadProgressCallback
import com.brivirix.service.model.ReplaceFileUploadCancelRequest
import com.brivirix.service.model.ReworkApiBase
import com.brivirix.service.model.ReworkChatBrowseCommentResponse
import com.brivirix.service.model.ReworkChatCheckMemberRequest
import com.brivirix.service.model.ReworkChatCheckMemberResponse
import com.brivirix.service.model.ReworkChatCommentRequest
import com.brivirix.service.model.ReworkChatCommentResponse
import com.brivirix.service.model.ReworkChatConvertRoomRequest
import com.brivirix.service.model.ReworkChatConvertRoomResponse
import com.brivirix.service.model.ReworkChatCreateRoomRequest
import com.brivirix.service.model.ReworkChatCreateRoomResponse
import com.brivirix.service.model.ReworkChatDeleteCommentResponse
import com.brivirix.service.model.ReworkChatDeleteReactionResponse
import com.brivirix.service.model.ReworkChatDeleteRoomResponse
import com.brivirix.service.model.ReworkChatEditMessageRequest
import com.brivirix.service.model.ReworkChatEditMessageResponse
import com.brivirix.service.model.ReworkChatFileListResponse
import com.brivirix.service.model.ReworkChatInviteMemberResponse
import com.brivirix.service.model.ReworkChatLeaveMemberResponse
import com.brivirix.service.model.ReworkChatMemberRequest
import com.brivirix.service.model.ReworkChatMemberResponse
import com.brivirix.service.model.ReworkChatMentionsResponse
import com.brivirix.service.model.ReworkChatMessageRequest
import com.brivirix.service.model.ReworkChatMessageResponse
import com.brivirix.service.model.ReworkChatOpenCommentRequest
import com.brivirix.service.model.ReworkChatOpenCommentResponse
import com.brivirix.service.model.ReworkChatRoomResponse
import com.brivirix.service.model.ReworkChatRoomUpdateFavoriteOrderRequest
import com.brivirix.service.model.ReworkChatRoomUpdateFavoriteOrderResponse
import com.brivirix.service.model.ReworkChatRoomUpdateMemberRequest
import com.brivirix.service.model.ReworkChatRoomUpdateMemberResponse
import com.brivirix.service.model.ReworkChatSearchMemberRequest
import com.brivirix.service.model.ReworkChatSearchMemberResponse
import com.brivirix.service.model.ReworkChatSearchResponse
import com.brivirix.service.model.ReworkChatSendMessageResponse
import com.brivirix.service.model.ReworkChatUpdateCommentResponse
import com.brivirix.service.model.ReworkChatUpdateReactionRequest
import com.brivirix.service.model.ReworkChatUpdateReactionResponse
import com.brivirix.service.model.ReworkChatUpdateRoomRequest
import com.brivirix.service.model.ReworkChatUpdateRoomResponse
import com.brivirix.service.model.ReworkChatWriteCommentResponse
import com.brivirix.service.model.ReworkDeleteChatMessageResponse
import com.brivirix.service.model.ReworkEnterMemberToRoomResponse
import com.brivirix.service.model.ReworkFileDeleteResponse
import com.brivirix.service.model.ReworkFileExistResponse
import com.brivirix.service.model.ReworkFileUploadCancelResponse
import com.brivirix.service.model.ReworkFileUploadResponse
import com.brivirix.service.model.ReworkLeaveMemberToRoomResponse

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Tag

interface ReworkChatApi {
    /**
     * Omitted skip and limit default to 0 and 30. Retrofit writes each element of filters as its
     * own filters= pair and drops a null filters, sort or initial. For example, filter =
     * listOf("a", "b") with sort and initial null requests
     * api/chat/rooms?skip=0&limit=30&filters=a&filters=b.
     */
    @GET("api/chat/rooms")
    fun getRooms(
        @Query("skip") skip: Int = 0,
        @Query("limit") limit: Int = 30,
        @Query("filters") filter: List<String>?,
        @Query("sort") sort: String?,
        @Query("initial") initial: Boolean?,
    ): Call<ReworkApiBase<List<ReworkChatRoomResponse>>>

    /**
     * The Long id fills the path segment as decimal text, so 42 gives api/chat/rooms/42.
     */
    @GET("api/chat/rooms/{chat_room_id}")
    fun getRoom(
        @Path("chat_room_id") chatRoomId: Long,
    ): Call<ReworkApiBase<ReworkChatRoomResponse>>

    @POST("api/chat/rooms")
    fun createRoom(
        @Body room: ReworkChatCreateRoomRequest
    ): Call<ReworkApiBase<ReworkChatCreateRoomResponse>>

    /**
     * Replaces a room with a typed body; updateChatRoom sends PATCH to this same path with a
     * caller-built RequestBody and decodes the same response type.
     */
    @PUT("api/chat/rooms/{chat_room_id}")
    fun updateRoom(
        @Path("chat_room_id") chatRoomId: Long,
        @Body room: ReworkChatUpdateRoomRequest
    ): Call<ReworkApiBase<ReworkChatUpdateRoomResponse>>

    @POST("api/chat/rooms/convert/{chat_room_id}")
    fun convertChatRoom(
        @Path("chat_room_id") chatRoomId: Long,
        @Body room: ReworkChatConvertRoomRequest
    ): Call<ReworkApiBase<ReworkChatConvertRoomResponse>>

    @DELETE("api/chat/rooms/{chat_room_id}")
    fun deleteChatRoom(
        @Path("chat_room_id") chatRoomId: Long,
    ): Call<ReworkApiBase<ReworkChatDeleteRoomResponse>>

    /**
     * Acts on the caller's own membership rather than on one room, so no room id appears in the
     * path and the ordering travels only in the body.
     */
    @PUT("api/chat/members/me/favorite/order")
    fun updateFavoriteOrders(
        @Body room: ReworkChatRoomUpdateFavoriteOrderRequest
    ): Call<ReworkApiBase<ReworkChatRoomUpdateFavoriteOrderResponse>>

    /**
     * Looks up a room by a string key instead of the numeric id. Retrofit percent-encodes path
     * values, so a / or a space in the key reaches the server as %2F or %20 instead of splitting
     * the path.
     */
    @GET("api/chat/rooms/key/{primary_id}")
    fun findRoomByPrimaryId(
        @Path("primary_id") primaryId: String,
    ): Call<ReworkApiBase<ReworkChatRoomResponse>>

    /**
     * Posting to the room's messages path creates a message, and the reply decodes into a
     * send-specific model, not the ReworkChatMessageResponse used by chatMessage and chatMessages.
     */
    @POST("api/chat/messages/{chat_room_id}")
    fun sendMessage(
        @Path("chat_room_id") chatRoomId: Long,
        @Body room: ReworkChatMessageRequest
    ): Call<ReworkApiBase<ReworkChatSendMessageResponse>>

    /**
     * A message is addressed by room id plus string message id; editMessage, chatMessage,
     * transientMessage and deleteMessage share this path and differ only by HTTP method or
     * declared response type.
     */
    @PUT("api/chat/messages/{chat_room_id}/{message_id}")
    fun editMessage(
        @Path("chat_room_id") chatRoomId: Long,
        @Path("message_id") messageId: String,
        @Body message: ReworkChatEditMessageRequest
    ): Call<ReworkApiBase<ReworkChatEditMessageResponse>>

    @GET("api/chat/messages/{chat_room_id}/{message_id}")
    fun chatMessage(
        @Path("chat_room_id") chatRoomId: Long,
        @Path("message_id") messageId: String,
    ): Call<ReworkApiBase<ReworkChatMessageResponse>>

    /**
     * Uses the same GET path as chatMessage; only the return type differs, so the same reply is
     * decoded into ReworkChatBrowseCommentResponse for callers that need that shape.
     */
    @GET("api/chat/messages/{chat_room_id}/{message_id}")
    fun transientMessage(
        @Path("chat_room_id") chatRoomId: Long,
        @Path("message_id") messageId: String,
    ): Call<ReworkApiBase<ReworkChatBrowseCommentResponse>>

    /**
     * Unlike getRooms, filters here is a single String, so at most one filters= pair is sent; a
     * null filter or sort is left out.
     */
    @GET("api/chat/messages/{chat_room_id}")
    fun chatMessages(
        @Path("chat_room_id") chatRoomId: Long,
        @Query("skip") skip: Int = 0,
        @Query("limit") limit: Int = 30,
        @Query("filters") filter: String?,
        @Query("sort") sort: String?,
    ): Call<ReworkApiBase<List<ReworkChatMessageResponse>>>

    @DELETE("api/chat/messages/{chat_room_id}/{message_id}")
    fun deleteMessage(
        @Path("chat_room_id") chatRoomId: Long,
        @Path("message_id") messageId: String,
    ): Call<ReworkApiBase<ReworkDeleteChatMessageResponse>>

    /**
     * Sends the check criteria as a POST body instead of query parameters and receives a list
     * back; searchMember below follows the same pattern.
     */
    @POST("api/chat/members/check")
    fun memberCheck(
        @Body param: ReworkChatCheckMemberRequest
    ): Call<ReworkApiBase<List<ReworkChatCheckMemberResponse>>>

    @POST("api/chat/members/search")
    fun searchMember(
        @Body param: ReworkChatSearchMemberRequest
    ): Call<ReworkApiBase<List<ReworkChatSearchMemberResponse>>>

    /**
     * Invites members to a room; leaveMember sends the same ReworkChatMemberRequest type to the
     * same path, but with DELETE.
     */
    @POST("api/chat/members/{chat_room_id}")
    fun inviteMember(
        @Path("chat_room_id") chatRoomId: Long,
        @Body param: ReworkChatMemberRequest
    ): Call<ReworkApiBase<List<ReworkChatInviteMemberResponse>>>

    @HTTP(method = "DELETE", path = "api/chat/members/{chat_room_id}", hasBody = true)
    fun leaveMember(
        @Path("chat_room_id") chatRoomId: Long,
        @Body param: ReworkChatMemberRequest
    ): Call<ReworkApiBase<List<ReworkChatLeaveMemberResponse>>>

    @GET("api/chat/members/{chat_room_id}")
    fun getRoomMembers(
        @Path("chat_room_id") chatRoomId: Long,
        ): Call<ReworkApiBase<List<ReworkChatMemberResponse>>>

    /**
     * The members/me path acts on the caller's own membership in a room: POST enters, DELETE
     * leaves and PATCH updates it, and none of these takes a member list.
     */
    @POST("api/chat/members/me/{chat_room_id}")
    fun enterMemberToRoom(
        @Path("chat_room_id") chatRoomId: Long
    ): Call<ReworkApiBase<ReworkEnterMemberToRoomResponse>>

    @DELETE("api/chat/members/me/{chat_room_id}")
    fun leaveMemberToRoom(
        @Path("chat_room_id") chatRoomId: Long
    ): Call<ReworkApiBase<ReworkLeaveMemberToRoomResponse>>

    @PATCH("api/chat/members/me/{chat_room_id}")
    fun updateMember(
        @Path("chat_room_id") chatRoomId: Long,
        @Body param: ReworkChatRoomUpdateMemberRequest
    ): Call<ReworkApiBase<ReworkChatRoomUpdateMemberResponse>>

    /**
     * Returns the undecoded ResponseBody so file bytes can be streamed. The caller must read and
     * close it, because OkHttp holds the connection until the body is closed.
     */
    @GET("api/chat/files/download/{chat_room_id}/{file_key}")
    fun fileDownload(
        @Path("chat_room_id") chatRoomId: Long,
        @Path("file_key") fileKey: String,
    ): Call<ResponseBody>

    /**
     * For the thumbnail, the literal thumb segment sits between the room id and the file key;
     * downloadChatRoomPhoto puts chat_room in the same place.
     */
    @GET("api/chat/files/download/{chat_room_id}/thumb/{file_key}")
    fun fileDownloadPreview(
        @Path("chat_room_id") chatRoomId: Long,
        @Path("file_key") fileKey: String,
    ): Call<ResponseBody>

    @GET("api/chat/files/download/{chat_room_id}/chat_room/{file_key}")
    fun downloadChatRoomPhoto(
        @Path("chat_room_id") chatRoomId: Long,
        @Path("file_key") fileKey: String,
    ): Call<ResponseBody>

    /**
     * The file name is a path segment and is percent-encoded, so my report.pdf is sent as
     * my%20report.pdf.
     */
    @GET("api/chat/files/exist/{chat_room_id}/{filename}")
    fun fileExistCheck(
        @Path("chat_room_id") chatRoomId: Long,
        @Path("filename") fileName: String,
    ): Call<ReworkApiBase<ReworkFileExistResponse>>

    @POST("/api/chat/files/delete/temp/{chat_room_id}")
    fun cancelUploadFile(
        @Path("chat_room_id") chatRoomId: Long,
        @Body cancelFiles: ReplaceFileUploadCancelRequest
    ): Call<ReworkApiBase<ReworkFileUploadCancelResponse>>

    @POST("api/chat/files/upload/{chat_room_id}")
    fun fileUpload(
        @Path("chat_room_id") chatRoomId: Long,
        @Body request: RequestBody,
        @Tag fileUploadProgressCallback: FileUploadProgressCallback?
    ): Call<ReworkApiBase<ReworkFileUploadResponse>>

    /**
     * Sends PATCH to the room path with a caller-built RequestBody and shares
     * ReworkChatUpdateRoomResponse with updateRoom's PUT.
     */
    @PATCH("api/chat/rooms/{chat_room_id}")
    fun updateChatRoom(
        @Path("chat_room_id") chatRoomId: Long,
        @Body request: RequestBody,
    ): Call<ReworkApiBase<ReworkChatUpdateRoomResponse>>

    @DELETE("api/chat/files/{chat_room_id}/{file_key}")
    fun fileDelete(
        @Path("chat_room_id") chatRoomId: Long,
        @Path("file_key") fileKey: String
    ): Call<ReworkApiBase<ReworkFileDeleteResponse>>

    /**
     * There are no defaults here: limit and sort must be given and cannot be null, while a null
     * skip is dropped from the query. Each filters element becomes its own filters= pair.
     * commentBrowse uses the same shape.
     */
    @GET("api/chat/files/list")
    fun fileBrowse(
        @Query("skip") skip: Int?,
        @Query("limit") limit: Int,
        @Query("filters") filter: List<String>?,
        @Query("sort") sort: String
    ): Call<ReworkApiBase<ReworkChatFileListResponse>>

    @GET("api/chat/messages")
    fun commentBrowse(
        @Query("skip") skip: Int?,
        @Query("limit") limit: Int,
        @Query("filters") filter: List<String>?,
        @Query("sort") sort: String
    ): Call<ReworkApiBase<List<ReworkChatBrowseCommentResponse>>>

    /**
     * A comment hangs off a parent object inside a room. The literal message segment appears only
     * on this create path; update, read and delete address the comment as parent id followed by
     * comment id.
     */
    @POST("api/chat/comments/{chat_room_id}/message/{parent_object_id}")
    fun writeComment(
        @Path("chat_room_id") chatRoomId: Long,
        @Path("parent_object_id") objectId: String,
        @Body room: ReworkChatCommentRequest
    ): Call<ReworkApiBase<ReworkChatWriteCommentResponse>>

    @PUT("api/chat/comments/{chat_room_id}/{parent_object_id}/{comment_id}")
    fun updateComment(
        @Path("chat_room_id") chatRoomId: Long,
        @Path("parent_object_id") objectId: String,
        @Path("comment_id") commentId: String,
        @Body message: ReworkChatCommentRequest
    ): Call<ReworkApiBase<ReworkChatUpdateCommentResponse>>

    @GET("api/chat/comments/{chat_room_id}/{parent_object_id}/{comment_id}")
    fun chatComment(
        @Path("chat_room_id") chatRoomId: Long,
        @Path("parent_object_id") objectId: String,
        @Path("comment_id") commentId: String
    ): Call<ReworkApiBase<ReworkChatCommentResponse>>

    /**
     * Pages a parent's comments with the same skip, limit, single-String filters and sort shape
     * that chatMessages uses.
     */
    @GET("api/chat/comments/{chat_room_id}/{parent_object_id}")
    fun chatComments(
        @Path("chat_room_id") chatRoomId: Long,
        @Path("parent_object_id") objectId: String,
        @Query("skip") skip: Int = 0,
        @Query("limit") limit: Int = 30,
        @Query("filters") filter: String?,
        @Query("sort") sort: String?,
    ): Call<ReworkApiBase<List<ReworkChatCommentResponse>>>

    @DELETE("api/chat/comments/{chat_room_id}/{parent_object_id}/{comment_id}")
    fun deleteComment(
        @Path("chat_room_id") chatRoomId: Long,
        @Path("parent_object_id") objectId: String,
        @Path("comment_id") commentId: String
    ): Call<ReworkApiBase<ReworkChatDeleteCommentResponse>>

    /**
     * Posts to the bare room comments path with no parent or comment id in the URL, so all other
     * input travels in the request body.
     */
    @POST("api/chat/comments/{chat_room_id}")
    fun openComment(
        @Path("chat_room_id") chatRoomId: Long,
        @Body comment: ReworkChatOpenCommentRequest
    ): Call<ReworkApiBase<ReworkChatOpenCommentResponse>>

    /**
     * Reactions are keyed by room, object type and object id, so one pair of endpoints serves any
     * object the type string names. PUT sets a reaction and DELETE removes it without a body.
     */
    @PUT("api/chat/reactions/{chat_room_id}/{object_type}/{object_id}")
    fun updateReaction(
        @Path("chat_room_id") chatRoomId: Long,
        @Path("object_type") objectType: String,
        @Path("object_id") objectId: String,
        @Body message: ReworkChatUpdateReactionRequest
    ): Call<ReworkApiBase<ReworkChatUpdateReactionResponse>>

    @DELETE("api/chat/reactions/{chat_room_id}/{object_type}/{object_id}")
    fun deleteReaction(
        @Path("chat_room_id") chatRoomId: Long,
        @Path("object_type") objectType: String,
        @Path("object_id") objectId: String,
    ): Call<ReworkApiBase<ReworkChatDeleteReactionResponse>>

    /**
     * Takes no room id and pages like getRooms: skip 0 and limit 30 by default, one filters pair
     * per element, and a null filter or sort dropped. browseChannels works the same way.
     */
    @GET("api/chat/mentions")
    fun browseMentions(
        @Query("skip") skip: Int = 0,
        @Query("limit") limit: Int = 30,
        @Query("filters") filter: List<String>?,
        @Query("sort") sort: String?
    ): Call<ReworkApiBase<List<ReworkChatMentionsResponse>>>

    @GET("api/chat/rooms/channel")
    fun browseChannels(
        @Query("skip") skip: Int = 0,
        @Query("limit") limit: Int = 30,
        @Query("filters") filter: List<String>?,
        @Query("sort") sort: String?
    ): Call<ReworkApiBase<List<ReworkChatRoomResponse>>>

    /**
     * Searches within one room. searchChat sends the same query shape without a room, and both
     * decode into a single ReworkChatSearchResponse rather than a list.
     */
    @GET("api/chat/search/messages/room/{chat_room_id}")
    fun searchChatInRoom(
        @Path("chat_room_id") chatRoomId: Long,
        @Query("skip") skip: Int = 0,
        @Query("limit") limit: Int = 30,
        @Query("filters") filter: List<String>?,
        @Query("sort") sort: String?,
    ): Call<ReworkApiBase<ReworkChatSearchResponse>>

    @GET("api/chat/search/messages")
    fun searchChat(
        @Query("skip") skip: Int = 0,
        @Query("limit") limit: Int = 30,
        @Query("filters") filter: List<String>?,
        @Query("sort") sort: String?,
    ): Call<ReworkApiBase<ReworkChatSearchResponse>>
}

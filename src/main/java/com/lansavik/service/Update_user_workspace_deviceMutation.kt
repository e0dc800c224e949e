/*
 * Sends a GraphQL mutation through the Apollo runtime with a device identifier, an optional
 * workspace id and an active flag, and reads back a typename, an ok flag and an errors string. The
 * outer data class holds the three variables. Its private variables object turns them into a map,
 * or writes them through a marshaller, when a request body is composed. Responses pass through
 * parse into SimpleOperationResponseParser, which uses responseFieldMapper to build Data. Data
 * then reads the nested UpdateUserworkspacedevice object by field position. Each nested type can
 * also write itself back out with a marshaller that indexes the same RESPONSE_FIELDS array it
 * reads with.
 */
package com.lansavik.service

import com.apollographql.apollo.api.Input
import com.apollographql.apollo.api.Mutation
import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.OperationName
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.api.ResponseField
import com.apollographql.apollo.api.ScalarTypeAdapters
import com.apollographql.apollo.api.internal.InputFieldMarshaller
import com.apollographql.apollo.api.internal.OperationRequestBodyComposer
import com.apollographql.apollo.api.internal.QueryDocumentMinifier
import com.apollographql.apollo.api.internal.ResponseFieldMapper
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller
import com.apollographql.apollo.api.internal.ResponseReader
import com.apollographql.apollo.api.internal.ResponseWriter
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser
import java.io.IOException
import kotlin.collections.mapOf
import kotlin.to
import okio.Buffer
import okio.BufferedSource
import okio.ByteString

/**
 * workspaceId defaults to an absent Input, so leaving it out omits it from the request entirely.
 * deviceUuid and active are required and always sent, matching the non-null String! and Boolean!
 * declared in the query document.
 */
data class Update_user_workspace_deviceMutation (
  val workspaceId: Input<Int?> = Input.absent(),
  val deviceUuid: String,
  val active: Boolean
) : Mutation<Update_user_workspace_deviceMutation.Data, Update_user_workspace_deviceMutation.Data, Operation.Variables> {
  override fun operationId(): String = OPERATION_ID

  override fun queryDocument(): String = QUERY_DOCUMENT

  /**
   * Returns the parsed Data unchanged, because the operation's data type and wrapped type are the
   * same class.
   */
  override fun wrapData(data: Data?): Data? = data

  override fun variables(): Operation.Variables = variables

  override fun name(): OperationName = OPERATION_NAME

  /**
   * Wraps Data's reader-based constructor so the response parser can build the top-level result
   * from a ResponseReader.
   */
  override fun responseFieldMapper(): ResponseFieldMapper<Data>  = ResponseFieldMapper.invoke<Data>{Data(it)}

  @Throws(IOException::class)
  override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> = SimpleOperationResponseParser.parse(source, this@Update_user_workspace_deviceMutation, scalarTypeAdapters)

  @Throws(IOException::class)
  override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> = parse(Buffer().write(byteString), scalarTypeAdapters)

  @Throws(IOException::class)
  override fun parse(source: BufferedSource): Response<Data> = parse(source, ScalarTypeAdapters.DEFAULT)

  @Throws(IOException::class)
  override fun parse(byteString: ByteString): Response<Data> = parse(byteString, ScalarTypeAdapters.DEFAULT)

  /**
   * Always includes the full query text and disables automatic persisted queries; the no-argument
   * overload below does the same with the default adapters.
   */
  override fun composeRequestBody(scalarTypeAdapters: ScalarTypeAdapters): ByteString = OperationRequestBodyComposer.compose(
      operation = this@Update_user_workspace_deviceMutation,
      autoPersistQueries = false,
      withQueryDocument = true,
      scalarTypeAdapters = scalarTypeAdapters
  )

  override fun composeRequestBody(): ByteString = OperationRequestBodyComposer.compose(
      operation = this@Update_user_workspace_deviceMutation,
      autoPersistQueries = false,
      withQueryDocument = true,
      scalarTypeAdapters = ScalarTypeAdapters.DEFAULT
  )

  override fun composeRequestBody(
    autoPersistQueries: Boolean,
    withQueryDocument: Boolean,
    scalarTypeAdapters: ScalarTypeAdapters
  ): ByteString = OperationRequestBodyComposer.compose(
      operation = this@Update_user_workspace_deviceMutation,
      autoPersistQueries = autoPersistQueries,
      withQueryDocument = withQueryDocument,
      scalarTypeAdapters = scalarTypeAdapters
  )

  @Transient
  private val variables: Operation.Variables = object : Operation.Variables() {
    override fun valueMap(): Map<String, Any?> {
      val result = mutableMapOf<String, Any?>()
      // workspaceId is only sent when it was explicitly set
      if (workspaceId.defined) {
        result["workspaceId"] = workspaceId.value
      }
      result["deviceUuid"] = deviceUuid
      result["active"] = active
      return result
    }

    // Writes the same fields as valueMap and likewise skips workspaceId when it is absent, so the
    // map view and the marshalled body stay consistent.
    override fun marshaller(): InputFieldMarshaller {
      return InputFieldMarshaller { writer ->
        if (workspaceId.defined) {
          writer.writeInt("workspaceId", workspaceId.value)
        }
        writer.writeString("deviceUuid", deviceUuid)
        writer.writeBoolean("active", active)
      }
    }
  }

  /**
   * Mirrors the mutation's selection set: ok and errors may be null, while __typename defaults to
   * the schema type name.
   */
  data class UpdateUserworkspacedevice(
    val __typename: String = "UpdateUserWorkspaceDevice",
    val ok: Boolean?,
    val errors: String?
  ) {
    /**
     * Writes fields by array index, so the positions must match the RESPONSE_FIELDS declaration
     * below.
     */
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeString(RESPONSE_FIELDS[0], this.__typename)
      writer.writeBoolean(RESPONSE_FIELDS[1], this.ok)
      writer.writeString(RESPONSE_FIELDS[2], this.errors)
    }

    companion object {
      /**
       * The fourth argument marks optionality: __typename is non-optional, while ok and errors are
       * optional.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
        ResponseField.forString("__typename", "__typename", null, false, null),
        ResponseField.forBoolean("ok", "ok", null, true, null),
        ResponseField.forString("errors", "errors", null, true, null)
      )

      operator fun invoke(reader: ResponseReader): UpdateUserworkspacedevice {
        // The !! throws if the response lacks __typename, matching its non-optional field
        // declaration.
        val __typename = reader.readString(RESPONSE_FIELDS[0])!!
        val ok = reader.readBoolean(RESPONSE_FIELDS[1])
        val errors = reader.readString(RESPONSE_FIELDS[2])
        return UpdateUserworkspacedevice(
          __typename = __typename, 
          ok = ok, 
          errors = errors 
        )
      }

      fun Mapper(): ResponseFieldMapper<UpdateUserworkspacedevice> = ResponseFieldMapper.invoke<UpdateUserworkspacedevice>{UpdateUserworkspacedevice(it)}
    }
  }

  data class Data(
    val updateUserworkspacedevice: UpdateUserworkspacedevice?
  ) : Operation.Data {
    override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeObject(RESPONSE_FIELDS[0], this.updateUserworkspacedevice?.marshaller())
    }

    companion object {
      /**
       * The arguments map marks each argument as a reference to the same-named operation variable
       * rather than a literal value, and the field itself is declared optional.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
        ResponseField.forObject("updateUserworkspacedevice", "updateUserworkspacedevice",
            mapOf<String, Any>(
            "deviceUuid" to mapOf(
              "kind" to "Variable",
              "variableName" to "deviceUuid"
            ),
            "workspaceId" to mapOf(
              "kind" to "Variable",
              "variableName" to "workspaceId"
            ),
            "active" to mapOf(
              "kind" to "Variable",
              "variableName" to "active"
            )
          ), true, null)
      )

      operator fun invoke(reader: ResponseReader): Data {
        // The lambda builds the nested object from a nested reader. Because the field is optional,
        // updateUserworkspacedevice is nullable in Data.
        val updateUserworkspacedevice = reader.readObject<UpdateUserworkspacedevice>(RESPONSE_FIELDS[0])
        {
          UpdateUserworkspacedevice(it)
        }

        return Data(
          updateUserworkspacedevice = updateUserworkspacedevice 
        )
      }

      fun Mapper(): ResponseFieldMapper<Data> = ResponseFieldMapper.invoke<Data>{Data(it)}
    }
  }

  companion object {
    const val OPERATION_ID: String =
        "51a9b1e8f1f5f7b599a672bea5b4bfccf97765a990e45801fbe7b1bd04e6f4db"

    /**
     * Minified once when the companion initializes. Each dollar sign is written as ${'$'} so
     * Kotlin's string templates emit a literal $ for the GraphQL variables instead of
     * interpolating.
     */
    val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify(
      """
      |mutation update_user_workspace_device(${'$'}workspaceId:Int, ${'$'}deviceUuid: String!, ${'$'}active: Boolean!) {
      |  updateUserworkspacedevice(deviceUuid: ${'$'}deviceUuid, workspaceId:${'$'}workspaceId, active: ${'$'}active) {
      |    __typename
      |    ok
      |    errors
      |  }
      |}
      """.trimMargin()
    )

    /**
     * Returns the same name used in the query document's mutation header.
     */
    val OPERATION_NAME: OperationName = object : OperationName {

      override fun name(): String = "update_user_workspace_device"
    }
  }
}

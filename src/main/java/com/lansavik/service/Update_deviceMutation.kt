/*
 * Defines the GraphQL mutation "update_device" as an Apollo operation: the constructor values
 * become request variables, are sent together with the query document, and the reply is parsed
 * back into typed objects. Parsing descends from Data to UpdateDevice to Device to its Fragments,
 * which hands the device fields to DeviceInfo. Each nested type keeps a private RESPONSE_FIELDS
 * array, and its invoke reader and marshaller writer both address fields by position in that
 * array. Changing the query text therefore means changing the matching field arrays and indexes
 * too.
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
import com.lansavik.service.fragment.DeviceInfo
import com.lansavik.service.type.DeviceInput
import okio.Buffer
import okio.BufferedSource
import okio.ByteString

/**
 * deviceUuid is required, while workspaceId and deviceData default to Input.absent(), which leaves
 * them out of the request entirely; a defined Input holding null is sent as an explicit null
 * instead.
 */
data class Update_deviceMutation(
  val deviceUuid: String,
  val workspaceId: Input<Int> = Input.absent(),
  val deviceData: Input<DeviceInput> = Input.absent()
) : Mutation<Update_deviceMutation.Data, Update_deviceMutation.Data, Operation.Variables> {
  @Transient
  private val variables:
      Operation.Variables = object : Operation.Variables() {
      // Builds the map by key: Update_deviceMutation("abc") yields only {deviceUuid=abc}, and
      // adding a defined workspaceId of 5 adds workspaceId=5.
      override fun valueMap(): Map<String, Any?> {
        val result = mutableMapOf<String, Any?>()
        result["deviceUuid"] = deviceUuid
        if (workspaceId.defined) {
          result["workspaceId"] = workspaceId.value
        }
        if (deviceData.defined) {
          result["deviceData"] = deviceData.value
        }
        return result
      }

      // Writes the same keys under the same defined checks as valueMap, so the two views of the
      // variables agree; deviceData is written through its own marshaller, or as null when the
      // defined value is null.
      override fun marshaller(): InputFieldMarshaller {
        return InputFieldMarshaller { writer ->
          writer.writeString("deviceUuid", deviceUuid)
          if (workspaceId.defined) {
            writer.writeInt("workspaceId", workspaceId.value)
          }
          if (deviceData.defined) {
            writer.writeObject("deviceData", deviceData.value?.marshaller())
          }
        }
      }
  }

  /**
   * Returned to OperationRequestBodyComposer for identifying the operation when persisted queries
   * are used.
   */
  override fun operationId(): String = OPERATION_ID

  override fun queryDocument(): String = QUERY_DOCUMENT

  override fun name(): OperationName = OPERATION_NAME

  override fun variables(): Operation.Variables = variables

  /**
   * The mapper starts every response read at Data.invoke, which reads the single updateDevice
   * field.
   */
  override fun responseFieldMapper(): ResponseFieldMapper<Data> =
      ResponseFieldMapper<Data> { Data.invoke(it) }

  /**
   * Data is both the raw and the wrapped result type, so it is passed through unchanged.
   */
  override fun wrapData(data: Data?): Data? = data

  /**
   * The ByteString and default-adapter overloads below all funnel into this one, wrapping bytes in
   * a Buffer or supplying ScalarTypeAdapters.DEFAULT.
   */
  override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters):
      Response<Data> = SimpleOperationResponseParser.parse(source, this,
      scalarTypeAdapters)

  override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters):
      Response<Data> = parse(Buffer().write(byteString), scalarTypeAdapters)

  override fun parse(source: BufferedSource): Response<Data> = parse(source,
      ScalarTypeAdapters.DEFAULT)

  override fun parse(byteString: ByteString): Response<Data> = parse(byteString,
      ScalarTypeAdapters.DEFAULT)


  /**
   * Sends the full query document and leaves persisted queries off, using the caller's scalar
   * adapters.
   */
  override fun composeRequestBody(scalarTypeAdapters: ScalarTypeAdapters): ByteString {
    return OperationRequestBodyComposer.compose(
      operation = this, 
      autoPersistQueries = false, 
      withQueryDocument = true, 
      scalarTypeAdapters = scalarTypeAdapters
    )
  }

  /**
   * Same as the overload above but with ScalarTypeAdapters.DEFAULT.
   */
  override fun composeRequestBody(): ByteString {
    return OperationRequestBodyComposer.compose(
      operation = this, 
      autoPersistQueries = false, 
      withQueryDocument = true, 
      scalarTypeAdapters = ScalarTypeAdapters.DEFAULT
    )
  }

  /**
   * Passes the caller's flags through unchanged, for example to send only the operation id without
   * the document.
   */
  override fun composeRequestBody(autoPersistQueries: Boolean, withQueryDocument: Boolean,
      scalarTypeAdapters: ScalarTypeAdapters): ByteString {
    return OperationRequestBodyComposer.compose(
      operation = this, 
      autoPersistQueries = autoPersistQueries, 
      withQueryDocument = withQueryDocument, 
      scalarTypeAdapters = scalarTypeAdapters
    )
  }

  /**
   * Root of the parsed reply; updateDevice is null when the server returns null for that field.
   */
  data class Data(
    val updateDevice: UpdateDevice?
  ) : Operation.Data {
    override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller {
      it.writeObject(
        field = RESPONSE_FIELDS[0], 
        marshaller = updateDevice?.marshaller()
      )
    }

    companion object {
      /**
       * Each argument is a Variable reference looked up by name, so these names must match the
       * keys produced by valueMap.
       */
      private val RESPONSE_FIELDS = arrayOf(
        ResponseField.forObject(
          responseName = "updateDevice", 
          fieldName = "updateDevice", 
          arguments = mapOf<String, Any>(
            "deviceUuid" to mapOf<String, Any>(
              "kind" to "Variable", 
              "variableName" to "deviceUuid"
            ), 
            "workspaceId" to mapOf<String, Any>(
              "kind" to "Variable", 
              "variableName" to "workspaceId"
            ), 
            "deviceData" to mapOf<String, Any>(
              "kind" to "Variable", 
              "variableName" to "deviceData"
            )
          ), 
          optional = true, 
          conditions = null
        )
      )

      /**
       * Reads the updateDevice object and, when it is present, builds it with UpdateDevice.invoke
       * from the nested reader.
       */
      operator fun invoke(reader: ResponseReader): Data = Data(
        updateDevice = reader.readObject<UpdateDevice>(RESPONSE_FIELDS[0]) { reader ->
          UpdateDevice.invoke(reader)
        }
      )
    }
  }

  /**
   * Result payload of the mutation; only __typename is non-null, and errors arrives as a single
   * string.
   */
  data class UpdateDevice(
    val __typename: String = "UpdateDevice",
    val device: Device?,
    val active: Boolean?,
    val ok: Boolean?,
    val errors: String?
  ) {
    /**
     * Index n here must name the same field as index n in invoke, for example 2 for active and 3
     * for ok.
     */
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller {
      it.writeString(RESPONSE_FIELDS[0], __typename)
      it.writeObject(RESPONSE_FIELDS[1], device?.marshaller())
      it.writeBoolean(RESPONSE_FIELDS[2], active)
      it.writeBoolean(RESPONSE_FIELDS[3], ok)
      it.writeString(RESPONSE_FIELDS[4], errors)
    }

    companion object {
      private val RESPONSE_FIELDS = arrayOf(
        ResponseField.forString(
          responseName = "__typename", 
          fieldName = "__typename", 
          arguments = null, 
          optional = false, 
          conditions = null
        ), 
        ResponseField.forObject(
          responseName = "device", 
          fieldName = "device", 
          arguments = null, 
          optional = true, 
          conditions = null
        ), 
        ResponseField.forBoolean(
          responseName = "active", 
          fieldName = "active", 
          arguments = null, 
          optional = true, 
          conditions = null
        ), 
        ResponseField.forBoolean(
          responseName = "ok", 
          fieldName = "ok", 
          arguments = null, 
          optional = true, 
          conditions = null
        ), 
        ResponseField.forString(
          responseName = "errors", 
          fieldName = "errors", 
          arguments = null, 
          optional = true, 
          conditions = null
        )
      )

      /**
       * __typename is declared non-optional, so the !! throws a NullPointerException if a reply
       * lacks it.
       */
      operator fun invoke(reader: ResponseReader): UpdateDevice = UpdateDevice(
          __typename = reader.readString(RESPONSE_FIELDS[0])!!, 
          device = reader.readObject<Device>(RESPONSE_FIELDS[1]) { reader ->
            Device(reader)
          }, 
          active = reader.readBoolean(RESPONSE_FIELDS[2]), 
          ok = reader.readBoolean(RESPONSE_FIELDS[3]), 
          errors = reader.readString(RESPONSE_FIELDS[4])
      )
    }
  }

  /**
   * The changed device, whose data lives in the deviceInfo fragment rather than in fields of its
   * own.
   */
  data class Device(
    val __typename: String = "DeviceNode",
    val fragments: Fragments
  ) {
    /**
     * Writes the typename and then the fragment fields into the same object, mirroring how invoke
     * reads them.
     */
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller {
      it.writeString(RESPONSE_FIELDS[0], __typename)
      fragments.marshaller().marshal(it)
    }

    data class Fragments(
      val deviceInfo: DeviceInfo
    ) {
      fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller {
        it.writeFragment(deviceInfo.marshaller())
      }

      companion object {
        /**
         * A fragment field keyed on __typename with no type conditions, so the fragment is read
         * whatever the reported type.
         */
        private val RESPONSE_FIELDS = arrayOf(
          ResponseField.forFragment(
            responseName = "__typename", 
            fieldName = "__typename", 
            conditions = null
          )
        )

        /**
         * The !! turns a missing fragment result into a NullPointerException instead of a null
         * deviceInfo.
         */
        operator fun invoke(reader: ResponseReader): Fragments = Fragments(
            deviceInfo = reader.readFragment(RESPONSE_FIELDS[0]) { reader ->
              DeviceInfo.invoke(reader)
            }!!
        )
      }
    }

    companion object {
      /**
       * invoke and marshaller read only index 0 of this array for the typename.
       */
      private val RESPONSE_FIELDS = arrayOf(
        ResponseField.forString(
          responseName = "__typename", 
          fieldName = "__typename", 
          arguments = null, 
          optional = false, 
          conditions = null
        ), 
        ResponseField.forString(
          responseName = "__typename", 
          fieldName = "__typename", 
          arguments = null, 
          optional = false, 
          conditions = null
        )
      )

      /**
       * Fragments is built from the same reader, so the DeviceInfo fields are read at the same
       * object level as the device's __typename.
       */
      operator fun invoke(reader: ResponseReader): Device = Device(
          __typename = reader.readString(RESPONSE_FIELDS[0])!!, 
          fragments = Fragments(reader)
      )
    }
  }

  companion object {
    const val OPERATION_ID: String =
        "f0312149923a11d27fe765d6b90ae34e5baa3271bc485da19e5498917a48cc58"

    /**
     * ${'$'} puts a literal dollar sign into the raw string, and trimMargin strips the leading
     * pipes before minifying; the selections here must stay in step with the RESPONSE_FIELDS
     * arrays above.
     */
    val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify(
          """
          |mutation update_device(${'$'}deviceUuid: String!, ${'$'}workspaceId: Int, ${'$'}deviceData: DeviceInput) {
          |  updateDevice(deviceUuid: ${'$'}deviceUuid, workspaceId:${'$'}workspaceId, deviceData: ${'$'}deviceData) {
          |    __typename
          |    device {
          |      __typename
          |      ...deviceInfo
          |    }
          |    active
          |    ok
          |    errors
          |  }
          |}
          |fragment deviceInfo on DeviceNode {
          |  __typename
          |  deviceUuid
          |  fcmToken
          |  type
          |  name
          |  osVersion
          |  appVersion
          |}
          """.trimMargin()
        )

    /**
     * Must match the operation name written in QUERY_DOCUMENT.
     */
    val OPERATION_NAME: OperationName = object : OperationName {
        override fun name(): String = "update_device"
    }
  }
}

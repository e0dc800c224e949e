/*
 * Defines a GraphQL mutation, update_account_device, that updates one account device identified by
 * its UUID and can also take an account email, a connection digest and device data. The
 * constructor properties are the variables: the Variables object turns them into a map and a
 * marshaller, and OperationRequestBodyComposer combines these with QUERY_DOCUMENT to build the
 * request body. Responses are parsed from the top down: Data.invoke reads updateAccountdevice,
 * UpdateAccountdevice.invoke reads the nested accountdevice, and Accountdevice.invoke reads its
 * fields. Each nested type reads and writes its fields through its own RESPONSE_FIELDS array,
 * addressed by index.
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
import com.apollographql.apollo.api.internal.InputFieldWriter
import com.apollographql.apollo.api.internal.OperationRequestBodyComposer
import com.apollographql.apollo.api.internal.QueryDocumentMinifier
import com.apollographql.apollo.api.internal.ResponseFieldMapper
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller
import com.apollographql.apollo.api.internal.ResponseReader
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser
import com.lansavik.service.type.AccountDeviceInput
import okio.Buffer
import okio.BufferedSource
import okio.ByteString

/**
 * Each instance is one request. deviceUuid is the only required variable. The other three default
 * to Input.absent(), so their keys are left out of the variables instead of being sent as null.
 */
data class Update_account_deviceMutation(
  val accountEmail: Input<String> = Input.absent(),
  val connectionDigest: Input<String> = Input.absent(),
  val deviceUuid: String,
  val accountDeviceData: Input<AccountDeviceInput> = Input.absent()
) : Mutation<Update_account_deviceMutation.Data, Update_account_deviceMutation.Data, Operation.Variables> {
  @Transient
  private val variables: Operation.Variables = object : Operation.Variables() {
    override fun valueMap(): Map<String, Any?> {
      // An Input that is defined but holds null still adds its key with a null value, while an
      // absent Input adds no key. For example, with only deviceUuid = "abc" given, the result is
      // {"deviceUuid": "abc"}.
      val result = mutableMapOf<String, Any?>()
      if (accountEmail.defined) {
        result["accountEmail"] = accountEmail.value
      }
      if (connectionDigest.defined) {
        result["connectionDigest"] = connectionDigest.value
      }
      result["deviceUuid"] = deviceUuid
      if (accountDeviceData.defined) {
        result["accountDeviceData"] = accountDeviceData.value
      }
      return result
    }

    // This writes the same keys, under the same conditions, as valueMap. Any variable that is
    // added or renamed must be changed in both places.
    override fun marshaller(): InputFieldMarshaller = object : InputFieldMarshaller {
      override fun marshal(writer: InputFieldWriter) {
        if (accountEmail.defined) {
          writer.writeString("accountEmail", accountEmail.value)
        }
        if (connectionDigest.defined) {
          writer.writeString("connectionDigest", connectionDigest.value)
        }
        writer.writeString("deviceUuid", deviceUuid)
        if (accountDeviceData.defined) {
          // The nested input is written through its own marshaller. If the Input is defined with a
          // null value, the safe call passes a null marshaller.
          writer.writeObject("accountDeviceData", accountDeviceData.value?.marshaller())
        }
      }
    }
  }

  /**
   * This hash is the operation's identity when a body is composed with autoPersistQueries set to
   * true.
   */
  override fun operationId(): String = OPERATION_ID

  override fun queryDocument(): String = QUERY_DOCUMENT

  /**
   * Data is used for both type parameters of the operation, so no wrapping is needed and the value
   * is returned unchanged.
   */
  override fun wrapData(data: Data?): Data? = data

  override fun variables(): Operation.Variables = variables

  override fun name(): OperationName = OPERATION_NAME

  /**
   * This is the root of the read chain. Each nested object is built by its own invoke method.
   */
  override fun responseFieldMapper(): ResponseFieldMapper<Data> = ResponseFieldMapper {
      responseReader ->
        Data.invoke(responseReader)
    }

  /**
   * Every parse overload ends up here. The ByteString variants wrap their bytes in a Buffer, and
   * the variants without adapters use ScalarTypeAdapters.DEFAULT.
   */
  override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters): Response<Data>
      = SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)

  override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters):
      Response<Data> = parse(Buffer().write(byteString), scalarTypeAdapters)

  override fun parse(source: BufferedSource): Response<Data> = parse(source, ScalarTypeAdapters.DEFAULT)

  override fun parse(byteString: ByteString): Response<Data> = parse(byteString, ScalarTypeAdapters.DEFAULT)

  /**
   * This overload always sends the full query document and never a persisted-query hash only.
   */
  override fun composeRequestBody(scalarTypeAdapters: ScalarTypeAdapters): ByteString =
      OperationRequestBodyComposer.compose(
      operation = this,
      autoPersistQueries = false,
      withQueryDocument = true,
      scalarTypeAdapters = scalarTypeAdapters
  )

  override fun composeRequestBody(): ByteString = composeRequestBody(ScalarTypeAdapters.DEFAULT)

  override fun composeRequestBody(
    autoPersistQueries: Boolean,
    withQueryDocument: Boolean,
    scalarTypeAdapters: ScalarTypeAdapters
  ): ByteString = OperationRequestBodyComposer.compose(
      operation = this,
      autoPersistQueries = autoPersistQueries,
      withQueryDocument = withQueryDocument,
      scalarTypeAdapters = scalarTypeAdapters
  )

  data class Data(
    val updateAccountdevice: UpdateAccountdevice?
  ) : Operation.Data {
    // Writes use the same ResponseField descriptor that reading uses, so data written here can be
    // read back under the same response name.
    override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller {
        it.writeObject(RESPONSE_FIELDS[0], updateAccountdevice?.marshaller())
    }

    companion object {
      /**
       * Each mutation argument is bound to a variable by name. The schema argument
       * "accountdeviceData" is bound to the variable "accountDeviceData", as in the query
       * document. The argument true marks the field as nullable.
       */
      private val RESPONSE_FIELDS = arrayOf(
          ResponseField.forObject("updateAccountdevice", "updateAccountdevice", mapOf<String, Any>(
              "accountEmail" to mapOf<String, Any>(
                  "kind" to "Variable",
                  "variableName" to "accountEmail"
              ),
              "connectionDigest" to mapOf<String, Any>(
                  "kind" to "Variable",
                  "variableName" to "connectionDigest"
              ),
              "deviceUuid" to mapOf<String, Any>(
                  "kind" to "Variable",
                  "variableName" to "deviceUuid"
              ),
              "accountdeviceData" to mapOf<String, Any>(
                  "kind" to "Variable",
                  "variableName" to "accountDeviceData"
              )
          ), true, null)
      )

      /**
       * readObject returns null when the field is null, so Data can hold a null
       * updateAccountdevice.
       */
      fun invoke(reader: ResponseReader): Data = reader.run {
        val updateAccountdevice = readObject<UpdateAccountdevice>(RESPONSE_FIELDS[0]) { reader2 ->
            com.lansavik.service.Update_account_deviceMutation.UpdateAccountdevice.invoke(reader2)
        }
        Data(
            updateAccountdevice = updateAccountdevice
        )
      }

      /**
       * Gives the same result as invoke, exposed as a ResponseFieldMapper for callers that expect
       * that interface.
       */
      fun Mapper(): ResponseFieldMapper<Data> = ResponseFieldMapper {
            reader ->
          com.lansavik.service.Update_account_deviceMutation.Data.invoke(reader)
      }
    }
  }

  data class UpdateAccountdevice(
    val __typename: String = "UpdateAccountDevice",
    val accountdevice: Accountdevice?,
    val ok: Boolean?,
    val errors: String?
  ) {
    /**
     * The fields are written in the same index order that invoke reads them.
     */
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller {
        it.writeString(RESPONSE_FIELDS[0], __typename)
        it.writeObject(RESPONSE_FIELDS[1], accountdevice?.marshaller())
        it.writeBoolean(RESPONSE_FIELDS[2], ok)
        it.writeString(RESPONSE_FIELDS[3], errors)
    }

    companion object {
      /**
       * The indices here are shared by invoke and marshaller, so the order must not change.
       * __typename is declared non-null and the other three fields are nullable.
       */
      private val RESPONSE_FIELDS = arrayOf(
          ResponseField.forString("__typename", "__typename", null, false, null),
          ResponseField.forObject("accountdevice", "accountdevice", null, true, null),
          ResponseField.forBoolean("ok", "ok", null, true, null),
          ResponseField.forString("errors", "errors", null, true, null)
      )

      fun invoke(reader: ResponseReader): UpdateAccountdevice = reader.run {
        // The !! throws a NullPointerException if the response leaves out __typename, which the
        // field declares as non-null.
        val __typename = readString(RESPONSE_FIELDS[0])!!
        val accountdevice = readObject<Accountdevice>(RESPONSE_FIELDS[1]) { reader2 ->
            com.lansavik.service.Update_account_deviceMutation.Accountdevice.invoke(reader2)
        }
        // ok and errors are read as they arrive. Callers see null when the server omits them.
        val ok = readBoolean(RESPONSE_FIELDS[2])
        val errors = readString(RESPONSE_FIELDS[3])
        UpdateAccountdevice(
            __typename = __typename,
            accountdevice = accountdevice,
            ok = ok,
            errors = errors
        )
      }

      fun Mapper(): ResponseFieldMapper<UpdateAccountdevice> = ResponseFieldMapper {
            reader ->
          com.lansavik.service.Update_account_deviceMutation.UpdateAccountdevice.invoke(reader)
      }
    }
  }

  data class Accountdevice(
    val __typename: String = "AccountDeviceNode",
    val active: Boolean?
  ) {
    /**
     * This mirrors invoke and writes __typename before active.
     */
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller {
        it.writeString(RESPONSE_FIELDS[0], __typename)
        it.writeBoolean(RESPONSE_FIELDS[1], active)
    }

    companion object {
      private val RESPONSE_FIELDS = arrayOf(
          ResponseField.forString("__typename", "__typename", null, false, null),
          ResponseField.forBoolean("active", "active", null, true, null)
      )

      fun invoke(reader: ResponseReader): Accountdevice = reader.run {
        // Like the outer type, this fails on a missing __typename. A missing active value is read
        // as null.
        val __typename = readString(RESPONSE_FIELDS[0])!!
        val active = readBoolean(RESPONSE_FIELDS[1])
        Accountdevice(
            __typename = __typename,
            active = active
        )
      }

      fun Mapper(): ResponseFieldMapper<Accountdevice> = ResponseFieldMapper {
            reader ->
          com.lansavik.service.Update_account_deviceMutation.Accountdevice.invoke(reader)
      }
    }
  }

  companion object {
    /**
     * Fixed identifier of the query document below. It is passed along with the request body only
     * as an opaque value.
     */
    const val OPERATION_ID: String =
        "d2e23f6b2829e141435126b730c687bd6891f64f3a8f20dcf61beefc996a48cd"

    /**
     * ${'$'} puts a literal dollar sign into the Kotlin string, so the GraphQL text contains
     * $accountEmail and the other variables. minify compacts the whitespace before the document is
     * sent.
     */
    val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify(
          "mutation update_account_device(${'$'}accountEmail: String, ${'$'}connectionDigest: String, " +
          "${'$'}deviceUuid:String!, ${'$'}accountDeviceData:AccountDeviceInput) {\n  " +
          "updateAccountdevice(accountEmail: ${'$'}accountEmail, connectionDigest:${'$'}connectionDigest, " +
          "deviceUuid: ${'$'}deviceUuid, accountdeviceData: ${'$'}accountDeviceData) {\n    __typename\n   " +
          " accountdevice {\n      __typename\n      active\n    }\n    ok\n    errors\n  }\n}"
        )

    /**
     * Must match the operation name declared in QUERY_DOCUMENT.
     */
    val OPERATION_NAME: OperationName = object : OperationName {
      override fun name(): String = "update_account_device"
    }
  }
}

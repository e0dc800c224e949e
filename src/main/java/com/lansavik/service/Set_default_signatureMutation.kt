/*
 * Wraps one GraphQL mutation for the Apollo client: it holds the mutation's variables, its text
 * and ID, and turns server replies into typed objects. To send, the client reads the variables
 * through valueMap or marshaller, and composeRequestBody packs them with QUERY_DOCUMENT into a
 * JSON body. To receive, parse hands the bytes to SimpleOperationResponseParser, which calls
 * responseFieldMapper, then Data.invoke, then DefaultSignature.invoke. Each nested type reads and
 * writes its fields by position in its own RESPONSE_FIELDS array, so those indexes must match in
 * the readers and the marshallers.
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
import java.io.IOException
import okio.Buffer
import okio.BufferedSource
import okio.ByteString

/**
 * isDefault defaults to Input.absent(), so the isDefault variable is left out of the request
 * entirely rather than sent as null.
 */
data class Set_default_signatureMutation(
  val signatureGid: String,
  val isDefault: Input<Boolean> = Input.absent()
) : Mutation<Set_default_signatureMutation.Data, Set_default_signatureMutation.Data, Operation.Variables> {
  /**
   * Marked transient, so it is not part of the object's serialized state; both members read the
   * constructor properties each time they are called.
   */
  @Transient
  private val variables: Operation.Variables = object : Operation.Variables() {
    // linkedMapOf keeps insertion order, so signatureGid always comes before isDefault. With
    // isDefault absent the map has one entry; an Input that is defined but holds null still adds
    // the isDefault key, with a null value.
    override fun valueMap(): Map<String, Any?> = linkedMapOf<String, Any?>().apply {
        put("signatureGid", signatureGid)
        if (this@Set_default_signatureMutation.isDefault.defined) {
          put("isDefault", this@Set_default_signatureMutation.isDefault.value)
        }
    }

    // Writes the same keys under the same condition as valueMap; the two must stay in step or the
    // body will differ from the variable map.
    override fun marshaller(): InputFieldMarshaller = object : InputFieldMarshaller {
        override fun marshal(writer: InputFieldWriter) {
          writer.writeString("signatureGid", signatureGid)
          if (this@Set_default_signatureMutation.isDefault.defined) {
            writer.writeBoolean("isDefault", this@Set_default_signatureMutation.isDefault.value)
          }
        }
      }
  }

  /**
   * Identifies the query document to the server when automatic persisted queries are used.
   */
  override fun operationId(): String = OPERATION_ID

  override fun queryDocument(): String = QUERY_DOCUMENT

  /**
   * Data is both the raw and the wrapped type here, so no conversion is needed.
   */
  override fun wrapData(data: Data?): Data? = data

  override fun variables(): Operation.Variables = variables

  override fun name(): OperationName = OPERATION_NAME

  /**
   * Called while parse runs to build Data from the root response reader.
   */
  override fun responseFieldMapper(): ResponseFieldMapper<Data> = ResponseFieldMapper { responseReader ->
      Data.invoke(responseReader)
    }

  @Throws(IOException::class)
  override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> =
      SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)

  /**
   * Copies the bytes into a Buffer and reuses the BufferedSource overload; the overloads without
   * adapters below pass ScalarTypeAdapters.DEFAULT.
   */
  @Throws(IOException::class)
  override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> =
      parse(Buffer().write(byteString), scalarTypeAdapters)

  @Throws(IOException::class)
  override fun parse(source: BufferedSource): Response<Data> = parse(source, ScalarTypeAdapters.DEFAULT)

  @Throws(IOException::class)
  override fun parse(byteString: ByteString): Response<Data> = parse(byteString, ScalarTypeAdapters.DEFAULT)

  /**
   * The full query document is always sent, and persisted-query mode is off; only the
   * three-argument overload lets callers change either flag.
   */
  override fun composeRequestBody(scalarTypeAdapters: ScalarTypeAdapters): ByteString =
      OperationRequestBodyComposer.compose(
        operation = this,
        autoPersistQueries = false,
        withQueryDocument = true,
        scalarTypeAdapters = scalarTypeAdapters
      )

  override fun composeRequestBody(): ByteString = OperationRequestBodyComposer.compose(
        operation = this,
        autoPersistQueries = false,
        withQueryDocument = true,
        scalarTypeAdapters = ScalarTypeAdapters.DEFAULT
      )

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

  /**
   * defaultSignature is null when the server returns null for the field, which the true flag in
   * its ResponseField allows.
   */
  data class Data(
    val defaultSignature: DefaultSignature?
  ) : Operation.Data {
    override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller {
        it.writeObject(RESPONSE_FIELDS[0], defaultSignature?.marshaller())
      }

    companion object {
      /**
       * Both arguments are Variable references, so their values are filled in from the operation's
       * variables rather than fixed here.
       */
      private val RESPONSE_FIELDS = arrayOf(
		  ResponseField.forObject("defaultSignature", "defaultSignature",
		  mapOf<String, Any?>("signatureGid" to mapOf<String, Any?>("kind" to "Variable", "variableName" to "signatureGid"),
		  "isDefault" to mapOf<String, Any?>("kind" to "Variable", "variableName" to "isDefault")), true,
		  null)
		)

      operator fun invoke(reader: ResponseReader): Data {
		val defaultSignatureField = RESPONSE_FIELDS[0]
		// readObject gives the lambda a reader scoped to the nested object and yields null if the
		// field is null.
		val defaultSignature = reader.readObject<DefaultSignature>(defaultSignatureField) { defaultSignatureReader ->
		  DefaultSignature.invoke(defaultSignatureReader)
		}

		return Data(
		  defaultSignature = defaultSignature
		)
	  }

      fun Mapper(): ResponseFieldMapper<Data> = ResponseFieldMapper { responseReader ->
          Data.invoke(responseReader)
        }
    }
  }

  data class DefaultSignature(
    val __typename: String = "SetDefaultSignature",
    val result: Boolean?,
    val ok: Boolean?,
    val errors: String?
  ) {
    /**
     * Writes the fields in RESPONSE_FIELDS index order; index 0 is __typename, matching invoke
     * below.
     */
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller {
        it.writeString(RESPONSE_FIELDS[0], __typename)
        it.writeBoolean(RESPONSE_FIELDS[1], result)
        it.writeBoolean(RESPONSE_FIELDS[2], ok)
        it.writeString(RESPONSE_FIELDS[3], errors)
      }

    companion object {
      private val RESPONSE_FIELDS = arrayOf(
		  ResponseField.forString("__typename", "__typename", null, false,
		  null), ResponseField.forBoolean("result", "result", null, true,
		  null), ResponseField.forBoolean("ok", "ok", null, true, null),
		  ResponseField.forString("errors", "errors", null, true, null)
		)

	  operator fun invoke(reader: ResponseReader): DefaultSignature {
		// __typename is declared non-nullable (false), so !! throws if a reply leaves it out.
		val __typename = reader.readString(RESPONSE_FIELDS[0])!!
		val result = reader.readBoolean(RESPONSE_FIELDS[1])
		val ok = reader.readBoolean(RESPONSE_FIELDS[2])
		val errors = reader.readString(RESPONSE_FIELDS[3])

		return DefaultSignature(
		  __typename = __typename,
		  result = result,
		  ok = ok,
		  errors = errors
		)
	  }

      fun Mapper(): ResponseFieldMapper<DefaultSignature> = ResponseFieldMapper { responseReader ->
          DefaultSignature.invoke(responseReader)
        }
	}
  }

  companion object {
    const val OPERATION_ID: String =
        "917cd56c9f63849ec206ae711da272cbfd601747f2d20a81676af388dfd9e739"

    /**
     * Minified once when the class loads, removing the extra whitespace and newlines before the
     * text is sent.
     */
    val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify(
		  "mutation set_default_signature(\$signatureGid: String!, \$isDefault: Boolean) {\n"
		  + "  defaultSignature(signatureGid: \$signatureGid, isDefault:\$isDefault) {\n"
		  + "    __typename\n"
		  + "    result\n"
		  + "    ok\n"
		  + "    errors\n"
		  + "  }\n"
		  + "}"
		)

    /**
     * Must match the operation name written in QUERY_DOCUMENT.
     */
    val OPERATION_NAME: OperationName = object : OperationName {
      override fun name(): String = "set_default_signature"
    }
  }
}

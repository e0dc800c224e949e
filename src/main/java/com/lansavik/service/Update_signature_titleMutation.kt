/*
 * Defines a GraphQL mutation that sets the title of one signature, chosen by its gid, and reads
 * the server's reply into typed objects. The constructor arguments become the request variables.
 * These are sent with the minified query document through OperationRequestBodyComposer. The reply
 * goes through SimpleOperationResponseParser, which calls responseFieldMapper to build Data, then
 * UpdateSignature, Signature and the signatureInfo fragment in turn. Each nested class pairs a
 * RESPONSE_FIELDS table with an invoke reader and a marshaller writer that use the same indices,
 * so a change to a table must be matched in both methods.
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
import com.apollographql.apollo.api.internal.ResponseWriter
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser
import com.lansavik.service.fragment.SignatureInfo
import java.io.IOException
import okio.Buffer
import okio.BufferedSource
import okio.ByteString

/**
 * title defaults to Input.absent(), so leaving it out drops the key from the variables instead of
 * sending null.
 */
data class Update_signature_titleMutation(
  val signatureGid: String,
  val title: Input<String> = Input.absent()
) : Mutation<Update_signature_titleMutation.Data, Update_signature_titleMutation.Data, Operation.Variables> {
  @Transient
  private val variables: Operation.Variables = object : Operation.Variables() {
    override fun valueMap(): Map<String, Any?> {
      val result = mutableMapOf<String, Any?>()
      result["signatureGid"] = signatureGid
      // Only a defined Input is added. A defined Input whose value is null sends an explicit null
      // title, while an absent one leaves $title unset.
      if (title.defined) {
        result["title"] = title.value
      }
      return result
    }

    // Writes the same keys under the same condition as valueMap, so the serialized request and the
    // variable map stay in step.
    override fun marshaller(): InputFieldMarshaller =
        object : InputFieldMarshaller {
          override fun marshal(writer: InputFieldWriter) {
            writer.writeString("signatureGid", signatureGid)
            if (title.defined) {
              writer.writeString("title", title.value)
            }
          }
        }
  }

  /**
   * Comes from a constant that the request composer can send as the persisted-query hash when
   * autoPersistQueries is true.
   */
  override fun operationId(): String = OPERATION_ID

  override fun queryDocument(): String = QUERY_DOCUMENT

  /**
   * The operation's data type and its wrapped type are both Data, so wrapping returns the argument
   * unchanged.
   */
  override fun wrapData(data: Data?): Data? = data

  override fun variables(): Operation.Variables = variables

  override fun name(): OperationName = OPERATION_NAME

  override fun responseFieldMapper(): ResponseFieldMapper<Data> = ResponseFieldMapper { responseReader ->
      Data(responseReader)
    }

  /**
   * The ByteString and default-adapter overloads below all end up in this call.
   */
  @Throws(IOException::class)
  override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> =
      SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)

  /**
   * Copies the bytes into an okio Buffer so they can be read as a BufferedSource.
   */
  @Throws(IOException::class)
  override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> =
      parse(Buffer().write(byteString), scalarTypeAdapters)

  @Throws(IOException::class)
  override fun parse(source: BufferedSource): Response<Data> = parse(source, ScalarTypeAdapters.DEFAULT)

  @Throws(IOException::class)
  override fun parse(byteString: ByteString): Response<Data> = parse(byteString, ScalarTypeAdapters.DEFAULT)

  /**
   * Always includes the full query text and never uses persisted queries; only the scalar adapters
   * can be chosen.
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
   * updateSignature is null when the reply carries null for that field; the field is declared
   * optional.
   */
  data class Data(
    val updateSignature: UpdateSignature?
  ) : Operation.Data {
    override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
        writer.writeObject(RESPONSE_FIELDS[0], updateSignature?.marshaller())
      }

    companion object {
      /**
       * The arguments name variables rather than literal values. signatureGid is top-level and
       * title sits inside signatureData, so these variable names must match the keys written in
       * valueMap.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
        ResponseField.forObject("updateSignature", "updateSignature", mapOf<String, Any>(
            "signatureGid" to mapOf<String, Any>(
              "kind" to "Variable",
              "variableName" to "signatureGid"
            ),
            "signatureData" to mapOf<String, Any>(
              "title" to mapOf<String, Any>(
                "kind" to "Variable",
                "variableName" to "title"
              )
            )
          ), true, null)
      )

      /**
       * readObject runs the lambda only for a non-null object; a null field yields a null
       * updateSignature.
       */
      operator fun invoke(reader: ResponseReader): Data = Data(
            updateSignature = reader.readObject<UpdateSignature>(RESPONSE_FIELDS[0]) { reader ->
              UpdateSignature(reader)
            }
          )

      fun Mapper(): ResponseFieldMapper<Data> = ResponseFieldMapper { responseReader ->
          Data(responseReader)
        }
    }
  }

  /**
   * Apart from __typename, every field is nullable, and errors arrives as a single string rather
   * than a list.
   */
  data class UpdateSignature(
    val __typename: String = "UpdateSignature",
    val signature: Signature?,
    val ok: Boolean?,
    val errors: String?
  ) {
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
        writer.writeString(RESPONSE_FIELDS[0], __typename)
        writer.writeObject(RESPONSE_FIELDS[1], signature?.marshaller())
        writer.writeBoolean(RESPONSE_FIELDS[2], ok)
        writer.writeString(RESPONSE_FIELDS[3], errors)
      }

    companion object {
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
        ResponseField.forString("__typename", "__typename", null, false, null),
        ResponseField.forObject("signature", "signature", null, true, null),
        ResponseField.forBoolean("ok", "ok", null, true, null),
        ResponseField.forString("errors", "errors", null, true, null)
      )

      /**
       * The !! throws when __typename is missing, in line with its field being declared
       * non-optional.
       */
      operator fun invoke(reader: ResponseReader): UpdateSignature = UpdateSignature(
            __typename = reader.readString(RESPONSE_FIELDS[0])!!,
            signature = reader.readObject<Signature>(RESPONSE_FIELDS[1]) { reader ->
              Signature(reader)
            },
            ok = reader.readBoolean(RESPONSE_FIELDS[2]),
            errors = reader.readString(RESPONSE_FIELDS[3])
          )

      fun Mapper(): ResponseFieldMapper<UpdateSignature> = ResponseFieldMapper { responseReader ->
          UpdateSignature(responseReader)
        }
    }
  }

  data class Signature(
    val __typename: String = "SignatureNode",
    val fragments: Fragments
  ) {
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
        writer.writeString(RESPONSE_FIELDS[0], __typename)
        fragments.marshaller().marshal(writer)
      }

    companion object {
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
        ResponseField.forString("__typename", "__typename", null, false, null),
        ResponseField.forString("__typename", "__typename", null, false, null)
      )

      /**
       * Fragments reads from this same reader, so the fragment's fields come from the same JSON
       * object as __typename.
       */
      operator fun invoke(reader: ResponseReader): Signature = Signature(
            __typename = reader.readString(RESPONSE_FIELDS[0])!!,
            fragments = Fragments(reader)
          )

      fun Mapper(): ResponseFieldMapper<Signature> = ResponseFieldMapper { responseReader ->
          Signature(responseReader)
        }
    }

    data class Fragments(
      val signatureInfo: SignatureInfo
    ) {
      /**
       * writeFragment puts the fragment's fields straight into the enclosing object, with no extra
       * key around them.
       */
      fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
          writer.writeFragment(signatureInfo.marshaller())
        }

      companion object {
        private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forFragment("__typename", "__typename", null)
        )

        /**
         * The fragment is required here: a null result from readFragment makes the !! throw.
         */
        operator fun invoke(reader: ResponseReader): Fragments = Fragments(
              signatureInfo = reader.readFragment<SignatureInfo>(RESPONSE_FIELDS[0]) { reader ->
                SignatureInfo(reader)
              }!!
            )

        fun Mapper(): ResponseFieldMapper<Fragments> = ResponseFieldMapper { responseReader ->
            Fragments(responseReader)
          }
      }
    }
  }

  companion object {
    const val OPERATION_ID: String =
        "c1854dd7859d9bd8dcec8ccc68ccad939cc372a6424a2c06f65ea2b50edd8ee8"

    /**
     * Minified once, when the companion object is initialised. ${'$'} yields a literal dollar sign
     * inside the raw string. The fragment definition is appended because the signature selection
     * spreads ...signatureInfo.
     */
    val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify(
          """
          |mutation update_signature_title(${'$'}signatureGid: String!, ${'$'}title: String) {
          |  updateSignature(signatureGid: ${'$'}signatureGid, signatureData: {title: ${'$'}title}) {
          |    __typename
          |    signature {
          |      __typename
          |      ...signatureInfo
          |    }
          |    ok
          |    errors
          |  }
          |}
          |fragment signatureInfo on SignatureNode {
          |  __typename
          |  id
          |  title
          |  content
          |}
          """.trimMargin()
        )

    /**
     * Must equal the operation name declared in QUERY_DOCUMENT.
     */
    val OPERATION_NAME: OperationName = object : OperationName {
      override fun name(): String = "update_signature_title"
    }
  }
}

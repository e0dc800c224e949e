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
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser
import com.lansavik.service.fragment.SignatureInfo
import java.io.IOException
import okio.Buffer
import okio.BufferedSource
import okio.ByteString

data class Update_signatureMutation(
  val signatureGid: String,
  val title: Input<String> = Input.absent(),
  val content: Input<String> = Input.absent()
) : Mutation<Update_signatureMutation.Data, Update_signatureMutation.Data, Operation.Variables> {
  override fun operationId(): String = OPERATION_ID

  override fun queryDocument(): String = QUERY_DOCUMENT

  override fun variables(): Operation.Variables = variables

  override fun wrapData(data: Data?): Data? = data

  override fun responseFieldMapper(): ResponseFieldMapper<Data> = ResponseFieldMapper {
    Data.invoke(it)
  }

  /**
   * Kept out of Java serialization. Equality and hashing of the data class use only the
   * constructor properties.
   */
  @Transient
  private val variables: Operation.Variables = object : Operation.Variables() {
    // signatureGid is always written because the document declares it as String!.
    override fun valueMap(): Map<String, Any?> {
      val result = mutableMapOf<String, Any?>()
      result["signatureGid"] = signatureGid
      // An absent title or content is left out of the map, while a defined one is sent even when
      // its value is null. This keeps "leave unchanged" apart from "set to null", and the same
      // checks in marshaller() must stay in step with this map.
      if (title.defined) {
        result["title"] = title.value
      }
      if (content.defined) {
        result["content"] = content.value
      }
      return result
    }

    override fun marshaller(): InputFieldMarshaller = InputFieldMarshaller { writer ->
      writer.writeString("signatureGid", signatureGid)
      if (title.defined) {
        writer.writeString("title", title.value)
      }
      if (content.defined) {
        writer.writeString("content", content.value)
      }
    }
  }

  override fun name(): OperationName = OPERATION_NAME

  @Throws(IOException::class)
  override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> =
      SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)

  @Throws(IOException::class)
  override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> =
      parse(Buffer().write(byteString), scalarTypeAdapters)

  @Throws(IOException::class)
  override fun parse(source: BufferedSource): Response<Data> =
      parse(source, ScalarTypeAdapters.DEFAULT)

  @Throws(IOException::class)
  override fun parse(byteString: ByteString): Response<Data> =
      parse(byteString, ScalarTypeAdapters.DEFAULT)

  override fun composeRequestBody(scalarTypeAdapters: ScalarTypeAdapters): ByteString =
      OperationRequestBodyComposer.compose(this, false, true, scalarTypeAdapters)

  override fun composeRequestBody(): ByteString =
      OperationRequestBodyComposer.compose(this, false, true, ScalarTypeAdapters.DEFAULT)

  override fun composeRequestBody(
    autoPersistQueries: Boolean,
    withQueryDocument: Boolean,
    scalarTypeAdapters: ScalarTypeAdapters
  ): ByteString = OperationRequestBodyComposer.compose(this, autoPersistQueries, withQueryDocument,
      scalarTypeAdapters)

  data class Data(
    val updateSignature: UpdateSignature?
  ) : Operation.Data {
    override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeObject(RESPONSE_FIELDS[0], updateSignature?.marshaller())
    }

    companion object {
      /**
       * The argument map mirrors the document's call: signatureData nests title and content, and
       * each "Variable" entry is resolved from variables() by name. Renaming a variable here
       * without changing it in the document makes the two disagree.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
        ResponseField.forObject("updateSignature", "updateSignature", mapOf<String,
            Any?>("signatureGid" to mapOf<String, Any?>("kind" to "Variable",
            "variableName" to "signatureGid"), "signatureData" to mapOf<String, Any?>("title" to
            mapOf<String, Any?>("kind" to "Variable", "variableName" to "title"), "content" to
            mapOf<String, Any?>("kind" to "Variable", "variableName" to "content"))), true, null)
      )

      operator fun invoke(reader: ResponseReader): Data {
        // This is null when the server returns null for updateSignature. The ok and errors fields
        // below are also nullable and carry the outcome.
        val updateSignature = reader.readObject<UpdateSignature>(RESPONSE_FIELDS[0]) { reader ->
            UpdateSignature.invoke(reader)
        }
        return Data(
          updateSignature = updateSignature
        )
      }

      fun Mapper(): ResponseFieldMapper<Data> = ResponseFieldMapper {
        invoke(it)
      }
    }
  }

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

      operator fun invoke(reader: ResponseReader): UpdateSignature {
        // __typename is declared non-optional, so a response without it fails here instead of
        // falling back to the default.
        val __typename = reader.readString(RESPONSE_FIELDS[0])!!
        val signature = reader.readObject<Signature>(RESPONSE_FIELDS[1]) { reader ->
            Signature.invoke(reader)
        }
        val ok = reader.readBoolean(RESPONSE_FIELDS[2])
        val errors = reader.readString(RESPONSE_FIELDS[3])
        return UpdateSignature(
          __typename = __typename,
          signature = signature,
          ok = ok,
          errors = errors
        )
      }

      fun Mapper(): ResponseFieldMapper<UpdateSignature> = ResponseFieldMapper {
        invoke(it)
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

      operator fun invoke(reader: ResponseReader): Signature {
        val __typename = reader.readString(RESPONSE_FIELDS[0])!!
        // The fragment is read from the same reader as the enclosing object, because its fields
        // sit beside __typename in the one JSON object rather than under a nested key.
        val fragments = Fragments.invoke(reader)
        return Signature(
          __typename = __typename,
          fragments = fragments
        )
      }

      fun Mapper(): ResponseFieldMapper<Signature> = ResponseFieldMapper {
        invoke(it)
      }
    }

    data class Fragments(
      val signatureInfo: SignatureInfo
    ) {
      fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
        writer.writeFragment(signatureInfo.marshaller())
      }

      companion object {
        private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forFragment("__typename", "__typename", null)
        )

        operator fun invoke(reader: ResponseReader): Fragments {
          val signatureInfo = reader.readFragment<SignatureInfo>(RESPONSE_FIELDS[0]) {
            reader -> SignatureInfo.invoke(reader)
          }
          return Fragments(
            signatureInfo = signatureInfo!!
          )
        }

        fun Mapper(): ResponseFieldMapper<Fragments> = ResponseFieldMapper {
          invoke(it)
        }
      }
    }
  }

  companion object {
    /**
     * Sent in place of the document when persisted queries are used, so it must change whenever
     * QUERY_DOCUMENT changes.
     */
    const val OPERATION_ID: String =
        "85a42bb7cd980e9a24542a4554fb27c07c393ae6ed3ab5d77750e569b22171b0"

    /**
     * The document is minified once, when the companion is first loaded. Its text decides which
     * fields the server returns, so it must match the RESPONSE_FIELDS arrays.
     */
    val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify(
        "mutation update_signature(\$signatureGid: String!, \$title: String, \$content: String) {\n" +
        "  updateSignature(signatureGid: \$signatureGid, signatureData: {title: \$title, content: \$content}) {\n" +
        "    __typename\n" +
        "    signature {\n" +
        "      __typename\n" +
        "      ...signatureInfo\n" +
        "    }\n" +
        "    ok\n" +
        "    errors\n" +
        "  }\n" +
        "}\n" +
        "fragment signatureInfo on SignatureNode {\n" +
        "  __typename\n" +
        "  id\n" +
        "  title\n" +
        "  content\n" +
        "}"
    )

    val OPERATION_NAME: OperationName = object : OperationName {
      override fun name(): String = "update_signature"
    }
  }
}

/*
 * Defines a GraphQL mutation for the Apollo client that creates a signature from a title and
 * content and reads back the result. The constructor values become request variables, and
 * `composeRequestBody` combines them with `OPERATION_ID` and the minified `QUERY_DOCUMENT`. On the
 * way back, `SimpleOperationResponseParser` calls `responseFieldMapper`, which builds `Data`, then
 * `CreateSignature`, then `Signature` and its `Fragments`, ending in `SignatureInfo`. Each nested
 * type reads and writes its fields through its own `RESPONSE_FIELDS` array, so reader indexes,
 * writer indexes and array order must stay in step.
 */
package com.lansavik.service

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

/**
 * Both constructor values are non-null, which matches the `String!` declarations for `$title` and
 * `$content` in `QUERY_DOCUMENT`.
 */
data class Create_signatureMutation(
  /**
   * Tiêu đề
   */
  val title: String,
  /**
   * Nội dung
   */
  val content: String
) : Mutation<Create_signatureMutation.Data, Create_signatureMutation.Data, Operation.Variables> {
  @Transient
  private val variables: Operation.Variables = object : Operation.Variables() {
    // The keys must equal the variable names in `QUERY_DOCUMENT` and the `variableName` entries in
    // `Data.RESPONSE_FIELDS`, or the arguments will not resolve.
    override fun valueMap(): Map<String, Any?> = mutableMapOf<String, Any?>().apply {
      put("title", title)
      put("content", content)
    }

    // Writes the same two values into the request's variables object; both are non-null, so no
    // null is ever written.
    override fun marshaller(): InputFieldMarshaller = InputFieldMarshaller.invoke { writer ->
      writer.writeString("title", title)
      writer.writeString("content", content)
    }
  }

  override fun operationId(): String = OPERATION_ID

  override fun queryDocument(): String = QUERY_DOCUMENT

  /**
   * The operation's data and wrapped types are the same class, so the value passes through
   * unchanged, null included.
   */
  override fun wrapData(data: Data?): Data? = data

  override fun variables(): Operation.Variables = variables

  override fun name(): OperationName = OPERATION_NAME

  /**
   * Entry point used by the parser: the root reader is handed to `Data.invoke`, which descends
   * through the nested types.
   */
  override fun responseFieldMapper(): ResponseFieldMapper<Data> = ResponseFieldMapper { responseReader ->
    Data(responseReader)
  }

  /**
   * Parses the given [source] into a [Response].
   *
   * @param scalarTypeAdapters the [ScalarTypeAdapters] to use to parse the data
   * @return the parsed Response
   */
  @Throws(IOException::class)
  override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> =
      SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)

  /**
   * Parses the given [byteString] into a [Response].
   *
   * @param scalarTypeAdapters the [ScalarTypeAdapters] to use to parse the data
   * @return the parsed Response
   */
  @Throws(IOException::class)
  override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> =
      parse(Buffer().write(byteString), scalarTypeAdapters)

  /**
   * Parses the given [source] into a [Response] using the default [ScalarTypeAdapters]
   *
   * @return the parsed Response
   */
  @Throws(IOException::class)
  override fun parse(source: BufferedSource): Response<Data> = parse(source, ScalarTypeAdapters.DEFAULT)

  /**
   * Parses the given [byteString] into a [Response] using the default [ScalarTypeAdapters]
   *
   * @return the parsed Response
   */
  @Throws(IOException::class)
  override fun parse(byteString: ByteString): Response<Data> =
      parse(byteString, ScalarTypeAdapters.DEFAULT)

  /**
   * Returns the query in a json format. You can use this payload to communicate to the server using
   * a network implementation. Use [parse] or its overloads to parse the corresponding server's
   * response.
   *
   * @param scalarTypeAdapters the [ScalarTypeAdapters] to use to serialize custom scalar types
   * @return the http body
   */
  override fun composeRequestBody(scalarTypeAdapters: ScalarTypeAdapters): ByteString =
      composeRequestBody(false, true, scalarTypeAdapters)

  /**
   * Uses `ScalarTypeAdapters.DEFAULT`, which then falls through to the three-argument overload
   * with `autoPersistQueries` false and `withQueryDocument` true, so the full document text is
   * sent.
   */
  override fun composeRequestBody(): ByteString = composeRequestBody(ScalarTypeAdapters.DEFAULT)

  /**
   * With `autoPersistQueries` true and `withQueryDocument` false, the body can carry the operation
   * id without the document text; the composer builds this from `operationId()`, `queryDocument()`
   * and `variables()`.
   */
  override fun composeRequestBody(
    autoPersistQueries: Boolean,
    withQueryDocument: Boolean,
    scalarTypeAdapters: ScalarTypeAdapters
  ): ByteString =
      OperationRequestBodyComposer.compose(
            operation = this,
            autoPersistQueries = autoPersistQueries,
            withQueryDocument = withQueryDocument,
            scalarTypeAdapters = scalarTypeAdapters
          )

  /**
   * Root of the response; `createSignature` is null when the server returns null for that field,
   * which the optional flag allows.
   */
  data class Data(
    val createSignature: CreateSignature?
  ) : Operation.Data {
    // A null `createSignature` hands a null marshaller to `writeObject`, which writes the field as
    // null.
    override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeObject(RESPONSE_FIELDS[0], createSignature?.marshaller())
    }

    companion object {
      /**
       * The argument map mirrors `signatureData: {title: $title, content: $content}`; each
       * "Variable" entry is looked up by name in the operation's variables rather than holding a
       * literal.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
        ResponseField.forObject("createSignature", "createSignature", mapOf<String, Any>(
          "signatureData" to mapOf<String, Any>(
            "title" to mapOf<String, Any>(
              "kind" to "Variable",
              "variableName" to "title"
            ),
            "content" to mapOf<String, Any>(
              "kind" to "Variable",
              "variableName" to "content"
            )
          )
        ), true, null)
      )

      /**
       * `readObject` only calls the lambda when the field holds an object; otherwise
       * `createSignature` stays null.
       */
      operator fun invoke(reader: ResponseReader): Data = reader.run {
        val createSignature = readObject<CreateSignature>(RESPONSE_FIELDS[0]) { reader ->
          CreateSignature(reader)
        }
        Data(
          createSignature = createSignature
        )
      }

      fun Mapper(): ResponseFieldMapper<Data> = ResponseFieldMapper { responseReader ->
        Data(responseReader)
      }
    }
  }

  /**
   * Mutation payload; only `__typename` is required, while `signature`, `ok` and `errors` may each
   * be null.
   */
  data class CreateSignature(
    val __typename: String = "CreateSignature",
    val signature: Signature?,
    val ok: Boolean?,
    val errors: String?
  ) {
    /**
     * Writes fields in the same index order the companion's `invoke` reads them, 0 through 3.
     */
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeString(RESPONSE_FIELDS[0], __typename)
      writer.writeObject(RESPONSE_FIELDS[1], signature?.marshaller())
      writer.writeBoolean(RESPONSE_FIELDS[2], ok)
      writer.writeString(RESPONSE_FIELDS[3], errors)
    }

    companion object {
      /**
       * The `false` on `__typename` marks it as non-optional; the other three entries pass `true`
       * and accept null.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
        ResponseField.forString("__typename", "__typename", null, false, null),
        ResponseField.forObject("signature", "signature", null, true, null),
        ResponseField.forBoolean("ok", "ok", null, true, null),
        ResponseField.forString("errors", "errors", null, true, null)
      )

      operator fun invoke(reader: ResponseReader): CreateSignature = reader.run {
        // A missing `__typename` makes `!!` throw a `NullPointerException`, which aborts parsing
        // of this object.
        val __typename = readString(RESPONSE_FIELDS[0])!!
        val signature = readObject<Signature>(RESPONSE_FIELDS[1]) { reader ->
          Signature(reader)
        }
        val ok = readBoolean(RESPONSE_FIELDS[2])
        val errors = readString(RESPONSE_FIELDS[3])
        CreateSignature(
          __typename = __typename,
          signature = signature,
          ok = ok,
          errors = errors
        )
      }

      fun Mapper(): ResponseFieldMapper<CreateSignature> = ResponseFieldMapper { responseReader ->
        CreateSignature(responseReader)
      }
    }
  }

  /**
   * Created signature node; its data fields live in `SignatureInfo`, reached through `fragments`.
   */
  data class Signature(
    val __typename: String = "SignatureNode",
    val fragments: Fragments
  ) {
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeString(RESPONSE_FIELDS[0], __typename)
      // The fragment marshals into the same writer, so its fields land beside `__typename` in one
      // JSON object, not in a nested one.
      fragments.marshaller().marshal(writer)
    }

    data class Fragments(
      val signatureInfo: SignatureInfo
    ) {
      fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
        writer.writeFragment(signatureInfo.marshaller())
      }

      companion object {
        /**
         * A fragment entry keyed on `__typename` with null conditions, so the fragment is read for
         * every `Signature`.
         */
        private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forFragment("__typename", "__typename", null)
        )

        operator fun invoke(reader: ResponseReader): Fragments = reader.run {
          // The `!!` turns a null fragment result into a `NullPointerException` instead of an
          // incomplete `Fragments`.
          val signatureInfo = readFragment<SignatureInfo>(RESPONSE_FIELDS[0]) { fieldValueReader ->
            SignatureInfo(fieldValueReader)
          }!!
          
          Fragments(
            signatureInfo = signatureInfo
          )
        }

        fun Mapper(): ResponseFieldMapper<Fragments> = ResponseFieldMapper { responseReader ->
          Fragments(responseReader)
        }
      }
    }

    companion object {
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
        ResponseField.forString("__typename", "__typename", null, false, null),
        ResponseField.forString("__typename", "__typename", null, false, null)
      )

      operator fun invoke(reader: ResponseReader): Signature = reader.run {
        val __typename = readString(RESPONSE_FIELDS[0])!!
        // `Fragments` reads from the same reader as `Signature`, because the spread fragment's
        // fields sit inline in the `signature` object.
        val fragments = Signature.Fragments(reader)
        Signature(
          __typename = __typename,
          fragments = fragments
        )
      }

      fun Mapper(): ResponseFieldMapper<Signature> = ResponseFieldMapper { responseReader ->
        Signature(responseReader)
      }
    }
  }

  companion object {
    const val OPERATION_ID: String =
        "068a54e784560e4995898d1dff590b524a8b32b852ffe8f73d426534a7daf2b7"

    /**
     * Minified once when the companion is initialised. The `signatureInfo` fragment definition is
     * part of the same string, so the `...signatureInfo` spread in the mutation resolves.
     */
    val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify(
          """
          |mutation create_signature(${'$'}title: String!, ${'$'}content: String!) {
          |  createSignature(signatureData: {title: ${'$'}title, content: ${'$'}content}) {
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
     * The returned name must equal the operation name declared after `mutation` in
     * `QUERY_DOCUMENT`.
     */
    val OPERATION_NAME: OperationName = object : OperationName {
      override fun name(): String = "create_signature"
    }
  }
}

/*
 * Builds a GraphQL mutation that sends an email, a connection digest and a list of scopes, and
 * reads back an access token with its expiry, an ok flag and an error text, using the Apollo
 * runtime API. The three constructor Inputs feed a single variables object, which exposes them
 * both as a map and as a marshaller for the request body. composeRequestBody hands the operation
 * to OperationRequestBodyComposer, and every parse overload ends in SimpleOperationResponseParser.
 * The parser uses Data.Mapper, which calls Data.invoke and then ObtainAccessToken.invoke, reading
 * each field by its position in that class's RESPONSE_FIELDS.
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
import okio.Buffer
import okio.BufferedSource
import okio.ByteString

/**
 * Each argument is an Input, so the default absent value is kept apart from a defined value that
 * happens to be null. Data serves as both the raw and the wrapped result type.
 */
data class Graph_obtain_access_tokenMutation(
  val email: Input<String> = Input.absent(),
  val connectionDigest: Input<String> = Input.absent(),
  val scopes: Input<List<String>?> = Input.absent()
) : Mutation<Graph_obtain_access_tokenMutation.Data, Graph_obtain_access_tokenMutation.Data,
    Operation.Variables> {
  /**
   * Created once per instance from the immutable constructor values, so every call to variables()
   * returns the same object.
   */
  private val variables: Operation.Variables = object : Operation.Variables() {
    override fun valueMap(): Map<String, Any?> {
      val result = mutableMapOf<String, Any?>()
      // Only defined inputs become entries. For example, email defined as "a@b" with the other two
      // absent gives the map {"email": "a@b"}.
      if (email.defined) {
        result["email"] = email.value
      }
      if (connectionDigest.defined) {
        result["connectionDigest"] = connectionDigest.value
      }
      if (scopes.defined) {
        result["scopes"] = scopes.value
      }
      return result
    }

    // Uses the same defined checks as valueMap, so the request body and the map always hold the
    // same set of keys.
    override fun marshaller(): InputFieldMarshaller = InputFieldMarshaller { writer ->
          if (email.defined) {
            writer.writeString("email", email.value)
          }
          if (connectionDigest.defined) {
            writer.writeString("connectionDigest", connectionDigest.value)
          }
          if (scopes.defined) {
            // If scopes is defined but null, let returns null and writeList gets null, which is an
            // explicit null and not an empty list. A list such as ["read", "write"] is written
            // item by item in order.
            writer.writeList("scopes", scopes.value?.let { value -> object :
                InputFieldWriter.ListWriter {
              override fun write(listItemWriter: InputFieldWriter.ListItemWriter) {
                value.forEach { listItemWriter.writeString(it) }
              }
            } })
          }
        }
  }
  override fun operationId(): String = OPERATION_ID

  override fun queryDocument(): String = QUERY_DOCUMENT

  /**
   * The raw and wrapped types are the same, so the data is passed through unchanged.
   */
  override fun wrapData(data: Data?): Data? = data

  override fun variables(): Operation.Variables = variables

  override fun name(): OperationName = OPERATION_NAME

  override fun responseFieldMapper(): ResponseFieldMapper<Data> = Data.Mapper()

  /**
   * The ByteString overloads copy the bytes into an okio Buffer and the overloads without adapters
   * supply DEFAULT, so all four end here.
   */
  override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters): Response<Data>
      = SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)

  override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters):
      Response<Data> = parse(Buffer().write(byteString), scalarTypeAdapters)

  override fun parse(source: BufferedSource): Response<Data> = parse(source,
      ScalarTypeAdapters.DEFAULT)

  override fun parse(byteString: ByteString): Response<Data> = parse(byteString,
      ScalarTypeAdapters.DEFAULT)

  /**
   * By default this turns off automatic persisted queries and includes the full query document.
   */
  override fun composeRequestBody(): ByteString = OperationRequestBodyComposer.compose(
      operation = this,
      autoPersistQueries = false,
      withQueryDocument = true,
      scalarTypeAdapters = ScalarTypeAdapters.DEFAULT
  )

  override fun composeRequestBody(scalarTypeAdapters: ScalarTypeAdapters): ByteString =
      OperationRequestBodyComposer.compose(
      operation = this,
      autoPersistQueries = false,
      withQueryDocument = true,
      scalarTypeAdapters = scalarTypeAdapters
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

  data class Data(
    val obtainAccessToken: ObtainAccessToken?
  ) : Operation.Data {
    // The nested object writes its own fields, or null is written when obtainAccessToken is null.
    override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
          writer.writeObject(RESPONSE_FIELDS[0], obtainAccessToken?.marshaller())
        }

    companion object {
      /**
       * Each argument entry of kind Variable names the operation variable that fills it. The true
       * flag marks the field as optional.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forObject("obtainAccessToken", "obtainAccessToken",
          mapOf<String, Any>(
            "email" to mapOf<String, Any>(
              "kind" to "Variable",
              "variableName" to "email"
            ),
            "connectionDigest" to mapOf<String, Any>(
              "kind" to "Variable",
              "variableName" to "connectionDigest"
            ),
            "scopes" to mapOf<String, Any>(
              "kind" to "Variable",
              "variableName" to "scopes"
            )
          ), true, null)
          
      )

      /**
       * The nested object is parsed by ObtainAccessToken.invoke using the reader handed to the
       * lambda.
       */
      operator fun invoke(reader: ResponseReader): Data = Data(
          obtainAccessToken = reader.readObject<ObtainAccessToken>(RESPONSE_FIELDS[0]) { reader ->
            ObtainAccessToken.invoke(reader)
          }
          
        )

      fun Mapper(): ResponseFieldMapper<Data> = object : ResponseFieldMapper<Data> {
        override fun map(responseReader: ResponseReader): Data = invoke(responseReader)
      }
    }
  }

  data class ObtainAccessToken(
    val __typename: String = "ObtainAccessToken",
    val accessToken: String?,
    val expiresAt: Int?,
    val ok: Boolean?,
    val errors: String?
  ) {
    /**
     * Indexes 0 to 4 must match the order of RESPONSE_FIELDS below. Reordering one without the
     * other writes values under the wrong fields.
     */
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
          writer.writeString(RESPONSE_FIELDS[0], __typename)
          writer.writeString(RESPONSE_FIELDS[1], accessToken)
          writer.writeInt(RESPONSE_FIELDS[2], expiresAt)
          writer.writeBoolean(RESPONSE_FIELDS[3], ok)
          writer.writeString(RESPONSE_FIELDS[4], errors)
        }

    companion object {
      /**
       * invoke and marshaller both address fields by these positions. __typename is the only field
       * declared as not optional.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forString("__typename", "__typename", null, false, null),
          ResponseField.forString("accessToken", "accessToken", null, true, null),
          ResponseField.forInt("expiresAt", "expiresAt", null, true, null),
          ResponseField.forBoolean("ok", "ok", null, true, null),
          ResponseField.forString("errors", "errors", null, true, null)
      )

      operator fun invoke(reader: ResponseReader): ObtainAccessToken = ObtainAccessToken(
          __typename = reader.readString(RESPONSE_FIELDS[0])!!,
          accessToken = reader.readString(RESPONSE_FIELDS[1]),
          expiresAt = reader.readInt(RESPONSE_FIELDS[2]),
          ok = reader.readBoolean(RESPONSE_FIELDS[3]),
          errors = reader.readString(RESPONSE_FIELDS[4])
          
        )

      fun Mapper(): ResponseFieldMapper<ObtainAccessToken> = object : ResponseFieldMapper<ObtainAccessToken> {
        override fun map(responseReader: ResponseReader): ObtainAccessToken =
            invoke(responseReader)
      }
    }
  }

  companion object {
    /**
     * Returned by operationId() as this operation's fixed identifier.
     */
    const val OPERATION_ID: String =
     "33cc07eefcd7cee1c0b909e875a4c1b322aec56bc0394ac3915f9983723d3c98"

    /**
     * trimMargin strips everything up to the "|" margins and minify then compacts the text. ${'$'}
     * produces a literal dollar sign, so Kotlin does not treat $email as string interpolation.
     * [String!] means each scope is non-null, which matches the element type List<String>.
     */
    val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify(
          """
      |mutation graph_obtain_access_token(${'$'}email: String, ${'$'}connectionDigest:String, ${'$'}scopes:[String!]) {
      |  obtainAccessToken(email: ${'$'}email, connectionDigest: ${'$'}connectionDigest, scopes: ${'$'}scopes) {
      |    __typename
      |    accessToken
      |    expiresAt
      |    ok
      |    errors
      |  }
      |}
      """.trimMargin())

    /**
     * Returned by name() and matches the operation name in QUERY_DOCUMENT.
     */
    val OPERATION_NAME: OperationName = object : OperationName {
      override fun name(): String = "graph_obtain_access_token"
    }
  }
}

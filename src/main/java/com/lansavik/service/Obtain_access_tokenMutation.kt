/*
 * Defines the GraphQL mutation obtain_access_token for the Apollo client: it takes an optional
 * email and connectionDigest and reads back an obtainAccessToken object holding a token, an
 * expiry, an ok flag and an errors string. The client sends the two inputs through the variables
 * object, and composeRequestBody puts them into the request together with the minified query text.
 * On the way back, the parse overloads pass the raw JSON to SimpleOperationResponseParser. That
 * parser builds Data through responseFieldMapper, and Data in turn reads the nested
 * ObtainAccessToken with its own field table.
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

import okio.Buffer
import okio.BufferedSource
import okio.ByteString

/**
 * An input left at Input.absent() is not sent at all, while a defined input is always sent, even
 * when its value is null.
 */
data class Obtain_access_tokenMutation(
  val email: Input<String> = Input.absent(),
  val connectionDigest: Input<String> = Input.absent()
) : Mutation<Obtain_access_tokenMutation.Data, Obtain_access_tokenMutation.Data, Operation.Variables> {
  @Transient
  private val variables: Operation.Variables = object : Operation.Variables() {
    // Only defined inputs get a key; for example, email defined as "x" with connectionDigest
    // absent yields {"email": "x"}.
    override fun valueMap(): Map<String, Any?> {
      val result = mutableMapOf<String, Any?>()
      if (email.defined) {
        result["email"] = email.value
      }
      if (connectionDigest.defined) {
        result["connectionDigest"] = connectionDigest.value
      }
      return result
    }

    // Applies the same defined checks as valueMap, so any change to one must be made to the other.
    override fun marshaller(): InputFieldMarshaller {
      return object : InputFieldMarshaller {
        override fun marshal(writer: InputFieldWriter) {
          if (email.defined) {
            writer.writeString("email", email.value)
          }
          if (connectionDigest.defined) {
            writer.writeString("connectionDigest", connectionDigest.value)
          }
        }
      }
    }
  }

  override fun operationId(): String = OPERATION_ID

  override fun queryDocument(): String = QUERY_DOCUMENT

  /**
   * Data is both the operation's data type and its wrapped type, so it is returned unchanged.
   */
  override fun wrapData(data: Data?): Data? = data

  override fun variables(): Operation.Variables = variables

  override fun name(): OperationName = OPERATION_NAME

  override fun responseFieldMapper(): ResponseFieldMapper<Data> = ResponseFieldMapper {
    Data(it)
  }

  /**
   * The other three parse overloads end here, with the default adapters used when none are given.
   */
  override fun parse(source: BufferedSource,
      scalarTypeAdapters: ScalarTypeAdapters): Response<Data> =
      SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)

  /**
   * Copies the bytes into an okio Buffer so they can be read as a BufferedSource.
   */
  override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters):
      Response<Data> = parse(Buffer().write(byteString), scalarTypeAdapters)

  override fun parse(source: BufferedSource): Response<Data> = parse(source,
      ScalarTypeAdapters.DEFAULT)

  override fun parse(byteString: ByteString): Response<Data> = parse(byteString,
      ScalarTypeAdapters.DEFAULT)

  /**
   * Sends the full query text and leaves out persisted-query hashing.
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

  data class Data(
    val obtainAccessToken: ObtainAccessToken?
  ) : Operation.Data {
    // When obtainAccessToken is null, a null object is written for the field.
    override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller {
      it.writeObject(RESPONSE_FIELDS[0], obtainAccessToken?.marshaller())
    }

    companion object {
      /**
       * Each argument is a Variable reference, so the server binds obtainAccessToken's arguments
       * to $email and $connectionDigest; the true marks the field as nullable.
       */
      private val RESPONSE_FIELDS = arrayOf(
        ResponseField.forObject("obtainAccessToken", "obtainAccessToken", mapOf<String, Any>(
          "email" to mapOf<String, Any>(
            "kind" to "Variable",
            "variableName" to "email"
          ),
          "connectionDigest" to mapOf<String, Any>(
            "kind" to "Variable",
            "variableName" to "connectionDigest"
          )
        ), true, null)
      )

      /**
       * readObject calls the lambda only when the field holds an object, and leaves
       * obtainAccessToken null otherwise.
       */
      operator fun invoke(reader: ResponseReader): Data = Data(
          obtainAccessToken = reader.readObject<ObtainAccessToken>(RESPONSE_FIELDS[0]) { reader ->
              ObtainAccessToken(reader)
          }
      )

      fun Mapper(): ResponseFieldMapper<Data> = ResponseFieldMapper {
        Data(it)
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
     * Each index must match the order of RESPONSE_FIELDS below.
     */
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller {
      it.writeString(RESPONSE_FIELDS[0], __typename)
      it.writeString(RESPONSE_FIELDS[1], accessToken)
      it.writeInt(RESPONSE_FIELDS[2], expiresAt)
      it.writeBoolean(RESPONSE_FIELDS[3], ok)
      it.writeString(RESPONSE_FIELDS[4], errors)
    }

    companion object {
      /**
       * __typename is the only field declared non-nullable (false); the other four may come back
       * null.
       */
      private val RESPONSE_FIELDS = arrayOf(
        ResponseField.forString("__typename", "__typename", null, false, null),
        ResponseField.forString("accessToken", "accessToken", null, true, null),
        ResponseField.forInt("expiresAt", "expiresAt", null, true, null),
        ResponseField.forBoolean("ok", "ok", null, true, null),
        ResponseField.forString("errors", "errors", null, true, null)
      )

      /**
       * The !! throws if the response has no __typename, while the four other fields may be null.
       */
      operator fun invoke(reader: ResponseReader): ObtainAccessToken = ObtainAccessToken(
          __typename = reader.readString(RESPONSE_FIELDS[0])!!,
          accessToken = reader.readString(RESPONSE_FIELDS[1]),
          expiresAt = reader.readInt(RESPONSE_FIELDS[2]),
          ok = reader.readBoolean(RESPONSE_FIELDS[3]),
          errors = reader.readString(RESPONSE_FIELDS[4])
      )

      fun Mapper(): ResponseFieldMapper<ObtainAccessToken> = ResponseFieldMapper {
        ObtainAccessToken(it)
      }
    }
  }

  companion object {
    /**
     * Returned by operationId() as this operation's fixed identifier.
     */
    const val OPERATION_ID: String =
        "1849b233cce8b5535f1e2a6618b465e23fe8646545ba4d835f87f198bd399361"

    /**
     * ${'$'} puts a literal dollar sign into the Kotlin string, and trimMargin strips the leading
     * "|" margins before the text is minified.
     */
    val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify(
      """
      |mutation obtain_access_token(${'$'}email: String, ${'$'}connectionDigest:String) {
      |  obtainAccessToken(email: ${'$'}email, connectionDigest: ${'$'}connectionDigest) {
      |    __typename
      |    accessToken
      |    expiresAt
      |    ok
      |    errors
      |  }
      |}
      """.trimMargin()
    )

    /**
     * Must match the operation name written in QUERY_DOCUMENT.
     */
    val OPERATION_NAME: OperationName = object : OperationName {
      override fun name(): String = "obtain_access_token"
    }
  }
}

/*
 * Defines an Apollo GraphQL mutation that asks the server for a refreshToken object and turns the
 * reply into Kotlin data classes. Requests go out through composeRequestBody, which combines the
 * operation with the minified query text and the operation id. Replies come back through parse,
 * which hands each field to the Data and RefreshToken readers. The RESPONSE_FIELDS arrays in each
 * class serve both reading and writing, so their index order must match the order in which fields
 * are read and marshalled. The mutation takes no variables.
 */
package com.lansavik.service

import com.apollographql.apollo.api.Mutation
import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.OperationName
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.api.ResponseField
import com.apollographql.apollo.api.ScalarTypeAdapters
import com.apollographql.apollo.api.internal.OperationRequestBodyComposer
import com.apollographql.apollo.api.internal.QueryDocumentMinifier
import com.apollographql.apollo.api.internal.ResponseFieldMapper
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller
import com.apollographql.apollo.api.internal.ResponseReader
import com.apollographql.apollo.api.internal.ResponseWriter
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser
import com.lansavik.service.type.CustomType
import okio.Buffer
import okio.BufferedSource
import okio.ByteString

/**
 * Takes no input, so variables() returns the empty set and wrapData passes the parsed Data through
 * unchanged.
 */
class Refresh_tokenMutation : Mutation<Refresh_tokenMutation.Data, Refresh_tokenMutation.Data, Operation.Variables> 
{
  override fun operationId(): String = OPERATION_ID
  override fun queryDocument(): String = QUERY_DOCUMENT
  override fun wrapData(data: Data?): Data? = data
  override fun variables(): Operation.Variables = Operation.EMPTY_VARIABLES
  override fun name(): OperationName = OPERATION_NAME

  
  /**
   * Builds Data from a reader, the same path that Data.Mapper offers.
   */
  override fun responseFieldMapper(): ResponseFieldMapper<Data> = ResponseFieldMapper { reader -> Data.invoke(reader) }

  
  /**
   * The byte-string and default-adapter overloads below all end here.
   * SimpleOperationResponseParser reads the response JSON and uses responseFieldMapper for the
   * data part.
   */
  override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> = SimpleOperationResponseParser
    .parse(source, this, scalarTypeAdapters)

  
  /**
   * Copies the bytes into an okio Buffer so the stream-based parse can be reused.
   */
  override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters): Response<Data>
      = parse(Buffer().write(byteString), scalarTypeAdapters)

  
  override fun parse(source: BufferedSource): Response<Data> = parse(source, ScalarTypeAdapters.DEFAULT)

  
  override fun parse(byteString: ByteString): Response<Data> = parse(byteString, ScalarTypeAdapters.DEFAULT)

  
  /**
   * With these defaults the full query document is sent and automatic persisted queries are not
   * requested.
   */
  override fun composeRequestBody(scalarTypeAdapters: ScalarTypeAdapters): ByteString
      = composeRequestBody(false, true, scalarTypeAdapters)

  
  override fun composeRequestBody(): ByteString = composeRequestBody(false, true,
      ScalarTypeAdapters.DEFAULT)

  
  override fun composeRequestBody(
    autoPersistQueries: Boolean,
    withQueryDocument: Boolean,
    scalarTypeAdapters: ScalarTypeAdapters
  ): ByteString
      = OperationRequestBodyComposer.compose(
    operation = this,
    autoPersistQueries = autoPersistQueries,
    withQueryDocument = withQueryDocument,
    scalarTypeAdapters = scalarTypeAdapters
  )

  /**
   * refreshToken is null when the server returns null for that field, which its ResponseField
   * marks as optional.
   */
  data class Data(
    val refreshToken: RefreshToken?
  ) : Operation.Data {
    override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
    writer.writeObject(RESPONSE_FIELDS[0], refreshToken?.marshaller()) }
	
    
    companion object {
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
        ResponseField.forObject("refreshToken", "refreshToken", null, true, null)
      )

      operator fun invoke(reader: ResponseReader): Data {
        
        // readObject calls the nested reader only when the field holds an object.
        val refreshToken = reader.readObject<RefreshToken>(RESPONSE_FIELDS[0]) { reader ->
          RefreshToken.invoke(reader)
        }

        return Data(
          refreshToken = refreshToken
        )
      }
      fun Mapper(): ResponseFieldMapper<Data> {
        return ResponseFieldMapper { reader ->
          Data.invoke(reader)
        }
      }
    }
  }

  /**
   * __typename defaults to the type name, but parsing replaces it with whatever the reply holds.
   */
  data class RefreshToken(
    val __typename: String = "RefreshToken",
    val payload: Any,
    val refreshExpiresIn: Int,
    val token: String,
    val refreshToken: String
  ) {
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeString(RESPONSE_FIELDS[0], __typename)
      // The cast holds because index 1 is built with forCustomType, and payload goes through the
      // GENERICSCALAR adapter.
      writer.writeCustom(RESPONSE_FIELDS[1] as ResponseField.CustomTypeField, payload)
    writer.writeInt(RESPONSE_FIELDS[2], refreshExpiresIn)
    writer.writeString(RESPONSE_FIELDS[3], token)
    writer.writeString(RESPONSE_FIELDS[4], refreshToken)
  }
	
    
    companion object {
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
        ResponseField.forString("__typename", "__typename", null, false, null),
        ResponseField.forCustomType("payload", "payload", null, false, CustomType.GENERICSCALAR, null),
        ResponseField.forInt("refreshExpiresIn", "refreshExpiresIn", null, false, null),
        ResponseField.forString("token", "token", null, false, null),
        ResponseField.forString("refreshToken", "refreshToken", null, false, null)
      )

      operator fun invoke(reader: ResponseReader): RefreshToken {
        
        // Every field here is declared non-optional, so a missing or null value stops parsing with
        // a NullPointerException from the !! operator.
        val __typename = reader.readString(RESPONSE_FIELDS[0])!!
        val payload = reader.readCustomType<Any>(RESPONSE_FIELDS[1] as ResponseField.CustomTypeField)!!
        val refreshExpiresIn = reader.readInt(RESPONSE_FIELDS[2])!!
        val token = reader.readString(RESPONSE_FIELDS[3])!!
        val refreshToken = reader.readString(RESPONSE_FIELDS[4])!!

        return RefreshToken(
          __typename = __typename,
          payload = payload,
          refreshExpiresIn = refreshExpiresIn,
          token = token,
          refreshToken = refreshToken
        )
      }
      fun Mapper(): ResponseFieldMapper<RefreshToken> {
        return ResponseFieldMapper { reader ->
          RefreshToken.invoke(reader)
        }
      }
    }
  }

  companion object {
    /**
     * Identifies the operation when it is sent as a persisted query.
     */
    const val OPERATION_ID: String =
        "3af1e6fa9c2963fcc8a42fa4bbee88316e3e4054456a5d5f9aabf56e343ee035"
    /**
     * trimMargin strips the leading bars and minify collapses whitespace, so a compact single form
     * of the query is sent.
     */
    val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify(
          """
      |mutation refresh_token {
      |  refreshToken {
      |    __typename
      |    payload
      |    refreshExpiresIn
      |    token
      |    refreshToken
      |  }
      |}
      """.trimMargin()
        )
    /**
     * Returns the same name that follows the mutation keyword in the query document.
     */
    val OPERATION_NAME: OperationName = object : OperationName {
      override fun name(): String {
      return "refresh_token" 
      }
    }
  }
}

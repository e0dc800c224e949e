/*
 * Defines a variable-free GraphQL query that fetches the current user's "me" object through
 * Apollo's Query contract. Outgoing requests are built by OperationRequestBodyComposer from the
 * minified query text and the operation name. Responses are parsed by
 * SimpleOperationResponseParser, which uses responseFieldMapper to build Data; Data then reads its
 * nested Me through the ResponseReader. Each marshaller writes the same fields back out, so every
 * RESPONSE_FIELDS array is shared by reading and writing, and its index order must match the
 * selection set.
 */
package com.lansavik.service

import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.OperationName
import com.apollographql.apollo.api.Query
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.api.ResponseField
import com.apollographql.apollo.api.ScalarTypeAdapters
import com.apollographql.apollo.api.internal.OperationRequestBodyComposer
import com.apollographql.apollo.api.internal.QueryDocumentMinifier
import com.apollographql.apollo.api.internal.ResponseFieldMapper
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller
import com.apollographql.apollo.api.internal.ResponseReader
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser
import com.lansavik.service.type.CustomType

import okio.Buffer
import okio.BufferedSource
import okio.ByteString

class Get_userQuery(
    
  ) : Query<Get_userQuery.Data,Get_userQuery.Data, Operation.Variables>{
    override fun operationId(): String = OPERATION_ID

    override fun queryDocument(): String  = QUERY_DOCUMENT

    /**
     * Data serves as both the raw and the wrapped result type, so the parsed value is passed
     * through unchanged.
     */
    override fun wrapData(data: Data?): Data? = data

    override fun variables(): Operation.Variables = Operation.EMPTY_VARIABLES

    override fun name(): OperationName = OPERATION_NAME

    /**
     * The parser calls this mapper once for the top-level response object; Data(it) resolves to
     * the companion invoke operator.
     */
    override fun responseFieldMapper(): ResponseFieldMapper<Data> = ResponseFieldMapper { Data(it) }

    override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters): Response<Data>
        = SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)

    /**
     * Copies the bytes into an okio Buffer. Together with the two one-argument overloads below,
     * which supply ScalarTypeAdapters.DEFAULT, every parse path ends in the BufferedSource
     * overload above.
     */
    override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> = parse(Buffer().write(byteString), scalarTypeAdapters)

    override fun parse(source: BufferedSource): Response<Data> = parse(source, ScalarTypeAdapters.DEFAULT)

    override fun parse(byteString: ByteString): Response<Data> = parse(byteString, ScalarTypeAdapters.DEFAULT)

    /**
     * The positional false and true disable automatic persisted queries and include the query
     * document, matching the no-argument overload below.
     */
    override fun composeRequestBody(scalarTypeAdapters: ScalarTypeAdapters): ByteString = OperationRequestBodyComposer.compose(this, false, true, scalarTypeAdapters)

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
     * Only __typename, id and email are non-null; the three nullable properties correspond to the
     * fields flagged optional in RESPONSE_FIELDS.
     */
    data class Me(val __typename: String = "MeNode", val id: String,
                  val email: String,
                  val displayName: String?,
                  val avatarUrl: String?,
                  val suggestion: String?)
    
      {
        fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
          writer.writeString(RESPONSE_FIELDS[0], this@Me.__typename)
          // The id goes through writeCustom so that the adapter registered for CustomType.ID
          // serializes it; the cast holds only because index 1 is built with forCustomType.
          writer.writeCustom(RESPONSE_FIELDS[1] as ResponseField.CustomTypeField, this@Me.id)
          writer.writeString(RESPONSE_FIELDS[2], this@Me.email)
          writer.writeString(RESPONSE_FIELDS[3], this@Me.displayName)
          writer.writeString(RESPONSE_FIELDS[4], this@Me.avatarUrl)
          writer.writeString(RESPONSE_FIELDS[5], this@Me.suggestion)
          
        }
    
        companion object {
          /**
           * Indexes 0 to 5 are used by both the marshaller and invoke, so inserting or reordering
           * a field means updating both.
           */
          private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
              ResponseField.forString("__typename", "__typename", null, false, null),
              ResponseField.forCustomType("id", "id", null, false, CustomType.ID, null),
              ResponseField.forString("email", "email", null, false, null),
              ResponseField.forString("displayName", "displayName", null, true, null),
              ResponseField.forString("avatarUrl", "avatarUrl", null, true, null),
              ResponseField.forString("suggestion", "suggestion", null, true, null)
              )
    
          operator fun invoke(reader: ResponseReader): Me = reader.run {
            // A missing non-null field makes !! throw NullPointerException. For example, a
            // response without email fails here instead of producing a Me with a null email.
            val __typename = readString(RESPONSE_FIELDS[0])!!
            val id = readCustomType<String>(RESPONSE_FIELDS[1] as ResponseField.CustomTypeField)!!
            val email = readString(RESPONSE_FIELDS[2])!!
            val displayName = readString(RESPONSE_FIELDS[3])
            val avatarUrl = readString(RESPONSE_FIELDS[4])
            val suggestion = readString(RESPONSE_FIELDS[5])
            Me(__typename,id,email,displayName,avatarUrl,suggestion)
          }
    
          /**
           * Wraps invoke so callers can read a Me as a nested object.
           */
          fun Mapper(): ResponseFieldMapper<Me> = ResponseFieldMapper {
            invoke(it)
          }
        }
      }
    data class Data(
        val me: Me?) : Operation.Data {
        /**
         * When me is null, writeObject receives a null marshaller and the field is written as
         * null.
         */
        override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
          writer.writeObject(RESPONSE_FIELDS[0], this@Data.me?.marshaller())
          
        }
    
        companion object {
          private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
              ResponseField.forObject("me", "me", null, true, null)
              )
    
          operator fun invoke(reader: ResponseReader): Data = reader.run {
            val me = readObject<Me>(RESPONSE_FIELDS[0]) { reader ->
              Me(reader)
            }
    
            Data(me)
          }
    
          fun Mapper(): ResponseFieldMapper<Data> = ResponseFieldMapper {
            invoke(it)
          }
        }
      }
    
      companion object {
        const val OPERATION_ID: String =
            "6b88354b002161413ee8006ba22b83b69e3f9c490f8697d726bd4f7bc513a898"
        /**
         * Minified once when the class loads; queryDocument() and request composition reuse this
         * string.
         */
        val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify(
            "query get_user {\n  me {\n    __typename\n    id\n    email\n    displayName\n    avatarUrl\n    suggestion\n  }\n}"
            )
        val OPERATION_NAME: OperationName = object : OperationName {
          // This name must equal the operation name declared in QUERY_DOCUMENT.
          override fun name(): String = "get_user"
        }
      }
}

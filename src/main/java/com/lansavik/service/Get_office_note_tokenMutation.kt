/*
 * An Apollo mutation with no variables that asks the server for an Office Note token and reads the
 * answer into typed objects. The client builds the request with composeRequestBody. It then calls
 * one of the parse overloads, which all end in SimpleOperationResponseParser. That parser walks
 * the response through responseFieldMapper into Data and its nested GetOfficeNoteToken. Each data
 * class keeps a RESPONSE_FIELDS table that its reader and marshaller both index by position, so
 * the two must list fields in the same order.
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
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser
import okio.Buffer
import okio.BufferedSource
import okio.ByteString

/**
 * Asks for an Office Note access token for the signed-in workspace user.
 */
class Get_office_note_tokenMutation : Mutation<Get_office_note_tokenMutation.Data, Get_office_note_tokenMutation.Data, Operation.Variables> {
    override fun operationId(): String = OPERATION_ID

    override fun queryDocument(): String = QUERY_DOCUMENT

    /**
     * Data is both the operation's data type and its wrapped result type, so it passes through
     * unchanged.
     */
    override fun wrapData(data: Data?): Data? = data

    /**
     * The mutation takes no arguments, so the request carries the empty variables object.
     */
    override fun variables(): Operation.Variables = Operation.EMPTY_VARIABLES

    override fun name(): OperationName = OPERATION_NAME

    /**
     * Hands the top-level reader to Data's companion invoke, where parsing of the payload starts.
     */
    override fun responseFieldMapper(): ResponseFieldMapper<Data> = ResponseFieldMapper { Data(it) }

    /**
     * Every overload ends here. Byte strings are first copied into a Buffer, and a missing adapter
     * set falls back to ScalarTypeAdapters.DEFAULT.
     */
    override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters): Response<Data>
        = SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)
    override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters): Response<Data>
        = this.parse(Buffer().write(byteString), scalarTypeAdapters)
    override fun parse(source: BufferedSource): Response<Data>
        = this.parse(source, ScalarTypeAdapters.DEFAULT)
    override fun parse(byteString: ByteString): Response<Data>
        = this.parse(byteString, ScalarTypeAdapters.DEFAULT)
    /**
     * The default request is built without auto-persisted queries and with the full query
     * document.
     */
    override fun composeRequestBody(scalarTypeAdapters: ScalarTypeAdapters): ByteString
        = OperationRequestBodyComposer.compose(this, false, true, scalarTypeAdapters)
    override fun composeRequestBody(): ByteString
        = OperationRequestBodyComposer.compose(this, false, true, ScalarTypeAdapters.DEFAULT)
    /**
     * Lets the caller choose both flags, for example to send only the operation id.
     */
    override fun composeRequestBody(
        autoPersistQueries: Boolean,
        withQueryDocument: Boolean,
        scalarTypeAdapters: ScalarTypeAdapters
    ): ByteString = OperationRequestBodyComposer.compose(this, autoPersistQueries, withQueryDocument, scalarTypeAdapters)

    /**
     * __typename defaults to the GraphQL type name, so an instance built locally marshals like one
     * read from the server.
     */
    data class GetOfficeNoteToken(
        val __typename: String = "OfficeNoteTokenPayload",
        val accessToken: String?
    ) {
        // Writes both fields at the same indices that invoke reads them from.
        fun marshaller(): ResponseFieldMarshaller {
            return ResponseFieldMarshaller { writer ->
                writer.writeString(RESPONSE_FIELDS[0], __typename)
                writer.writeString(RESPONSE_FIELDS[1], accessToken)
            }
        }

        companion object {
            /**
             * __typename is declared non-null and accessToken nullable. The reader forces
             * __typename with !!, so a response without it throws, while a missing accessToken
             * stays null.
             */
            private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
                ResponseField.forString("__typename", "__typename", null, false, null),
                ResponseField.forString("accessToken", "accessToken", null, true, null)
            )
            operator fun invoke(reader: ResponseReader): GetOfficeNoteToken = reader.run {
                val __typename = readString(RESPONSE_FIELDS[0])!!
                val accessToken = readString(RESPONSE_FIELDS[1])
                GetOfficeNoteToken(__typename, accessToken)
            }
        }
    }

    /**
     * getOfficeNoteToken is null when the server sends no payload, because its field is declared
     * nullable.
     */
    data class Data(
        val getOfficeNoteToken: GetOfficeNoteToken?
    ) : Operation.Data {
        /**
         * A null payload is written as a null object.
         */
        override fun marshaller(): ResponseFieldMarshaller {
            return ResponseFieldMarshaller { writer ->
                writer.writeObject(RESPONSE_FIELDS[0], getOfficeNoteToken?.marshaller())
            }
        }

        companion object {
            private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
                ResponseField.forObject("getOfficeNoteToken", "getOfficeNoteToken", null, true, null)
            )
            operator fun invoke(reader: ResponseReader): Data = reader.run {
                // The lambda builds the nested object from a reader positioned on the
                // getOfficeNoteToken field.
                val getOfficeNoteToken = readObject<GetOfficeNoteToken>(RESPONSE_FIELDS[0]) { GetOfficeNoteToken(it) }
                Data(getOfficeNoteToken)
            }
        }
    }

    companion object {
        /**
         * Matches the operation name written in QUERY_DOCUMENT.
         */
        val OPERATION_NAME: OperationName = object : OperationName {
            override fun name(): String {
                return "get_office_note_token"
            }
        }
        const val OPERATION_ID: String = "fbe847f51d92b71669f9e11b8caebeaab10e51d3de9afced06df7bf27ad6066a"
        /**
         * Minified once, when the companion is first used. The fields it selects must match the
         * RESPONSE_FIELDS tables, or parsed objects miss values.
         */
        val QUERY_DOCUMENT: String = QueryDocumentMinifier
            .minify(
                """
                    mutation get_office_note_token {
                      getOfficeNoteToken {
                        __typename
                        accessToken
                      }
                    }
                """.trimIndent()
            )
    }
}

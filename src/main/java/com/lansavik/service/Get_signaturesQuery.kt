/*
 * An Apollo query with no variables that fetches every signature of the user. Parsing runs through
 * the same path as the other generated operations: any parse overload, then
 * SimpleOperationResponseParser, then responseFieldMapper into Data. Data owns only the top-level
 * field; it hands the nested connection to AllUserSignatures from Get_signature_with_filterQuery.
 * That reader must therefore accept exactly the edges, nodes and signatureInfo fragment selected
 * here.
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
import com.lansavik.service.Get_signature_with_filterQuery.AllUserSignatures
import okio.Buffer
import okio.BufferedSource
import okio.ByteString

/**
 * All of the user's signatures: get_signature_with_filter without a filter, read into the same
 * connection, edge and node types.
 */
class Get_signaturesQuery : Query<Get_signaturesQuery.Data, Get_signaturesQuery.Data, Operation.Variables> {
    override fun operationId(): String = OPERATION_ID

    override fun queryDocument(): String = QUERY_DOCUMENT

    override fun wrapData(data: Data?): Data? = data

    /**
     * No filter or paging arguments are sent, so every signature is requested at once.
     */
    override fun variables(): Operation.Variables = Operation.EMPTY_VARIABLES

    override fun name(): OperationName = OPERATION_NAME

    /**
     * The top-level reader goes to Data's companion invoke.
     */
    override fun responseFieldMapper(): ResponseFieldMapper<Data> = ResponseFieldMapper { Data(it) }

    /**
     * Every overload ends here. Byte strings are copied into a Buffer first, and a missing adapter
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
     * The default request carries the full query document and does not use auto-persisted queries.
     */
    override fun composeRequestBody(scalarTypeAdapters: ScalarTypeAdapters): ByteString
        = OperationRequestBodyComposer.compose(this, false, true, scalarTypeAdapters)
    override fun composeRequestBody(): ByteString
        = OperationRequestBodyComposer.compose(this, false, true, ScalarTypeAdapters.DEFAULT)
    /**
     * Lets the caller choose whether to persist the query and whether to include its document.
     */
    override fun composeRequestBody(
        autoPersistQueries: Boolean,
        withQueryDocument: Boolean,
        scalarTypeAdapters: ScalarTypeAdapters
    ): ByteString = OperationRequestBodyComposer.compose(this, autoPersistQueries, withQueryDocument, scalarTypeAdapters)

    /**
     * allUserSignatures is null when the server sends no connection, because its field is declared
     * nullable.
     */
    data class Data(
        val allUserSignatures: AllUserSignatures?
    ) : Operation.Data {
        // Marshals the connection through the other query's type, so both queries write it the
        // same way.
        override fun marshaller(): ResponseFieldMarshaller {
            return ResponseFieldMarshaller { writer ->
                writer.writeObject(RESPONSE_FIELDS[0], allUserSignatures?.marshaller())
            }
        }

        companion object {
            private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
                ResponseField.forObject("allUserSignatures", "allUserSignatures", null, true, null)
            )
            operator fun invoke(reader: ResponseReader): Data = reader.run {
                // The nested object is built by the other query's AllUserSignatures reader.
                val allUserSignatures = readObject<AllUserSignatures>(RESPONSE_FIELDS[0]) { AllUserSignatures(it) }
                Data(allUserSignatures)
            }
        }
    }

    companion object {
        /**
         * Matches the operation name written in QUERY_DOCUMENT.
         */
        val OPERATION_NAME: OperationName = object : OperationName {
            override fun name(): String {
                return "get_signatures"
            }
        }
        const val OPERATION_ID: String = "7f7cce27bc857e2c063b52379cb587f3729275bf9fbcc09620cf0c3ec53b0e02"
        /**
         * Minified once, when the companion is first used. The selection, including the
         * signatureInfo fragment, must stay in line with what AllUserSignatures reads.
         */
        val QUERY_DOCUMENT: String = QueryDocumentMinifier
            .minify(
                """
                    query get_signatures {
                      allUserSignatures {
                        __typename
                        edges {
                          __typename
                          node {
                            __typename
                            id
                            userId
                            signatureId
                            default
                            signature {
                              __typename
                              ...signatureInfo
                            }
                          }
                        }
                      }
                    }
                    fragment signatureInfo on SignatureNode {
                      __typename
                      id
                      title
                      content
                    }
                """.trimIndent()
            )
    }
}

package com.lansavik.service

import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.OperationName
import com.apollographql.apollo.api.Query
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

data class Workspace_infoQuery(
    val workspaceId: Int
) : Query<Workspace_infoQuery.Data, Workspace_infoQuery.Data, Operation.Variables> {
    @Transient
    private val variables: Operation.Variables = object : Operation.Variables() {
        override fun valueMap(): Map<String, Any> = mutableMapOf<String, Any>().apply {
            // The key must match the $workspaceId variable in QUERY_DOCUMENT, or the server
            // receives no value for the required Int!.
            put("workspaceId", workspaceId)
        }

        override fun marshaller(): InputFieldMarshaller = object : InputFieldMarshaller {
            override fun marshal(writer: InputFieldWriter) {
                writer.writeInt("workspaceId", workspaceId)
            }
        }
    }

    override fun operationId(): String = OPERATION_ID

    override fun queryDocument(): String = QUERY_DOCUMENT

    /**
     * Data is both the raw and the wrapped type, so no conversion is needed.
     */
    override fun wrapData(data: Data?): Data? = data

    override fun variables(): Operation.Variables = variables

    override fun name(): OperationName = OPERATION_NAME

    override fun responseFieldMapper(): ResponseFieldMapper<Data> =
        object : ResponseFieldMapper<Data> {
        override fun map(responseReader: ResponseReader): Data = Data(responseReader)
    }

    override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters):
        Response<Data> = SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)

    /**
     * Wraps the bytes in a Buffer so that one stream-based parser handles both inputs.
     */
    override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters):
        Response<Data> = parse(Buffer().write(byteString), scalarTypeAdapters)

    override fun parse(source: BufferedSource): Response<Data> = parse(source,
        ScalarTypeAdapters.DEFAULT)

    override fun parse(byteString: ByteString): Response<Data> = parse(byteString,
        ScalarTypeAdapters.DEFAULT)

    /**
     * Persisted queries are off here, so the full document is always sent along with the
     * variables.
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
        val getWorkspaceInfo: GetWorkspaceInfo?
    ) : Operation.Data {
        override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller {
            it.writeObject(RESPONSE_FIELDS[0], getWorkspaceInfo?.marshaller())
        }

        companion object {
            /**
             * The argument refers to the workspaceId variable rather than an inlined value, and
             * the trailing true lets the whole object be null.
             */
            private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
                ResponseField.forObject("getWorkspaceInfo", "getWorkspaceInfo", mapOf<String,
                    Any>("workspaceId" to mapOf<String, Any>("kind" to "Variable",
                    "variableName" to "workspaceId")), true, null)
            )

            operator fun invoke(reader: ResponseReader): Data {
                val getWorkspaceInfo = reader.readObject<GetWorkspaceInfo>(RESPONSE_FIELDS[0]) { reader ->
                GetWorkspaceInfo.invoke(reader)
                }

                return Data(getWorkspaceInfo)
            }

            fun Mapper(): ResponseFieldMapper<Data> = object : ResponseFieldMapper<Data> {
                override fun map(responseReader: ResponseReader): Data = invoke(responseReader)
            }
        }
    }

    data class GetWorkspaceInfo(
        val __typename: String = "WorkspaceInfoNode",
        val workspaceName: String?,
        val iconUrl: String?,
        val role: String?
    ) {
        fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller {
            // The indexes must follow the order of RESPONSE_FIELDS; reordering that array without
            // updating these calls writes values under the wrong keys.
            it.writeString(RESPONSE_FIELDS[0], __typename)
            it.writeString(RESPONSE_FIELDS[1], workspaceName)
            it.writeString(RESPONSE_FIELDS[2], iconUrl)
            it.writeString(RESPONSE_FIELDS[3], role)
        }

        companion object {
            private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
                ResponseField.forString("__typename", "__typename", null, false, null),
                ResponseField.forString("workspaceName", "workspaceName", null, true, null),
                ResponseField.forString("iconUrl", "iconUrl", null, true, null),
                ResponseField.forString("role", "role", null, true, null)
            )

            operator fun invoke(reader: ResponseReader): GetWorkspaceInfo {
                // __typename is declared non-null in RESPONSE_FIELDS, so a missing value throws
                // here instead of building a partial object.
                val __typename = reader.readString(RESPONSE_FIELDS[0])!!
                val workspaceName = reader.readString(RESPONSE_FIELDS[1])
                val iconUrl = reader.readString(RESPONSE_FIELDS[2])
                val role = reader.readString(RESPONSE_FIELDS[3])

                return GetWorkspaceInfo(__typename, workspaceName, iconUrl, role)
            }

            fun Mapper(): ResponseFieldMapper<GetWorkspaceInfo> = object : ResponseFieldMapper<GetWorkspaceInfo> {
                override fun map(responseReader: ResponseReader): GetWorkspaceInfo = invoke(responseReader)
            }
        }
    }

    companion object {
        /**
         * Identifies this exact query text; it must change whenever QUERY_DOCUMENT changes, or
         * servers matching by id will run a different query.
         */
        const val OPERATION_ID: String =
                "18905f1bbff73cb38dad324133c839f5bc4379e834e7aed02ba4d917731037f9"

        /**
         * ${'$'} yields a literal dollar sign for the GraphQL variable, and minify collapses the
         * whitespace before the text is sent.
         */
        val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify(
                """
                  |query workspace_info(${'$'}workspaceId: Int!) {
                  |  getWorkspaceInfo(workspaceId: ${'$'}workspaceId) {
                  |    __typename
                  |    workspaceName
                  |    iconUrl
                  |    role
                  |  }
                  |}
                """.trimMargin())

        val OPERATION_NAME: OperationName = object : OperationName {
            override fun name(): String = "workspace_info"
        }
    }
}

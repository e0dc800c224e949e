/*
 * Defines a GraphQL query that fetches user signatures, narrowed by an optional
 * UserSignatureFilter, and maps the JSON reply into nested Kotlin data classes. On the request
 * side, the variables object sends the filter, and composeRequestBody includes the minified
 * QUERY_DOCUMENT. On the response side, the parse overloads pass through
 * SimpleOperationResponseParser. That parser calls responseFieldMapper, which builds Data, then
 * AllUserSignatures, Edge, Node and Signature, and finally the SignatureInfo fragment. Each nested
 * class reads and writes fields through its own RESPONSE_FIELDS array, so reader, marshaller and
 * array must all keep the same index order.
 */
package com.lansavik.service

import com.apollographql.apollo.api.Input
import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.OperationName
import com.apollographql.apollo.api.Query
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
import com.lansavik.service.type.CustomType
import com.lansavik.service.type.UserSignatureFilter
import okio.Buffer
import okio.BufferedSource
import okio.ByteString

/**
 * The filters parameter defaults to Input.absent(), which leaves the variable out of the request
 * entirely. A filter wrapped as defined with a null value is instead sent as an explicit null.
 */
data class Get_signature_with_filterQuery(
    val filters: Input<UserSignatureFilter> = Input.absent()
) : Query<Get_signature_with_filterQuery.Data, Get_signature_with_filterQuery.Data, Operation.Variables> {
    /**
     * This object is built in the class body, so it is not part of the data class's equals,
     * hashCode or copy. Each copy gets its own variables object bound to that copy's filters, and
     * Java serialization skips the field.
     */
    @Transient
    private val variables: Operation.Variables = object : Operation.Variables() {
        override fun valueMap(): Map<String, Any?> {
            val result = mutableMapOf<String, Any?>()
            // Checking defined rather than null keeps absent and explicit-null apart. For example,
            // absent gives an empty map, while a defined null gives a map with filters set to
            // null.
            if (filters.defined) {
                result["filters"] = filters.value
            }
            return result
        }

        override fun marshaller(): InputFieldMarshaller {
            return InputFieldMarshaller { writer ->
                if (filters.defined) {
                    // The nested filter writes itself through its own marshaller. A defined null
                    // value passes a null marshaller, so filters is written as null.
                    writer.writeObject("filters", filters.value?.marshaller())
                }
            }
        }
    }


    override fun operationId(): String {
        return OPERATION_ID
    }

    override fun queryDocument(): String {
        return QUERY_DOCUMENT
    }

    override fun wrapData(data: Data?): Data? {
        return data
    }

    override fun variables(): Operation.Variables {
        return variables
    }

    override fun name(): OperationName {
        return OPERATION_NAME
    }

    override fun responseFieldMapper(): ResponseFieldMapper<Data> {
        // Builds Data from the root reader. The nested classes then pull their fields from child
        // readers.
        return ResponseFieldMapper{ Data(it) }
    }

    override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters): Response<Data>
        = SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)
    /**
     * Wraps the bytes in an okio Buffer so the BufferedSource overload does the actual parsing.
     */
    override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters): Response<Data>
        = this.parse(Buffer().write(byteString), scalarTypeAdapters)
    /**
     * The overloads that take no adapters fall back to ScalarTypeAdapters.DEFAULT, which is used
     * for the ID custom scalar.
     */
    override fun parse(source: BufferedSource): Response<Data>
        = this.parse(source, ScalarTypeAdapters.DEFAULT)
    override fun parse(byteString: ByteString): Response<Data>
        = this.parse(byteString, ScalarTypeAdapters.DEFAULT)
    /**
     * The positional false and true mean autoPersistQueries is off and withQueryDocument is on, so
     * the full query text is always sent.
     */
    override fun composeRequestBody(scalarTypeAdapters: ScalarTypeAdapters): ByteString
        = OperationRequestBodyComposer.compose(this, false, true, scalarTypeAdapters)
    override fun composeRequestBody(): ByteString
        = OperationRequestBodyComposer.compose(this, false, true, ScalarTypeAdapters.DEFAULT)
    override fun composeRequestBody(
        autoPersistQueries: Boolean,
        withQueryDocument: Boolean,
        scalarTypeAdapters: ScalarTypeAdapters
    ): ByteString = OperationRequestBodyComposer.compose(this, autoPersistQueries, withQueryDocument, scalarTypeAdapters)

    /**
     * The edges list itself is required, but its elements may be null.
     */
    data class AllUserSignatures(
        val __typename: String = "UserSignatureConnection",
        val edges: List<Edge?>
    ) {
        fun marshaller(): ResponseFieldMarshaller {
            return ResponseFieldMarshaller { writer ->
                writer.writeString(RESPONSE_FIELDS[0], __typename)
                // Null elements go through as a null marshaller, so a list such as [edge, null]
                // keeps its length and positions.
                writer.writeList(RESPONSE_FIELDS[1], edges) { value, listItemWriter ->
                    value?.forEach { listItemWriter.writeObject(it?.marshaller()) }
                }
            }
        }

        companion object {
            /**
             * Index 0 is __typename and index 1 is edges. The reader and marshaller both address
             * fields by these positions.
             */
            private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
                ResponseField.forString("__typename", "__typename", null, false, null),
                ResponseField.forList("edges", "edges", null, false, null)
            )
            operator fun invoke(reader: ResponseReader): AllUserSignatures = reader.run {
                // The !! makes a missing required field fail with a NullPointerException instead
                // of producing a half-built object.
                val __typename = readString(RESPONSE_FIELDS[0])!!
                // Each list item is read as an object through a child reader and turned into an
                // Edge.
                val edges = readList<Edge>(RESPONSE_FIELDS[1]) { listReader ->
                    listReader.readObject<Edge> { Edge(it) }
                }!!
                AllUserSignatures(__typename, edges)
            }

            fun Mapper(): ResponseFieldMapper<AllUserSignatures> {
                return ResponseFieldMapper { AllUserSignatures(it) }
            }
        }
    }

    /**
     * The node field is nullable, so an edge may carry no node.
     */
    data class Edge(
        val __typename: String = "UserSignatureEdge",
        val node: Node?
    ) {
        fun marshaller(): ResponseFieldMarshaller {
            return ResponseFieldMarshaller { writer ->
                writer.writeString(RESPONSE_FIELDS[0], __typename)
                writer.writeObject(RESPONSE_FIELDS[1], node?.marshaller())
            }
        }

        companion object {
            private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
                ResponseField.forString("__typename", "__typename", null, false, null),
                ResponseField.forObject("node", "node", null, true, null)
            )
            operator fun invoke(reader: ResponseReader): Edge = reader.run {
                val __typename = readString(RESPONSE_FIELDS[0])!!
                val node = readObject<Node>(RESPONSE_FIELDS[1]) { Node(it) }
                Edge(__typename, node)
            }

            fun Mapper(): ResponseFieldMapper<Edge> {
                return ResponseFieldMapper { Edge(it) }
            }
        }
    }

    /**
     * The property default_ maps to the response field named default, as set in RESPONSE_FIELDS
     * index 4.
     */
    data class Node(
        val __typename: String = "UserSignatureNode",
        val id: String,
        val userId: Int?,
        val signatureId: Int?,
        val default_: Boolean?,
        val signature: Signature?
    ) {
        fun marshaller(): ResponseFieldMarshaller {
            return ResponseFieldMarshaller { writer ->
                writer.writeString(RESPONSE_FIELDS[0], __typename)
                // The cast is needed because the array is typed as plain ResponseField. The id is
                // written through the custom type adapter registered for CustomType.ID.
                writer.writeCustom(RESPONSE_FIELDS[1] as ResponseField.CustomTypeField, id)
                writer.writeInt(RESPONSE_FIELDS[2], userId)
                writer.writeInt(RESPONSE_FIELDS[3], signatureId)
                writer.writeBoolean(RESPONSE_FIELDS[4], default_)
                writer.writeObject(RESPONSE_FIELDS[5], signature?.marshaller())
            }
        }

        companion object {
            private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
                ResponseField.forString("__typename", "__typename", null, false, null),
                ResponseField.forCustomType("id", "id", null, false, CustomType.ID, null),
                ResponseField.forInt("userId", "userId", null, true, null),
                ResponseField.forInt("signatureId", "signatureId", null, true, null),
                ResponseField.forBoolean("default", "default", null, true, null),
                ResponseField.forObject("signature", "signature", null, true, null)
            )
            operator fun invoke(reader: ResponseReader): Node = reader.run {
                val __typename = readString(RESPONSE_FIELDS[0])!!
                // The id is read through the CustomType.ID adapter as a String and is required.
                // The other scalars below are nullable and are kept as returned.
                val id = readCustomType<String>(RESPONSE_FIELDS[1] as ResponseField.CustomTypeField)!!
                val userId = readInt(RESPONSE_FIELDS[2])
                val signatureId = readInt(RESPONSE_FIELDS[3])
                val default_ = readBoolean(RESPONSE_FIELDS[4])
                val signature = readObject<Signature>(RESPONSE_FIELDS[5]) { Signature(it) }
                Node(__typename, id, userId, signatureId, default_, signature)
            }
            fun Mapper(): ResponseFieldMapper<Node> {
                return ResponseFieldMapper { Node(it) }
            }
        }
    }

    /**
     * The fragment's fields sit in the same JSON object as __typename, so no separate nested
     * object is read for them.
     */
    data class Signature(
        val __typename: String = "SignatureNode",
        val fragments: Fragments
    ) {
        fun marshaller(): ResponseFieldMarshaller {
            return ResponseFieldMarshaller { writer ->
                writer.writeString(RESPONSE_FIELDS[0], __typename)
                // The fragment marshaller writes into the same writer, so SignatureInfo's fields
                // end up flattened into this signature object.
                fragments.marshaller().marshal(writer)
            }
        }

        companion object {
            private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
                ResponseField.forString("__typename", "__typename", null, false, null),
                ResponseField.forString("__typename", "__typename", null, false, null)
            )
            operator fun invoke(reader: ResponseReader): Signature = reader.run {
                val __typename = readString(RESPONSE_FIELDS[0])!!
                // Fragments is built from the same reader rather than a child reader, so it sees
                // the fields of the current signature object.
                val fragments = Fragments(reader)
                Signature(__typename, fragments)
            }
            fun Mapper(): ResponseFieldMapper<Signature> {
                return ResponseFieldMapper { Signature(it) }
            }
        }

        data class Fragments(
            val signatureInfo: SignatureInfo
        ) {
            fun marshaller(): ResponseFieldMarshaller {
                return ResponseFieldMarshaller { writer ->
                    writer.writeFragment(signatureInfo.marshaller())                }
            }

            companion object {
                private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
                    ResponseField.forFragment("__typename", "__typename", null)
                )

                operator fun invoke(reader: ResponseReader): Fragments = reader.run {
                    // The fragment is read through the __typename field, and the !! turns a null
                    // fragment result into a NullPointerException.
                    val signatureInfo = readFragment<SignatureInfo>(RESPONSE_FIELDS[0]) { SignatureInfo(it) }!!
                    Fragments(signatureInfo)
                }

                fun Mapper(): ResponseFieldMapper<Fragments> {
                    return ResponseFieldMapper { Fragments(it) }
                }
            }
        }
    }

    /**
     * The allUserSignatures field is nullable, so a reply where that field is null still parses to
     * Data with a null value.
     */
    data class Data(
        val allUserSignatures: AllUserSignatures?
    ) : Operation.Data {
        override fun marshaller(): ResponseFieldMarshaller {
            return ResponseFieldMarshaller { writer ->
                writer.writeObject(RESPONSE_FIELDS[0], allUserSignatures?.marshaller())
            }
        }

        companion object {
            /**
             * The arguments map marks filters as a Variable. This lets the library resolve the
             * argument from the operation's variables named filters at runtime instead of storing
             * a fixed value.
             */
            private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
                ResponseField.forObject("allUserSignatures", "allUserSignatures", mapOf<String, Any>(
                    "filters" to mapOf<String, Any>(
                        "kind" to "Variable", "variableName" to "filters"
                    )
                ), true, null)
            )
            operator fun invoke(reader: ResponseReader): Data = reader.run {
                val allUserSignatures = readObject<AllUserSignatures>(RESPONSE_FIELDS[0]) { AllUserSignatures(it) }
                Data(allUserSignatures)
            }

            fun Mapper(): ResponseFieldMapper<Data> {
                return ResponseFieldMapper { Data(it) }
            }
        }
    }

    companion object {
        /**
         * Supplies the operation name returned by name(), which matches the name in the query
         * text.
         */
        val OPERATION_NAME: OperationName = object : OperationName {
            override fun name(): String {
                return "get_signature_with_filter"
            }
        }
        /**
         * Returned by operationId().
         */
        const val OPERATION_ID: String = "e2e2f32440aba16c3a004a3574c2e175f1f89865d9da5df5a60c74cdb0d874b2"
        /**
         * The document is minified once, when the companion object is initialized. The
         * signatureInfo fragment definition follows the query so that the spread inside signature
         * resolves. The fields requested here must stay in step with every RESPONSE_FIELDS array
         * above.
         */
        val QUERY_DOCUMENT: String = QueryDocumentMinifier
            .minify(
                """
                    query get_signature_with_filter(${'$'}filters: UserSignatureFilter) {
                      allUserSignatures(filters: ${'$'}filters) {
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

/*
 * Defines a GraphQL mutation for the Apollo client that asks the server to unregister a device,
 * optionally narrowed by account email and connection digest, and reads back a typename, an ok
 * flag and an errors string. The constructor properties feed a variables object, which
 * composeRequestBody serializes together with the minified query document. Every parse overload
 * ends in SimpleOperationResponseParser, which builds the result through responseFieldMapper, then
 * Data.invoke, then Unregister.invoke. The marshallers walk the same RESPONSE_FIELDS arrays in
 * reverse, writing a parsed result back out field by field.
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
import com.apollographql.apollo.api.internal.OperationRequestBodyComposer
import com.apollographql.apollo.api.internal.QueryDocumentMinifier
import com.apollographql.apollo.api.internal.ResponseFieldMapper
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller
import com.apollographql.apollo.api.internal.ResponseReader
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser
import java.io.IOException
import okio.Buffer
import okio.BufferedSource
import okio.ByteString

/**
 * accountEmail and connectionDigest are Input wrappers, so leaving one absent is different from
 * sending null; deviceUuid is a plain non-null String, matching the required String! variable in
 * the query document.
 */
data class Unregister_accountMutation(
        val accountEmail: Input<String> = Input.absent(),
        val connectionDigest: Input<String> = Input.absent(),
        val deviceUuid: String
) : Mutation<Unregister_accountMutation.Data, Unregister_accountMutation.Data, Operation.Variables> {

    data class Data(
        val unregister: Unregister?
    ) : Operation.Data {

        override fun marshaller(): ResponseFieldMarshaller {
            return ResponseFieldMarshaller { writer ->
                writer.writeObject(RESPONSE_FIELDS[0], unregister?.marshaller())
            }
        }

        companion object {

            /**
             * The argument map binds each argument of the unregister field to the operation
             * variable of the same name, and the optional flag true lets the whole unregister
             * object come back null.
             */
            private val RESPONSE_FIELDS = arrayOf(
                    ResponseField.forObject(
                        "unregister",
                        "unregister",
                            mapOf(
                                "accountEmail" to mapOf(
                                        "kind" to "Variable",
                                        "variableName" to "accountEmail"
                                ),
                                "connectionDigest" to mapOf(
                                        "kind" to "Variable",
                                        "variableName" to "connectionDigest"
                                ),
                                "deviceUuid" to mapOf(
                                        "kind" to "Variable",
                                        "variableName" to "deviceUuid"
                                )
                            ),
                    true,
                    null
                )
            )

            operator fun invoke(reader: ResponseReader): Data {
                // The nested reader is only invoked when the field holds an object, so a null
                // unregister in the response yields Data(unregister = null) rather than an error.
                val _unregister = reader.readObject<Unregister>(RESPONSE_FIELDS[0]) { reader2 ->
                    Unregister(reader2)
                }

                return Data(
                    unregister = _unregister
                )
            }

            fun Mapper(): ResponseFieldMapper<Data> = ResponseFieldMapper.invoke { Data(it) }
        }
    }

    data class Unregister(
        val __typename: String = "Unregister",
        val ok: Boolean?,
        val errors: String?
) {

        /**
         * Writes use the same indices as RESPONSE_FIELDS below, so reordering that array changes
         * which value goes to which key.
         */
        fun marshaller(): ResponseFieldMarshaller {
            return ResponseFieldMarshaller { writer ->
                writer.writeString(RESPONSE_FIELDS[0], __typename)
                writer.writeBoolean(RESPONSE_FIELDS[1], ok)
                writer.writeString(RESPONSE_FIELDS[2], errors)
            }
        }

        companion object {

            /**
             * __typename is declared non-optional while ok and errors are optional, which is why
             * only __typename is forced non-null in invoke.
             */
            private val RESPONSE_FIELDS = arrayOf(
                    ResponseField.forString("__typename", "__typename", null, false, null),
                    ResponseField.forBoolean("ok", "ok", null, true, null),
                    ResponseField.forString("errors", "errors", null, true, null)
            )

            fun Mapper(): ResponseFieldMapper<Unregister> = ResponseFieldMapper { reader ->
                Unregister(reader)
            }

            operator fun invoke(reader: ResponseReader): Unregister {
                return Unregister(
                        __typename = reader.readString(RESPONSE_FIELDS[0])!!,
                        ok = reader.readBoolean(RESPONSE_FIELDS[1]),
                        errors = reader.readString(RESPONSE_FIELDS[2])
                )
            }

        }
    }

    @Transient
    private val variables: Operation.Variables = object : Operation.Variables() {
        // A variable is added only when its Input is defined: with the Input.absent() defaults the
        // map holds just deviceUuid, while a defined Input carrying null adds its key with a null
        // value.
        override fun valueMap(): Map<String, Any?> = mutableMapOf<String, Any?>().also { result ->
            if (accountEmail.defined) {
                result["accountEmail"] = accountEmail.value
            }
            if (connectionDigest.defined) {
                result["connectionDigest"] = connectionDigest.value
            }
            result["deviceUuid"] = deviceUuid
        }


        // Must stay in step with valueMap: the same defined checks decide which keys reach the
        // JSON request body.
        override fun marshaller(): InputFieldMarshaller = InputFieldMarshaller { writer ->
            if (accountEmail.defined) {
                writer.writeString("accountEmail", accountEmail.value)
            }
            if (connectionDigest.defined) {
                writer.writeString("connectionDigest", connectionDigest.value)
            }
            writer.writeString("deviceUuid", deviceUuid)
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


    override fun responseFieldMapper(): ResponseFieldMapper<Data> = Data.Mapper()

    /**
     * Both ByteString overloads wrap the bytes in an okio Buffer, and both one-argument overloads
     * supply ScalarTypeAdapters.DEFAULT, so all four reach this call.
     */
    @Throws(IOException::class)
    override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> = SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)

    @Throws(IOException::class)
    override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> = parse(Buffer().write(byteString), scalarTypeAdapters)

    @Throws(IOException::class)
    override fun parse(source: BufferedSource): Response<Data> = parse(source, ScalarTypeAdapters.DEFAULT)

    @Throws(IOException::class)
    override fun parse(byteString: ByteString): Response<Data> = parse(byteString, ScalarTypeAdapters.DEFAULT)

    /**
     * With autoPersistQueries false and withQueryDocument true, the body carries the full query
     * text alongside the variables.
     */
    override fun composeRequestBody(scalarTypeAdapters: ScalarTypeAdapters): ByteString = OperationRequestBodyComposer.compose(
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

    /**
     * Lets the caller choose persisted-query behaviour and whether to include the document text,
     * for example sending only the operation id.
     */
    override fun composeRequestBody(autoPersistQueries: Boolean, withQueryDocument: Boolean, scalarTypeAdapters: ScalarTypeAdapters): ByteString = OperationRequestBodyComposer.compose(
            operation = this,
            autoPersistQueries = autoPersistQueries,
            withQueryDocument = withQueryDocument,
            scalarTypeAdapters = scalarTypeAdapters
    )

    companion object {

        const val OPERATION_ID: String = "bdd508a524ca14bf322f7ab929b223879151f7357f59d1c41bff13c474f16df7"

        // ${'$'} puts a literal dollar sign into the raw string, since $ would otherwise start a
        // Kotlin template; the text is minified once when the companion object initializes.
        val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify(
                """
        mutation unregister_account(${'$'}accountEmail: String, ${'$'}connectionDigest:String, ${'$'}deviceUuid:String!) {
          unregister(accountEmail: ${'$'}accountEmail, connectionDigest:${'$'}connectionDigest, deviceUuid: ${'$'}deviceUuid) {
            __typename
            ok
            errors
          }
        }
        """.trimIndent()
        )

        val OPERATION_NAME: OperationName = object : OperationName {
            // Returns the same name as the mutation declared in QUERY_DOCUMENT.
            override fun name(): String = "unregister_account"


        }
    }
}

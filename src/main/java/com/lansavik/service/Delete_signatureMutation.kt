/*
 * Defines a GraphQL mutation that deletes signatures by their IDs and turns the server's reply
 * into typed Kotlin objects. The optional signatureGids value is written into the request through
 * the variables object, and composeRequestBody sends it together with QUERY_DOCUMENT. On the way
 * back, each parse overload hands off to SimpleOperationResponseParser, which calls
 * responseFieldMapper. Reading then moves down through Data, DeleteSignature, Signature, Fragments
 * and finally SignatureInfo. Each level's marshaller writes the same fields back in the same
 * order, and those fields come from its RESPONSE_FIELDS array, so indices and read order must stay
 * in step.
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
import com.lansavik.service.fragment.SignatureInfo
import java.io.IOException
import okio.Buffer
import okio.BufferedSource
import okio.ByteString

/**
 * When signatureGids is absent (the default), the variable is left out of both valueMap and the
 * written request. A defined value is always sent, even when that value is null.
 */
data class Delete_signatureMutation(
  val signatureGids: Input<List<String>> = Input.absent()
) : Mutation<Delete_signatureMutation.Data, Delete_signatureMutation.Data, Operation.Variables> {
  // Built once per instance and kept out of serialization.
  @Transient
  private val variables: Operation.Variables = object : Operation.Variables() {
    // The map key must match $signatureGids in QUERY_DOCUMENT. For example,
    // Input.fromNullable(listOf("a", "b")) gives {"signatureGids": ["a", "b"]}, while the default
    // gives an empty map.
    override fun valueMap(): Map<String, Any?> {
      return mutableMapOf<String, Any?>().apply {
        if (signatureGids.defined) {
          put("signatureGids", signatureGids.value)
        }
      }
    }

    override fun marshaller(): InputFieldMarshaller = object : InputFieldMarshaller {
      override fun marshal(writer: InputFieldWriter) {
        if (signatureGids.defined) {
          // If the input is defined but holds null, the let evaluates to null, so writeList
          // receives no list writer for the field.
          writer.writeList("signatureGids", signatureGids.value?.let { value -> InputFieldWriter.ListWriter {
            listItems ->
              value.forEach {
                // Every element is written as a string, which matches the [String!] type declared
                // for the variable.
                listItems.writeString(it)
              }
          }})
        }
      }
    }
  }

  override fun operationId(): String = OPERATION_ID

  override fun queryDocument(): String = QUERY_DOCUMENT

  /**
   * The wrapped data type is the same as Data, so the value is returned unchanged.
   */
  override fun wrapData(data: Data?): Data? = data

  override fun variables(): Operation.Variables = variables

  override fun name(): OperationName = OPERATION_NAME

  /**
   * The other parse overloads all end up here, and Data is built through responseFieldMapper.
   */
  @Throws(IOException::class)
  override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> =
      SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)

  /**
   * Wraps the bytes in an okio Buffer so that the source-based overload does the parsing.
   */
  @Throws(IOException::class)
  override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> =
      parse(Buffer().write(byteString), scalarTypeAdapters)

  @Throws(IOException::class)
  override fun parse(source: BufferedSource): Response<Data> = parse(source, ScalarTypeAdapters.DEFAULT)

  @Throws(IOException::class)
  override fun parse(byteString: ByteString): Response<Data> = parse(byteString, ScalarTypeAdapters.DEFAULT)

  /**
   * By default the full query text is sent and automatic persisted queries are turned off.
   */
  override fun composeRequestBody(scalarTypeAdapters: ScalarTypeAdapters): ByteString =
      OperationRequestBodyComposer.compose(
          operation = this,
          autoPersistQueries = false,
          withQueryDocument = true,
          scalarTypeAdapters = scalarTypeAdapters
      )

  override fun composeRequestBody(): ByteString = composeRequestBody(ScalarTypeAdapters.DEFAULT)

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
   * Entry point that SimpleOperationResponseParser uses to read the top-level data object.
   */
  override fun responseFieldMapper(): ResponseFieldMapper<Data> = ResponseFieldMapper {
        responseReader -> Data(responseReader)
  }

  /**
   * One entry of the results list. Its fields come from the signatureInfo fragment, which is read
   * from the same JSON object as __typename.
   */
  data class Signature(
    val __typename: String = "SignatureNode",
    val fragments: Fragments
  ) {
    /**
     * Writes __typename first and then the fragment's fields into the same writer, mirroring the
     * order of reading.
     */
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeString(RESPONSE_FIELDS[0], __typename)
      fragments.marshaller().marshal(writer)
    }

    data class Fragments(
      val signatureInfo: SignatureInfo
    ) {
      fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
        writer.writeFragment(signatureInfo.marshaller())
      }

      companion object {
        private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forFragment("__typename", "__typename", null)
        )

        /**
         * The !! turns a null fragment result into a NullPointerException instead of building a
         * Fragments without signatureInfo.
         */
        operator fun invoke(reader: ResponseReader): Fragments {
          val signatureInfo = reader.readFragment<SignatureInfo>(RESPONSE_FIELDS[0]) { reader ->
            SignatureInfo(reader)
          }!!

          return Fragments(
              signatureInfo = signatureInfo
          )
        }

        fun Mapper(): ResponseFieldMapper<Fragments> = ResponseFieldMapper { reader ->
          Fragments(reader)
        }
      }
    }

    companion object {
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
        ResponseField.forString("__typename", "__typename", null, false, null),
        ResponseField.forString("__typename", "__typename", null, false, null)
      )

      /**
       * __typename is required here: a missing or null value makes !! throw.
       */
      operator fun invoke(reader: ResponseReader): Signature {
        val __typename = reader.readString(RESPONSE_FIELDS[0])!!

        // Fragments are read with the same reader and not as a nested object, because the
        // fragment's fields sit beside __typename in the JSON.
        val fragments = reader.run {
          val fragments = Fragments.invoke(reader)
          fragments
        }


        return Signature(
            __typename = __typename,
            fragments = fragments
        )
      }

      fun Mapper(): ResponseFieldMapper<Signature> = ResponseFieldMapper { reader ->
        Signature(reader)
      }
    }
  }

  /**
   * The mutation payload, which holds the ok flag, an errors string and the signatures list. The
   * list and each of its items may be null.
   */
  data class DeleteSignature(
    val __typename: String = "DeleteSignature",
    val signatures: List<Signature?>?,
    val ok: Boolean?,
    val errors: String?
  ) {
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeString(RESPONSE_FIELDS[0], __typename)
      // A null list is written as null, and a null item is passed to writeObject as a null
      // marshaller.
      writer.writeList(RESPONSE_FIELDS[1], signatures) { value, listItemWriter ->
          value?.forEach { listItemWriter.writeObject(it?.marshaller()) }
      }
      writer.writeBoolean(RESPONSE_FIELDS[2], ok)
      writer.writeString(RESPONSE_FIELDS[3], errors)
    }

    companion object {
      /**
       * "signatures" is the response name and "results" is the schema field, matching the alias in
       * QUERY_DOCUMENT. Indices 0 to 3 are shared by the marshaller and invoke.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
        ResponseField.forString("__typename", "__typename", null, false, null),
        ResponseField.forList("signatures", "results", null, true, null),
        ResponseField.forBoolean("ok", "ok", null, true, null),
        ResponseField.forString("errors", "errors", null, true, null)
      )

      operator fun invoke(reader: ResponseReader): DeleteSignature {
        val __typename = reader.readString(RESPONSE_FIELDS[0])!!

        // Each list element is read as a nested object into a Signature. A null element stays null
        // in the list.
        val signatures = reader.readList<Signature>(RESPONSE_FIELDS[1]) { reader ->
          reader.readObject<Signature> { reader ->
            Signature(reader)
          }
        }

        val ok = reader.readBoolean(RESPONSE_FIELDS[2])

        val errors = reader.readString(RESPONSE_FIELDS[3])


        return DeleteSignature(
            __typename = __typename,
            signatures = signatures,
            ok = ok,
            errors = errors
        )
      }

      fun Mapper(): ResponseFieldMapper<DeleteSignature> = ResponseFieldMapper { reader ->
        DeleteSignature(reader)
      }
    }
  }

  /**
   * Root of the response. deleteSignature is nullable because its field is declared optional
   * below.
   */
  data class Data(
    val deleteSignature: DeleteSignature?
  ) : Operation.Data {
    override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeObject(RESPONSE_FIELDS[0], deleteSignature?.marshaller())
    }

    companion object {
      /**
       * The argument map refers to the variable by name, so the actual value comes from
       * variables() at request time, not from this field definition.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forObject(
            responseName = "deleteSignature",
            fieldName = "deleteSignature",
            arguments = mapOf(
              "signatureGids" to mapOf(
                  "kind" to "Variable", 
                  "variableName" to "signatureGids"
                )
            ),
            optional = true,
            conditions = null
          )
        )

      operator fun invoke(reader: ResponseReader): Data {
        // Yields null when the server returns null for deleteSignature.
        val deleteSignature = reader.readObject<DeleteSignature>(RESPONSE_FIELDS[0]) { reader ->
          DeleteSignature.invoke(reader)
        }


        return Data(
            deleteSignature = deleteSignature
        )
      }

      fun Mapper(): ResponseFieldMapper<Data> = ResponseFieldMapper { reader ->
        Data(reader)
      }
    }
  }

  companion object {
    const val OPERATION_ID: String =
        "5a0eaa01b3376b8cc27285d6e8ae54acd0a1c852e94345d6f328ec50d86ee55b"

    /**
     * Must match the operation name written in QUERY_DOCUMENT.
     */
    val OPERATION_NAME: OperationName = object : OperationName {
      override fun name(): String = "delete_signature"
    }

    /**
     * trimMargin strips everything up to and including each leading "|", and minify then compacts
     * the whitespace before the text is sent. ${'$'} produces a literal dollar sign, because a
     * bare $ would start a Kotlin string template.
     */
    val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify(
        """
        |mutation delete_signature(${'$'}signatureGids: [String!]) {
        |  deleteSignature(signatureGids: ${'$'}signatureGids) {
        |    __typename
        |    signatures: results {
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
  }
}

/*
 * Describes a GraphQL checkPayment mutation for the Apollo client, carrying an optional
 * workspaceId argument along with the query text, a fixed id and a name. composeRequestBody builds
 * requests by passing this operation and its variables to OperationRequestBodyComposer. parse
 * handles responses by giving the bytes to SimpleOperationResponseParser, which uses
 * responseFieldMapper so that Data reads the checkPayment object and CheckPayment reads its three
 * fields. Each nested type also has a marshaller that writes the same fields back, keyed by its
 * RESPONSE_FIELDS array.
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
import com.lansavik.service.type.CustomType
import java.io.IOException
import okio.Buffer
import okio.BufferedSource
import okio.ByteString

/**
 * The default is Input.absent(), so a mutation built with no argument sends no workspaceId key at
 * all; only this constructor argument takes part in the data-class equals, hashCode and copy.
 */
data class CheckPaymentMutation(val workspaceId: Input<Int> = Input.absent()) : Mutation<CheckPaymentMutation.Data, CheckPaymentMutation.Data, Operation.Variables> {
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
    return Data.Mapper()
  }

  /**
   * The field is marked transient for Java serialization, and because it sits outside the
   * constructor it is left out of equality; valueMap and marshaller both check the same
   * workspaceId, so they agree.
   */
  @Transient
  private val variables: Operation.Variables = object : Operation.Variables() {
    override fun valueMap(): Map<String, Any?> = LinkedHashMap<String, Any?>().apply {
            // This tests defined, not null: an Input defined with a null value still puts the key
            // with null, while an absent Input leaves the map empty.
            if (workspaceId.defined) {
              put("workspaceId", workspaceId.value)
            }
          }

    override fun marshaller(): InputFieldMarshaller = object : InputFieldMarshaller {
            override fun marshal(writer: InputFieldWriter) {
              if (workspaceId.defined) {
                writer.writeInt("workspaceId", workspaceId.value)
              }
            }
          }
  }

  @Throws(IOException::class)
  override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> =
      SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)

  /**
   * The bytes are wrapped in an okio Buffer and handed to the streaming overload, so every parse
   * overload ends in SimpleOperationResponseParser.
   */
  @Throws(IOException::class)
  override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> =
      parse(Buffer().write(byteString), scalarTypeAdapters)

  @Throws(IOException::class)
  override fun parse(source: BufferedSource): Response<Data> = parse(source, ScalarTypeAdapters.DEFAULT)

  @Throws(IOException::class)
  override fun parse(byteString: ByteString): Response<Data> = parse(byteString, ScalarTypeAdapters.DEFAULT)

  /**
   * This sends the full query text without the persisted-query flag; the three-argument overload
   * lets callers choose both settings.
   */
  override fun composeRequestBody(scalarTypeAdapters: ScalarTypeAdapters): ByteString =
      OperationRequestBodyComposer.compose(
              operation=this,
              autoPersistQueries=false,
              withQueryDocument=true,
              scalarTypeAdapters=scalarTypeAdapters
          )

  override fun composeRequestBody(): ByteString = composeRequestBody(ScalarTypeAdapters.DEFAULT)

  override fun composeRequestBody(
    autoPersistQueries: Boolean,
    withQueryDocument: Boolean,
    scalarTypeAdapters: ScalarTypeAdapters,
  ): ByteString =
      OperationRequestBodyComposer.compose(
              operation=this,
              autoPersistQueries=autoPersistQueries,
              withQueryDocument=withQueryDocument,
              scalarTypeAdapters=scalarTypeAdapters
          )

  data class Data(
      val checkPayment: CheckPayment?
  ) : Operation.Data {
    // A null checkPayment is written as a null object, and no nested marshaller is called.
    override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
            writer.writeObject(RESPONSE_FIELDS[0], checkPayment?.marshaller())
          }

    companion object {
      /**
       * The argument map binds the field's workspaceId argument to the operation variable of the
       * same name; true marks the field nullable, matching Data.checkPayment.
       */
      private val RESPONSE_FIELDS = arrayOf(
        ResponseField.forObject("checkPayment", "checkPayment",
                mapOf<String, Any?>("workspaceId" to mapOf<String, Any?>("kind" to "Variable",
                "variableName" to "workspaceId")), true, null)
      )

      /**
       * A null checkPayment in the response yields Data(null), which the nullable property allows.
       */
      operator fun invoke(reader: ResponseReader): Data = 
               Data(
                  checkPayment = reader.readObject<CheckPayment>(RESPONSE_FIELDS[0]) { reader ->
               CheckPayment(reader)
            }
          )

      fun Mapper(): ResponseFieldMapper<Data> = ResponseFieldMapper { Data(it) }
    }
  }

  data class CheckPayment(
      val __typename: String = "CheckPayment",
      val ok: Boolean?,
      val result: Any
  ) {
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
            writer.writeString(RESPONSE_FIELDS[0], __typename)
            writer.writeBoolean(RESPONSE_FIELDS[1], ok)
            // RESPONSE_FIELDS is typed as an array of ResponseField, so the custom field must be
            // cast to reach writeCustom, where the GENERICSCALAR adapter writes result.
            writer.writeCustom(RESPONSE_FIELDS[2] as ResponseField.CustomTypeField, result)
          }

    companion object {
      private val RESPONSE_FIELDS = arrayOf(
        ResponseField.forString("__typename", "__typename", null, false, null),
        ResponseField.forBoolean("ok", "ok", null, true, null),
        ResponseField.forCustomType("result", "result", null, false, CustomType.GENERICSCALAR,
                null)
      )

      /**
       * The !! on __typename and result mirror the non-null flags in RESPONSE_FIELDS, so a
       * response that leaves either one null throws NullPointerException here.
       */
      operator fun invoke(reader: ResponseReader): CheckPayment = 
               CheckPayment(
                  __typename = reader.readString(RESPONSE_FIELDS[0])!!,
                  ok = reader.readBoolean(RESPONSE_FIELDS[1]),
                  result = reader.readCustomType<Any>(RESPONSE_FIELDS[2] as ResponseField.CustomTypeField)!!
          )

      fun Mapper(): ResponseFieldMapper<CheckPayment> = ResponseFieldMapper { CheckPayment(it) }
    }
  }

  companion object {
    const val OPERATION_ID: String =
        "4e1e21e89555188cf9018b938b55a22642257af62935818c5aae814d80464237"

    /**
     * ${'$'} keeps a literal dollar sign out of Kotlin string templates, trimMargin drops the
     * leading | markers, and the minifier collapses whitespace once, when the companion is
     * initialized.
     */
    val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify(
      """
        |mutation checkPayment(${'$'}workspaceId:Int) {
        |  checkPayment(workspaceId:${'$'}workspaceId) {
        |    __typename
        |    ok
        |    result
        |  }
        |}
        """.trimMargin()
    )

    /**
     * name() returns this object, and its string matches the operation name in QUERY_DOCUMENT.
     */
    val OPERATION_NAME: OperationName = object : OperationName {
          override fun name(): String = "checkPayment"
        }
  }
}

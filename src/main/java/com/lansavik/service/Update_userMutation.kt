/*
 * Builds a GraphQL mutation for the Apollo client that sends one displayName variable to the
 * server's updateUser field and turns the JSON reply back into typed objects. The outer class
 * supplies the query text, name, id and variables, and builds request bodies through
 * OperationRequestBodyComposer. Each parse overload ends in SimpleOperationResponseParser, which
 * uses responseFieldMapper so that Data.invoke reads the updateUser object and UpdateUser.invoke
 * reads its three fields. The marshaller methods walk the same RESPONSE_FIELDS arrays the other
 * way to write objects back out, so the indexes used for reading and writing must stay aligned
 * with each array's order.
 */
package com.lansavik.service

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
import java.io.IOException
import okio.Buffer
import okio.BufferedSource
import okio.ByteString

data class Update_userMutation(
  val displayName: String
) : Mutation<Update_userMutation.Data, Update_userMutation.Data, Operation.Variables> {
  @Transient
  private val variables: Operation.Variables = object : Operation.Variables() {
    override fun valueMap(): Map<String, Any?> {
      val result = mutableMapOf<String, Any?>()
      result["displayName"] = displayName
      return result
    }

    override fun marshaller(): InputFieldMarshaller = object : InputFieldMarshaller {
      override fun marshal(writer: InputFieldWriter): Unit {
        // The key must match the $displayName variable declared in QUERY_DOCUMENT and the
        // variableName entry in Data's field arguments.
        writer.writeString("displayName", displayName)
      }
    }
  }

  override fun operationId(): String = OPERATION_ID

  override fun queryDocument(): String = QUERY_DOCUMENT

  /**
   * Data is both the response type and the wrapped type, so no conversion is needed.
   */
  override fun wrapData(data: Data?): Data? = data

  override fun variables(): Operation.Variables = variables

  override fun name(): OperationName = OPERATION_NAME

  /**
   * The parser calls this with the root reader to build the top-level Data.
   */
  override fun responseFieldMapper(): ResponseFieldMapper<Data> = ResponseFieldMapper.invoke {
    Data(it)
  }

  @Throws(IOException::class)
  override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> =
      SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)

  /**
   * Copies the bytes into an okio Buffer so that every overload funnels into the BufferedSource
   * version; the overloads without adapters fall back to ScalarTypeAdapters.DEFAULT.
   */
  @Throws(IOException::class)
  override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters):
      Response<Data> = parse(Buffer().write(byteString), scalarTypeAdapters)

  @Throws(IOException::class)
  override fun parse(source: BufferedSource): Response<Data> = parse(source, ScalarTypeAdapters.DEFAULT)

  @Throws(IOException::class)
  override fun parse(byteString: ByteString): Response<Data> = parse(byteString, ScalarTypeAdapters.DEFAULT)

  /**
   * The shorter overloads fix autoPersistQueries to false and withQueryDocument to true, so the
   * full query text travels in the body; only the three-argument form lets the caller change
   * either flag.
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
    val updateUser: UpdateUser?
  ) : Operation.Data {
    override fun marshaller(): ResponseFieldMarshaller = object : ResponseFieldMarshaller {
      override fun marshal(writer: ResponseWriter): Unit {
        // A null updateUser passes a null marshaller, so the field is written as null.
        writer.writeObject(RESPONSE_FIELDS[0], updateUser?.marshaller())
      }
    }

    companion object {
      /**
       * The argument map mirrors the query's arguments; the entry whose kind is Variable tells the
       * library to take displayName from the operation's variables, and true marks the field as
       * optional.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forObject("updateUser", "updateUser", mapOf<String, Any>(
            "userGid" to "",
            "userData" to mapOf<String, Any>(
              "displayName" to mapOf<String, Any>(
                "kind" to "Variable",
                "variableName" to "displayName"
              )
            )
          ), true, null)
        )

      operator fun invoke(reader: ResponseReader): Data {
        // Yields null when the reply holds null for updateUser, and the lambda runs only for a
        // present object.
        val updateUser = reader.readObject<UpdateUser>(RESPONSE_FIELDS[0]) { reader ->
          UpdateUser(reader)
        }

        return Data(
          updateUser = updateUser
        )
      }

      fun Mapper(): ResponseFieldMapper<Data> = ResponseFieldMapper.invoke {
        Data(it)
      }
    }
  }

  data class UpdateUser(
    val __typename: String = "UpdateUser",
    val ok: Boolean?,
    val errors: String?
  ) {
    fun marshaller(): ResponseFieldMarshaller = object : ResponseFieldMarshaller {
      override fun marshal(writer: ResponseWriter): Unit {
        writer.writeString(RESPONSE_FIELDS[0], __typename)
        writer.writeBoolean(RESPONSE_FIELDS[1], ok)
        writer.writeString(RESPONSE_FIELDS[2], errors)
      }
    }

    companion object {
      /**
       * Only __typename is declared non-optional (false); ok and errors may be null.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forString("__typename", "__typename", null, false, null),
          ResponseField.forBoolean("ok", "ok", null, true, null),
          ResponseField.forString("errors", "errors", null, true, null)
        )

      operator fun invoke(reader: ResponseReader): UpdateUser {
        // The !! throws NullPointerException if __typename is absent, which the non-optional field
        // declaration rules out for a well-formed reply.
        val __typename = reader.readString(RESPONSE_FIELDS[0])!!
        val ok = reader.readBoolean(RESPONSE_FIELDS[1])
        val errors = reader.readString(RESPONSE_FIELDS[2])

        return UpdateUser(
          __typename = __typename,
          ok = ok,
          errors = errors
        )
      }

      fun Mapper(): ResponseFieldMapper<UpdateUser> = ResponseFieldMapper.invoke {
        UpdateUser(it)
      }
    }
  }

  companion object {
    const val OPERATION_ID: String =
        "7c739d47ee0f7557706ff80a007a8053c24a8bf74ac6409784dd3a0c17edf59c"

    /**
     * ${'$'} puts a literal dollar sign into the raw string, trimMargin strips everything up to
     * each pipe, and minify compacts the text once when the companion loads.
     */
    val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify(
          """
          |mutation update_user(${'$'}displayName: String!) {
          |  updateUser(userGid: "", userData: {displayName: ${'$'}displayName}) {
          |    __typename
          |    ok
          |    errors
          |  }
          |}
          """.trimMargin()
        )

    val OPERATION_NAME: OperationName = object : OperationName {
      // Must equal the operation name written in QUERY_DOCUMENT.
      override fun name(): String = "update_user"
    }
  }
}

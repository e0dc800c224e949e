/*
 * Defines a GraphQL mutation that sends an account update and reads back the updated account. The
 * outer class holds the three variables, and its variables object turns them into a map and a
 * marshaller, which OperationRequestBodyComposer combines with QUERY_DOCUMENT to build the request
 * body. On the way back, parse hands the JSON to SimpleOperationResponseParser, which calls
 * responseFieldMapper; Data then reads updateAccount, and updateAccount reads Account. Each nested
 * class also has a marshaller that writes its fields back out in the same order as its
 * RESPONSE_FIELDS.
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
import com.lansavik.service.type.UpdateAccountInput
import java.io.IOException
import okio.Buffer
import okio.BufferedSource
import okio.ByteString

/**
 * accountEmail and connectionDigest default to Input.absent(), so they are left out of the
 * variables unless the caller sets them. accountData has no default, which matches the non-null
 * UpdateAccountInput! in the query document.
 */
data class Update_accountMutation(
  val accountEmail: Input<String> = Input.absent(),
  val connectionDigest: Input<String> = Input.absent(),
  val accountData: UpdateAccountInput
) : Mutation<Update_accountMutation.Data, Update_accountMutation.Data, Operation.Variables> {
  override fun operationId(): String = OPERATION_ID

  override fun queryDocument(): String = QUERY_DOCUMENT

  /**
   * Data serves as both the raw and the wrapped data type here, so the value is passed through
   * unchanged.
   */
  override fun wrapData(data: Update_accountMutation.Data?): Update_accountMutation.Data? = data

  override fun variables(): Operation.Variables = variables

  override fun name(): OperationName = OPERATION_NAME

  override fun responseFieldMapper(): ResponseFieldMapper<Data> = ResponseFieldMapper { Data.invoke(it) }

  /**
   * The three other parse overloads all end up here: a ByteString is first written into an okio
   * Buffer, and calls without adapters use ScalarTypeAdapters.DEFAULT.
   */
  @Throws(IOException::class)
  override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters):
      Response<Update_accountMutation.Data> = SimpleOperationResponseParser.parse(source,
      this, scalarTypeAdapters)

  @Throws(IOException::class)
  override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters):
      Response<Update_accountMutation.Data> = parse(Buffer().write(byteString), scalarTypeAdapters)

  @Throws(IOException::class)
  override fun parse(source: BufferedSource): Response<Update_accountMutation.Data> = parse(source,
      ScalarTypeAdapters.DEFAULT)

  @Throws(IOException::class)
  override fun parse(byteString: ByteString): Response<Update_accountMutation.Data> = parse(byteString,
      ScalarTypeAdapters.DEFAULT)

  /**
   * This overload always sends the full query document and never asks for persisted queries. The
   * overload below lets the caller choose both flags.
   */
  override fun composeRequestBody(scalarTypeAdapters: ScalarTypeAdapters): ByteString =
      OperationRequestBodyComposer.compose(
    operation = this@Update_accountMutation,
    autoPersistQueries = false,
    withQueryDocument = true,
    scalarTypeAdapters = scalarTypeAdapters
  )

  override fun composeRequestBody(): ByteString =
      composeRequestBody(ScalarTypeAdapters.DEFAULT)

  override fun composeRequestBody(
    autoPersistQueries: Boolean,
    withQueryDocument: Boolean,
    scalarTypeAdapters: ScalarTypeAdapters
  ): ByteString = OperationRequestBodyComposer.compose(
    operation = this@Update_accountMutation,
    autoPersistQueries = autoPersistQueries,
    withQueryDocument = withQueryDocument,
    scalarTypeAdapters = scalarTypeAdapters
  )

  @Transient
  private val variables: Operation.Variables = object : Operation.Variables() {
    override fun valueMap(): Map<String, Any?> = mutableMapOf<String, Any?>().apply {
      // Only defined inputs are added. An Input built from a null value still counts as defined
      // and sends an explicit null, while Input.absent() leaves the key out entirely.
      if (accountEmail.defined) {
        put("accountEmail", accountEmail.value)
      }
      if (connectionDigest.defined) {
        put("connectionDigest", connectionDigest.value)
      }
      put("accountData", accountData)
    }

    // This must stay in step with valueMap above: the same keys, under the same conditions,
    // written in the same order.
    override fun marshaller(): InputFieldMarshaller = InputFieldMarshaller { writer ->
      if (accountEmail.defined) {
        writer.writeString("accountEmail", accountEmail.value)
      }
      if (connectionDigest.defined) {
        writer.writeString("connectionDigest", connectionDigest.value)
      }
      // accountData is nested as an object through its own marshaller rather than written as a
      // scalar.
      writer.writeObject("accountData", accountData.marshaller()) 
    }
  }

  /**
   * The "AccountNode" default only applies when an Account is built by hand. invoke always takes
   * __typename from the response.
   */
  data class Account(
    val __typename: String = "AccountNode",
    val email: String
  ) {
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller {
      writer ->
      writer.writeString(RESPONSE_FIELDS[0], __typename)
      writer.writeString(RESPONSE_FIELDS[1], email)
    }

    companion object {
      private val RESPONSE_FIELDS = arrayOf<ResponseField>(
        ResponseField.forString("__typename", "__typename", null, false, null),
        ResponseField.forString("email", "email", null, false, null)
      )

      /**
       * Both fields are declared non-null (the false flag), so the !! throws a
       * NullPointerException if the response carries null for either of them.
       */
      operator fun invoke(reader: ResponseReader): Update_accountMutation.Account {
        val __typename = reader.readString(RESPONSE_FIELDS[0]!!)!!
        val email = reader.readString(RESPONSE_FIELDS[1]!!)!!
        return Update_accountMutation.Account(
          __typename = __typename,
          email = email
        )
      }

      fun Mapper(): ResponseFieldMapper<Account> = ResponseFieldMapper { Account.invoke(it) }
    }
  }

  /**
   * account, ok and errors are declared nullable (the true flag). errors is a single string, not a
   * list.
   */
  data class UpdateAccount(
    val __typename: String = "UpdateAccount",
    val account: Account?,
    val ok: Boolean?,
    val errors: String?
  ) {
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller {
      writer ->
      writer.writeString(RESPONSE_FIELDS[0], __typename)
      // When account is null, writeObject receives a null marshaller, so the field is written as
      // null.
      writer.writeObject(RESPONSE_FIELDS[1], account?.marshaller())
      writer.writeBoolean(RESPONSE_FIELDS[2], ok)
      writer.writeString(RESPONSE_FIELDS[3], errors)
    }

    companion object {
      private val RESPONSE_FIELDS = arrayOf<ResponseField>(
        ResponseField.forString("__typename", "__typename", null, false, null),
        ResponseField.forObject("account", "account", null, true, null),
        ResponseField.forBoolean("ok", "ok", null, true, null),
        ResponseField.forString("errors", "errors", null, true, null)
      )

      /**
       * Fields are read by index, so the order of RESPONSE_FIELDS decides which reader call gets
       * which field.
       */
      operator fun invoke(reader: ResponseReader): Update_accountMutation.UpdateAccount {
        val __typename = reader.readString(RESPONSE_FIELDS[0]!!)!!
        val account = reader.readObject<Account>(RESPONSE_FIELDS[1]!!) { reader ->
              Account.invoke(reader)
            }
        val ok = reader.readBoolean(RESPONSE_FIELDS[2]!!)
        val errors = reader.readString(RESPONSE_FIELDS[3]!!)
        return Update_accountMutation.UpdateAccount(
          __typename = __typename,
          account = account,
          ok = ok,
          errors = errors
        )
      }

      fun Mapper(): ResponseFieldMapper<UpdateAccount> = ResponseFieldMapper { UpdateAccount.invoke(it) }
    }
  }

  data class Data(
    val updateAccount: UpdateAccount?
  ) : Operation.Data {
    override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller {
      writer ->
      writer.writeObject(RESPONSE_FIELDS[0], updateAccount?.marshaller())
    }

    companion object {
      /**
       * The argument map ties each argument of updateAccount to the variable of the same name, so
       * the field is resolved using the values of the current call.
       */
      private val RESPONSE_FIELDS = arrayOf<ResponseField>(
        ResponseField.forObject("updateAccount", "updateAccount", mapOf<String, Any>(
          "accountEmail" to mapOf<String, Any>("kind" to "Variable", "variableName" to "accountEmail"),
          "connectionDigest" to mapOf<String, Any>("kind" to "Variable", "variableName" to "connectionDigest"),
          "accountData" to mapOf<String, Any>("kind" to "Variable", "variableName" to "accountData")
        ), true, null)
      )

      /**
       * updateAccount is nullable, so a null in the response gives Data(updateAccount = null)
       * rather than failing.
       */
      operator fun invoke(reader: ResponseReader): Update_accountMutation.Data {
        val updateAccount = reader.readObject<UpdateAccount>(RESPONSE_FIELDS[0]!!) { reader ->
              UpdateAccount.invoke(reader)
            }
        return Update_accountMutation.Data(
          updateAccount = updateAccount
        )
      }

      fun Mapper(): ResponseFieldMapper<Data> = ResponseFieldMapper { Data.invoke(it) }
    }
  }

  companion object {
    const val OPERATION_ID: String =
        "55a0442ebb29ea6887f3b94bae79ee0e603a39f8a1d75b065665700226cfb342"

    /**
     * Inside the raw string, ${'$'} puts in a literal dollar sign, so $accountEmail reaches the
     * server instead of being interpolated by Kotlin. trimMargin strips the leading "|" on each
     * line, and minify then compacts the whitespace.
     */
    val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify(
          """
          |mutation update_account(${'$'}accountEmail: String, ${'$'}connectionDigest:String, ${'$'}accountData:UpdateAccountInput!) {
          |  updateAccount(accountEmail: ${'$'}accountEmail, connectionDigest: ${'$'}connectionDigest, accountData: ${'$'}accountData) {
          |    __typename
          |    account {
          |      __typename
          |      email
          |    }
          |    ok
          |    errors
          |  }
          |}
          """.trimMargin()
        )

    /**
     * This name must match the operation name "update_account" declared in QUERY_DOCUMENT.
     */
    val OPERATION_NAME: OperationName = object : OperationName {
      override fun name(): String = "update_account"
    }
  }
}
